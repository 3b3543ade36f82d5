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
				theDir.mkdirs();
				result = true;
			}
			catch(SecurityException se)
			{
				result = true;
			}
		}
		
		// The result variable is set to true on every path shown here.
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
