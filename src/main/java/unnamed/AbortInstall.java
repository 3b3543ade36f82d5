package unnamed;

import com.zerog.ia.api.pub.CustomCodeAction;
import com.zerog.ia.api.pub.CustomError;
import com.zerog.ia.api.pub.InstallException;
import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.UninstallerProxy;

import core.InstallerState;

/**
 * This custom action command is used to stop Cognos Analytics Server installation with the exit code -1.
 */
public class AbortInstall extends CustomCodeAction {

	private CustomError m_InstallLog = null;

    /**
     * Abort Installation with exit code -1, to the abort install action.
     *
     * @param ip The installer's proxy.
     * @exception InstallException for error
     */
    @Override
    public void install(InstallerProxy ip) throws InstallException {
        InstallerState.log.debug("Abort Install","aborting");
		// If the CustomError service is not available this stays null, and log() then writes
		// nothing.
		m_InstallLog = (CustomError) ip.getService(CustomError.class);
		
		// The message points to the output log in the Java temp directory; $/$ supplies the
		// platform path separator between that directory and the file name.
		String strLogMsg = "Installation aborted." + ip.substitute("$SILENT_ERROR_MSG$") + "\nAdditional information available in this file: " + ip.substitute("$prop.java.io.tmpdir$") + ip.substitute("$/$") + "install_output_log_cognos_analytics.txt";
		log(strLogMsg);
        // The message is logged first so that it is recorded before the installer stops with exit
        // code -1.
        ip.abortInstallation(-1);
    }

    @Override
    public String getInstallStatusMessage() {
        return "Executing command...";
    }

    @Override
    public void uninstall(UninstallerProxy up) throws InstallException {
    }

    @Override
    public String getUninstallStatusMessage() {
        return "Executing command..";
    }
	
	 private void log(String msg) {
		if (( m_InstallLog != null))
		{ 
			m_InstallLog.setLogDescription(msg );
			m_InstallLog.log();
		 }

	 }
}
