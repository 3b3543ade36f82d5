// Stand-in for InstallAnywhere's InstallerProxy, handed to a custom code action's install.
package com.zerog.ia.api.pub;

public class InstallerProxy extends StubProxy {

    private Integer abortCode = null;

    public void abortInstallation(int code) {
        abortCode = code;
    }

    /** The code given to abortInstallation, or null; the runner ends the run with it. */
    public Integer getAbortCode() {
        return abortCode;
    }

    public void setProgressStatusText(String text) {
        System.out.println("Progress: " + text);
    }

    public void setProgressPercentage(int percent) {
        System.out.println("Progress: " + percent + "%");
    }
}
