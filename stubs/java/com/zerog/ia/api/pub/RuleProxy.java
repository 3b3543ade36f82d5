// Stand-in for InstallAnywhere's proxy of a custom code rule (CustomCodeRule.ruleProxy).
package com.zerog.ia.api.pub;

public class RuleProxy extends StubProxy {
}
