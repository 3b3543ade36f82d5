// Stand-in for InstallAnywhere's CustomCodeAction, the base of the install and uninstall actions.
package com.zerog.ia.api.pub;

public abstract class CustomCodeAction {

    public abstract void install(InstallerProxy ip) throws InstallException;

    public abstract void uninstall(UninstallerProxy up) throws InstallException;

    public abstract String getInstallStatusMessage();

    public abstract String getUninstallStatusMessage();

    public long getEstimatedTimeToInstall(InstallerProxy ip) {
        return 0;
    }
}
