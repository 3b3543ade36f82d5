// Stand-in for InstallAnywhere's UninstallerProxy, handed to a custom code action's uninstall.
package com.zerog.ia.api.pub;

public class UninstallerProxy extends StubProxy {

    public void setProgressStatusText(String text) {
        System.out.println("Progress: " + text);
    }
}
