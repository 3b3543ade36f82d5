package unnamed;

import com.zerog.ia.api.pub.FatalInstallException;
import com.zerog.ia.api.pub.IAProxy;
import com.zerog.ia.api.pub.InstallException;

import core.CustomCodeActionShim;
import core.InstallerState;

import java.io.IOException;

/**
 * This class is a custom code action that can be invoked by install builder.
 */
public class CADeletableFile extends CustomCodeActionShim {

	/**
	 * Instantiates a new CADeletableFile.
	 */
	public CADeletableFile() {
	}

	/**
	 * Installation state calls this method. This method will pass the proxy to each component for updating the progress
	 * dialog text.
	 * 
	 * @return Status message
	 */
	@Override
	public String getInstallStatusMessage() {
		return "Executing command...";
	}
 
	/**
	 * Uninstallation state calls this method. This method will pass the proxy to each component for updating the progress
	 * dialog text.
	 * 
	 * @return Status message
	 */
	@Override	public String getUninstallStatusMessage() {
		return "Executing command..";
	}

	/**
	 * Checks the install directory for locked directories.
	 * 
	 * @param ip proxy object
	 * @exception InstallException from component
	 */
	@Override
	public void installImpl(IAProxy ip) throws InstallException {
		CheckForLockedDirectories(ip, false);
	}

	/**
	 * Checks the install directory for locked directories, including the uninstall folder.
	 * 
	 * @param up proxy object
	 * @exception InstallException from component
	 */
	@Override
	public void uninstallImpl(IAProxy up) throws InstallException {
		CheckForLockedDirectories( up, true);
	}
	
	/**
	 * Any locked directories go into $LOCKED_DIRECTORY$ and any failure text into
	 * $CADELETABLEFILE_EXCEPTION$. Both are reset first so that values from an earlier run do not
	 * linger.
	 */
	public void CheckForLockedDirectories(IAProxy ip, boolean bUninstall) throws InstallException {
		boolean bSilentInstall = false;
		ip.setVariable("$LOCKED_DIRECTORY$", "$EMPTY_STRING$");
		ip.setVariable("$CADELETABLEFILE_EXCEPTION$", "$EMPTY_STRING$");
		String strSilentInstall = ip.substitute("$INSTALLER_UI$");
		// Any UI mode whose name contains SILENT counts as silent.
		if( strSilentInstall.contains("SILENT"))
		{ 
			bSilentInstall = true;
		}
		String strUninstallFolder = "";
		if (bUninstall)
		{
			// On uninstall this folder name is passed along with the install directory; on install
			// it stays empty.
			strUninstallFolder = "uninstall";
		}
		
		String  strInstallDirectory = ip.substitute("$USER_INSTALL_DIR$");
		String strLockedDirs = "";
		try
		{
			strLockedDirs = DeletableFile.CheckInstallDirectory(strInstallDirectory, strUninstallFolder);
			if (!strLockedDirs.isEmpty())
			{
				ip.setVariable("$LOCKED_DIRECTORY$", strLockedDirs);
				InstallerState.log.info("Upgrade process", "Locked directories:", strLockedDirs);
				// Locked directories are fatal only in silent mode. Interactive runs only report
				// them through $LOCKED_DIRECTORY$.
				if (bSilentInstall ) 
				{
					throw new IOException("Unable to delete locked directory:" + strLockedDirs);
				}
			}
		}
		catch(Exception e)
		{
			// Every exception, including the IOException thrown above, is recorded and rethrown as
			// fatal, which stops the run.
			ip.setVariable("$CADELETABLEFILE_EXCEPTION$", e.getLocalizedMessage());
			throw new FatalInstallException(e.getLocalizedMessage());
		}

		
	}
}
