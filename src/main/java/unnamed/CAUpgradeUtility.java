package unnamed;

import com.zerog.ia.api.pub.CustomError;
import com.zerog.ia.api.pub.IAProxy;
import com.zerog.ia.api.pub.InstallException;

import core.CustomCodeActionShim;
import core.InstallerState;

import java.io.File;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * This class is a custom code action that can be invoked by install builder.
 */
public class CAUpgradeUtility extends CustomCodeActionShim {

	private String userInstallDir = "";
	private CustomError m_InstallLog = null;

	/**
	 * Instantiates a new CAUpgradeUtility.
	 */
	public CAUpgradeUtility() {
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
	 * Cleans up the previous installation in the install directory.
	 * 
	 * @param ip proxy object
	 * @exception InstallException from component
	 */
	@Override
	protected void installImpl(IAProxy ip) throws InstallException {
		
		ip.setVariable("$CAUPGRADEUTILITY_EXCEPTION$", "$EMPTY_STRING$");
		m_InstallLog = (CustomError) ip.getService(CustomError.class);

		userInstallDir = ip.substitute("$USER_INSTALL_DIR$");
		// Excluded directories are neither descended into nor deleted. Excluded items are
		// descended into but are not deleted themselves. Both lists hold canonical paths because
		// entries are compared by their canonical paths.
		List<String> exludedDirs = new ArrayList<String>();
		List<String> exludedItems = new ArrayList<String>();

		try 
		{
			exludedDirs.add(new File(userInstallDir + File.separator + "install_backup").getCanonicalPath());
			// The install root is kept so that only its contents are removed.
			exludedItems.add(new File(userInstallDir).getCanonicalPath());
			exludedItems.add(new File(userInstallDir + File.separator + "rendition.dat").getCanonicalPath());
			exludedItems.add(new File(userInstallDir + File.separator + "cmplst.txt").getCanonicalPath());

			InstallerState.log.info("Upgrade Install:", "Cleaning up previous installation.");
			CleanDirectory(new File(userInstallDir).toPath(), exludedDirs, exludedItems);
		} catch (Exception e) {
			ip.setVariable("$CAUPGRADEUTILITY_EXCEPTION$", e.getLocalizedMessage());
		}

	}

	/**
	 * This method is called to clean up all files in the install directory and its subdirectories except the excluded
	 * ones
	 * 
	 * @param path                          The Pathname will be searched and deleted if it is a file or a directory
	 *                                      eligible for deletion
	 * @param excludeDirList                A list of directory pathnames that are not searched nor deleted
	 * @param excludeItemList               A list of file or directory pathnames that are not deleted
	 * @throws Exception
	 */
	 public void CleanDirectory(Path path, List<String> excludeDirList, List<String> excludeItemList) throws Exception 
	{

		// With NOFOLLOW_LINKS a symbolic link to a directory counts as a file, so only the link is
		// deleted and the target's contents are left. The exclusion checks still compare the
		// canonical, resolved path.
		if (Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS)) 
		{
			try (DirectoryStream<Path> entries = Files.newDirectoryStream(path)) 
			{
				for (Path entry : entries) 
				{
					if (!excludeDirList.contains(entry.toFile().getCanonicalPath())) 
					{
						CleanDirectory(entry, excludeDirList, excludeItemList);
					}
					else
					{
						log("Exclude file/directory:" + entry.toFile().getCanonicalPath());
					}
				}
			}
		}

		// This runs after the children are processed so that a directory is empty by then. A
		// directory that still holds excluded or undeletable entries fails to delete and is only
		// logged.
		if (!excludeItemList.contains(path.toFile().getCanonicalPath())) 
		{
			if (!path.toFile().delete()) 
			{
				log("Failed to delete file:" + path.toFile().getName());
			}
		}
	}

	 /**
	  * Writes nothing when the CustomError service was not obtained.
	  */
	 private void log(String msg) 
	 {
			if ((m_InstallLog != null))
			{
				m_InstallLog.setLogDescription(msg );
				m_InstallLog.log();
			 }
	 }
	 
	 /**
		 * Uninstallation state calls this method. This method will pass the proxy to each component for updating the progress
		 * dialog text.
		 * 
		 * @return Status message
		 */
	@Override
	public String getUninstallStatusMessage() {
		return "Executing command..";
	}

	/**
	 * Nothing to undo on uninstall.
	 * 
	 * @param up proxy object
	 * @exception InstallException from component
	 */
	@Override
	protected void uninstallImpl(IAProxy up) throws InstallException {

	}

}
