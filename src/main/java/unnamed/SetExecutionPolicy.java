package unnamed;

import com.zerog.ia.api.pub.CustomCodeAction;
import com.zerog.ia.api.pub.InstallException;
import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.UninstallerProxy;

import java.io.IOException;

/**
 * This class is will be called during install and uninstall.
 * This will execute command to change the Execution Policy.
 * 
 * Change all shells and script execution policies for the current user.
 *
 * The script settings are stored in the registry.
 * Set-ExecutionPolicy {Restricted | RemoteSigned | AllSigned | Unrestricted} -scope CurrentUser
 * Restricted:           Does not load configuration files or run scripts. Restricted is the default execution policy.
 * RemoteSigned:     Requires a digital signature from a trusted publisher on scripts that are written on the local computer and not on scripts that are downloaded from the Internet.
 * AllSigned:              Requires a digital signature from a trusted publisher on all scripts and configuration files.
 * Unrestricted:          Loads all configuration files and runs all scripts. If you run an unsigned script that was downloaded from the Internet, you are prompted for permission before it runs.
 * Bypass:                      Nothing is blocked and there are no warnings or prompts.
 * Undefined:                Removes the currently assigned execution policy from the current scope. This parameter will not remove an execution policy that is set in a Group Policy scope.
 */
public class SetExecutionPolicy extends CustomCodeAction{

    @Override
    public void install(InstallerProxy ip) throws InstallException {
        String strExecutionPolicy = ip.substitute("$EXECUTION_POLICY$");
        // The variable value goes into the command unchanged, and -scope CurrentUser limits the
        // change to the installing user.
        String strCommand = "powershell.exe  Set-ExecutionPolicy " + strExecutionPolicy  +  " -scope CurrentUser";
        try{
        // Started without waiting, so the outcome is unknown. An IOException is only printed, and
        // the install goes on.
        Runtime.getRuntime().exec(strCommand);       
       }catch(IOException e){
        e.printStackTrace();
    }
        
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
    public void uninstall(UninstallerProxy up) throws InstallException {
        String strExecutionPolicy = up.substitute("$EXECUTION_POLICY$");
        // Uninstall applies whatever EXECUTION_POLICY holds at uninstall time; no earlier policy
        // is saved or restored here.
        String strCommand = "powershell.exe  Set-ExecutionPolicy " + strExecutionPolicy  +  " -scope CurrentUser";
        try{
        Runtime.getRuntime().exec(strCommand);       
       }catch(IOException e){
        e.printStackTrace();
    }
        
    }
}
