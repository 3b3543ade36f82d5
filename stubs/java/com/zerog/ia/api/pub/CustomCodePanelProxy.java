// Stand-in for InstallAnywhere's CustomCodePanelProxy, handed to a custom code panel.
package com.zerog.ia.api.pub;

public class CustomCodePanelProxy extends StubProxy {
}
