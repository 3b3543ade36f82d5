// Stand-in for InstallAnywhere's CustomCodeRule; the host sets ruleProxy before evaluateRule.
package com.zerog.ia.api.pub;

public abstract class CustomCodeRule {

    protected RuleProxy ruleProxy;

    public abstract boolean evaluateRule();
}
