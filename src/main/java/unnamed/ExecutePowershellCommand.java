/*
 * Runs a stop script that sits in the bin64 folder of the install directory, on install and on
 * uninstall alike. It first runs PowerShell to set the current user's execution policy to
 * RemoteSigned, allowing up to three seconds before killing that process. It then starts the
 * script named by $FORCESTOPSCRIPT$ and does not wait for it to finish.
 */
package unnamed;

import com.zerog.ia.api.pub.CustomCodeAction;
import com.zerog.ia.api.pub.InstallException;
import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.UninstallerProxy;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

public class ExecutePowershellCommand extends CustomCodeAction
{
    /**
     * @param ip The InstallerProxy instance.
     * 
     * @exception com.zerog.ia.api.pub.InstallException
     */
    public void install(InstallerProxy ip) throws InstallException
    {
           String strForceStopFile = ip.substitute("$FORCESTOPSCRIPT$");
           // For example, an install directory of C:\App and a script name of stop.bat give
           // C:\App\bin64\stop.bat.
           String strBatchCommand = ip.substitute("$USER_INSTALL_DIR$") + File.separator + "bin64" + File.separator + strForceStopFile;
           String strPowerShellCommand = "powershell.exe  Set-ExecutionPolicy RemoteSigned -scope CurrentUser";
           try {
                // exec with a single string splits the command on whitespace, so the double space
                // only separates arguments.
                Process powerShellProcess = Runtime.getRuntime().exec(strPowerShellCommand);
                try {
                     // waitFor returns false when PowerShell is still running after three seconds.
                     // In that case the process is destroyed and the script is still launched.
                     if(!powerShellProcess.waitFor(3, TimeUnit.SECONDS)) {
                          //timeout - kill the process.
                          powerShellProcess.destroy();
                     }
                } catch (InterruptedException ie) {
                     ie.printStackTrace();
                }
                // The array form passes the whole path as one command, so spaces in the install
                // directory do not split it. IOExceptions are only printed, so the install step
                // never fails here.
                powerShellProcess = Runtime.getRuntime().exec(new String[] { strBatchCommand });         
                
           } catch (IOException e) {
                e.printStackTrace();
           }
     }
    /**
     * @return A message describing the action.
     */
    public String getInstallStatusMessage()
    {
        return "Executing command...";
    }

    public String getUninstallStatusMessage()
    {
        return "Executing command..";
    }

    /**
     * @param up The UninstallerProxy instance.
     * 
     * @exception com.zerog.ia.api.pub.InstallException
     */
    public void uninstall(UninstallerProxy up) throws InstallException
    {
    	   // Same steps as install, with the paths resolved through the uninstaller's variables.
    	   String strForceStopFile = up.substitute("$FORCESTOPSCRIPT$");
           String strBatchCommand = up.substitute("$USER_INSTALL_DIR$") + File.separator + "bin64" + File.separator + strForceStopFile;
           String strPowerShellCommand = "powershell.exe  Set-ExecutionPolicy RemoteSigned -scope CurrentUser";
           try {
                Process powerShellProcess = Runtime.getRuntime().exec(strPowerShellCommand);
                try {
                     if(!powerShellProcess.waitFor(3, TimeUnit.SECONDS)) {
                          //timeout - kill the process.
                          powerShellProcess.destroy();
                     }
                } catch (InterruptedException ie) {
                     ie.printStackTrace();
                }
                powerShellProcess = Runtime.getRuntime().exec(new String[] { strBatchCommand }); 
                
           } catch (IOException e) {
                e.printStackTrace();
           }
     }
    }
