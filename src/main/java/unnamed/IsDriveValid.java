package unnamed;

import com.zerog.ia.api.pub.CustomCodeAction;
import com.zerog.ia.api.pub.InstallException;
import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.UninstallerProxy;

import java.io.File;

import javax.swing.filechooser.FileSystemView;

/**
 * Checks if the drive of the directory path entered is a valid drive.
 */
public class IsDriveValid extends CustomCodeAction
{
	@Override
    public void install(InstallerProxy ip) throws InstallException
	{
		boolean bDrive = true; // Default to true

		String strInstallDir = ip.substitute("$USER_INSTALL_DIR$");
		// Takes at most the first three characters, e.g. "C:\" from "C:\Program Files".
		String strDrive = strInstallDir.substring( 0, Math.min(3, strInstallDir.length()));

		// Paths shorter than three characters are not checked and stay valid.
		if ( strDrive.length() == 3 )
		{
    		// Don't check if drive  is a UNC path "\\..."
    		// UNC paths are not valid drive letters
    		if( strDrive.charAt(0) != '\\' )
    		{
    		    FileSystemView fsv = FileSystemView.getFileSystemView();    		    
    			bDrive = fsv.isDrive(new File(strDrive));    			
    		}
		}
		
		ip.setVariable( "$IS_VALID_DRIVE$", bDrive);
		// The prefix is stored even when it is shorter than three characters.
		ip.setVariable( "$USERINSTALLDIR_DRIVE$", strDrive );
	}

	@Override
    public String getInstallStatusMessage()
	{
        return "Executing command...";
    }

	@Override
    public String getUninstallStatusMessage() 
	{
        return "Executing command..";
    }

	@Override
    public void uninstall(UninstallerProxy up) throws InstallException
	{
    }
}
