/*
 * Checks the LCM user name and password taken from installer variables. It stores the resulting
 * localized rule message, or null when both pass, in $VALIDATE_LCM_CREDENTIALS_ERRORMESSAGE$.
 */
package unnamed;

import com.zerog.ia.api.pub.CustomCodeAction;
import com.zerog.ia.api.pub.InstallException;
import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.UninstallerProxy;

import core.InstallerState;
import core.Utility;

import java.util.Locale;

public class CAValidateLCMCredentials  extends CustomCodeAction
{

	@Override
	public String getInstallStatusMessage() {
		return "Executing command...";
	}

	@Override
	public String getUninstallStatusMessage() {
		return "Executing command..";
	}

	@Override
	public void install(InstallerProxy ip) throws InstallException {
		String strErrorMessage = null;
		
		//get LCM credentials
		String userName = ip.substitute("$BISRVR_COGNOSUSER$");
		String password = ip.substitute("$BISRVR_COGNOSUSER_PASSWORD$");
		
		if (!Utility.validateUsername(userName))
		{
			strErrorMessage = ip.getValue("PasswordCustomPanel.userrule");
			// An empty lookup in the current locale falls back to the English text.
			if (strErrorMessage.equals("")) //IA-flow
			{
				strErrorMessage = ip.getValue("PasswordCustomPanel.userrule",Locale.ENGLISH);
			}
		}
		
		// Runs after the user-name check, so when both fail the password message replaces the
		// user-name one. The pattern needs a digit, a lowercase and an uppercase letter, one of
		// @#$% and 15 to 20 characters; for example, Abcdefghijk1234@ (16 characters) passes.
		if (!Utility.validatePassword(password, "((?=.*\\d)(?=.*[a-z])(?=.*[A-Z])(?=.*[@#$%]).{15,20})"))
		{
			strErrorMessage = ip.getValue("PasswordCustomPanel.pwruleLcm");
			if (strErrorMessage.equals("")) //IA-flow
			{
				strErrorMessage = ip.getValue("PasswordCustomPanel.pwruleLcm", Locale.ENGLISH);
			}
			
		}
		
		ip.setVariable("$VALIDATE_LCM_CREDENTIALS_ERRORMESSAGE$", strErrorMessage);
		
		if (strErrorMessage == null)
			InstallerState.log.debug("CAValidateLCMCredentials()", "Specified credentials are valid.");
		else
			InstallerState.log.error("CAValidateLCMCredentials()", strErrorMessage);
	}

	@Override
	public void uninstall(UninstallerProxy up) throws InstallException {
	}

}
