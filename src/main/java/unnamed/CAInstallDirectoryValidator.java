/*
 * Checks the user's install directory with InstallDirectoryValidator and turns the returned error
 * code into a localized message. The message is stored in $VALIDATE_INSTALL_DIR$, which is first
 * cleared and then overwritten with the result.
 */
package unnamed;

import com.zerog.ia.api.pub.IAProxy;
import com.zerog.ia.api.pub.InstallException;

import core.CustomCodeActionShim;
import core.InstallerState;

import java.util.Locale;

public class CAInstallDirectoryValidator extends CustomCodeActionShim{

	@Override
	public String getInstallStatusMessage() {
		
		return "Executing command..." ;
	}

	@Override
	public String getUninstallStatusMessage() {
		return "Executing command.." ;
	}

	@Override
	public void installImpl(IAProxy ip) throws InstallException {
		InstallerState.log.enter(this);
		ip.setVariable("$VALIDATE_INSTALL_DIR$", "$EMPTY_STRING$");
		String strInstallDirectory = ip.substitute("$USER_INSTALL_DIR$");
		InstallDirectoryValidator dirValidator = new InstallDirectoryValidator(strInstallDirectory);
		SetErrorMessage(dirValidator.Validate(),ip);
		InstallerState.log.exit(this);
	
	}
	
	private void SetErrorMessage(InstallDirectoryValidator.installDirError errorCode, IAProxy ip) {
		InstallerState.log.enter(this);
		String strResourceMessage = "";
		// The invalid-character text differs by platform, so the Windows key is swapped for the
		// Unix key on any other system.
		String strInvalidCharacterID = "InstallDirectoryValidator.invalid_character_windows";
		if (!InstallerState.isWindows )
			strInvalidCharacterID = "InstallDirectoryValidator.invalid_character_unix";
		
		if (errorCode == InstallDirectoryValidator.installDirError.ERR_INVALID_CHARACTER)
		{
			strResourceMessage = ip.getValue(strInvalidCharacterID);
			// An empty lookup in the current locale falls back to the English resource; the same
			// fallback is repeated for each error below.
			if (strResourceMessage.isEmpty()) //IA-flow
			{
				strResourceMessage = ip.getValue(strInvalidCharacterID, Locale.ENGLISH);
			}
		}
		if (errorCode == InstallDirectoryValidator.installDirError.ERR_INVALID_DRIVE)
		{
			strResourceMessage = ip.getValue("InstallDirectoryValidator.invalid_drive");
			if (strResourceMessage.isEmpty()) //IA-flow
			{
				strResourceMessage = ip.getValue("InstallDirectoryValidator.invalid_drive", Locale.ENGLISH);
			}
		}
		if (errorCode == InstallDirectoryValidator.installDirError.ERR_NO_WRITE_ACCESS)
		{
			strResourceMessage = ip.getValue("InstallDirectoryValidator.read-only");
			if (strResourceMessage.isEmpty()) //IA-flow
			{
				strResourceMessage = ip.getValue("InstallDirectoryValidator.read-only", Locale.ENGLISH);
			}

		}
		
		// Any other error code, including a passing result, leaves strResourceMessage as an empty
		// string, so the variable ends up empty.
		ip.setVariable("$VALIDATE_INSTALL_DIR$", strResourceMessage);
		InstallerState.log.exit(this);
		
	}

	@Override
	public void uninstallImpl(IAProxy up) throws InstallException {

	}

}
