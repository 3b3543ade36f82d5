package unnamed;

import com.zerog.ia.api.pub.CustomCodeAction;
import com.zerog.ia.api.pub.InstallException;
import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.UninstallerProxy;

import java.io.File;

/**
 * Creates a directory.
 */
public class MakeDirectory extends CustomCodeAction
{
	@Override
    public void install(InstallerProxy ip) throws InstallException
	{
		boolean result = true;
		File theDir = new File( ip.substitute ( "$MAKEDIR_NAME$" ) );

		// If the directory does not exist, create it
		if (!theDir.exists())
		{
			try
			{
				result = theDir.mkdirs();
			}
			catch(SecurityException se)
			{
				result = false;
			}
		}
		
		// True when the directory was there already or has been made.
		ip.setVariable( "$MAKEDIR_RETCODE$", result);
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
