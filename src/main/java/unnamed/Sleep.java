/*
 * Pauses the installer or uninstaller for the number of seconds held in the SLEEP_TIMEOUT
 * installer variable. Install and uninstall follow the same steps and differ only in the log
 * category used when the wait is interrupted.
 */
package unnamed;

import com.zerog.ia.api.pub.CustomCodeAction;
import com.zerog.ia.api.pub.InstallException;
import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.UninstallerProxy;

import core.InstallerState;

public class Sleep extends CustomCodeAction {

    @Override
    public String getInstallStatusMessage() {
        return "Executing command...";
    }

    @Override
    public String getUninstallStatusMessage() {
        return "Executing command..";
    }

    /* (non-Javadoc)
      * @see com.zerog.ia.api.pub.CustomCodeAction#install(com.zerog.ia.api.pub.InstallerProxy)
      */
    @Override
    public void install(InstallerProxy ip) throws InstallException {
        String strSeconds = ip.substitute("$SLEEP_TIMEOUT$");
        // parseInt throws an unchecked NumberFormatException on an empty or non-numeric
        // substitution, and this method does not catch it.
        int nSleepSeconds = Integer.parseInt(strSeconds);
        try {
            // Seconds are turned into milliseconds with int arithmetic, so a timeout of 30 sleeps
            // for 30000 ms.
            Thread.sleep(nSleepSeconds * 1000);
        } catch (InterruptedException ie) {
            // An interrupt ends the wait early and is only logged, so the action still completes
            // normally.
            InstallerState.log.info("Install", ie.getLocalizedMessage());
        }
    }
    
    /* (non-Javadoc)
     * @see com.zerog.ia.api.pub.CustomCodeAction#uninstall(com.zerog.ia.api.pub.UninstallerProxy)
     */
    @Override
    public void uninstall(UninstallerProxy up) throws InstallException {
        String strSeconds = up.substitute("$SLEEP_TIMEOUT$");
        int nSleepSeconds = Integer.parseInt(strSeconds);
        try {
            // Same conversion as in install, so a value of 5 waits 5000 ms.
            Thread.sleep(nSleepSeconds * 1000);
        } catch (InterruptedException ie) {
            InstallerState.log.info("UnInstall", ie.getLocalizedMessage());
        }
   }
}
