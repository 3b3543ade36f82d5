/*
 * Starts an install or uninstall run by replacing the shared InstallerState logger with one bound
 * to the current proxy at ERROR level, then logging a start message. Later actions such as
 * Shutdown and Sleep write through this logger, so this action has to run before them.
 */
package unnamed;

import com.zerog.ia.api.pub.IAProxy;
import com.zerog.ia.api.pub.InstallException;

import core.CustomCodeActionShim;
import core.IAProxyLogger;
import core.InstallerState;
import core.LogLevel;

public class Startup extends CustomCodeActionShim {
    @Override
    public void installImpl(IAProxy ip) throws InstallException {
        // A new logger is created on every run, so settings from an earlier logger do not carry
        // over.
        InstallerState.log = new IAProxyLogger(LogLevel.ERROR, ip);
        InstallerState.log.log("Startup", "Starting installer.");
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
        InstallerState.log = new IAProxyLogger(LogLevel.ERROR, up);
        InstallerState.log.log("Startup", "Starting uninstaller.");
    }

}
