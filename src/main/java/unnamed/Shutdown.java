/*
 * Ends an install or uninstall run: install writes a finish message through the shared
 * InstallerState logger and closes the shared repository if one was opened, while uninstall only
 * logs. Both rely on InstallerState.log having been set earlier, as Startup does.
 */
package unnamed;

import com.zerog.ia.api.pub.IAProxy;
import com.zerog.ia.api.pub.InstallException;

import core.CustomCodeActionShim;
import core.InstallerState;

public class Shutdown extends CustomCodeActionShim {
    @Override
    public void installImpl(IAProxy ip) throws InstallException {
        InstallerState.log.log("ShutDown", "Installer finished.");
        // The repository is opened only when a repository argument was given, so it can be null
        // here.
        if (InstallerState.repository != null) {
            InstallerState.repository.close();
        }
    }

    @Override
    public String getInstallStatusMessage() {
        return "Executing command...";
    }

    @Override
    public String getUninstallStatusMessage() {
        return "Executing command..";
    }

    @Override
    public void uninstallImpl(IAProxy up) throws InstallException {
        InstallerState.log.log("ShutDown", "Uninstaller finished.");
    }

}
