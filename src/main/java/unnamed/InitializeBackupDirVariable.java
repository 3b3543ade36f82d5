package unnamed;

import com.zerog.ia.api.pub.CustomCodeRule;

/*
* InitializeBackupDirVariable
* Rule that sets $USER_INSTALL_BACKUP_DIR$ from the install directory; always passes.
*/
public class InitializeBackupDirVariable extends CustomCodeRule
{
	public boolean evaluateRule()
	{
		String strInstallDir =  ruleProxy.substitute( "$USER_INSTALL_DIR$" )  ;
		// For example, "/opt/app" becomes "/opt/app_bkp". A trailing separator would give
		// "/opt/app/_bkp".
		String strInstallBackupDir = strInstallDir + "_bkp";
		ruleProxy.setVariable( "$USER_INSTALL_BACKUP_DIR$", strInstallBackupDir );
		
		return true;
	}
	
}
