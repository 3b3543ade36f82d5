/*
 * Reads the installer's command-line variables in a fixed order. For each one that is not empty,
 * it logs the value at debug level and hands it to the matching InstallerState setter or opener.
 * Some results are stored in VALIDATE_INSTALL_DATA_* variables so later installer steps can read
 * them. Log level and log file are handled first so that the remaining debug messages follow those
 * settings. Uninstall does nothing.
 */
package unnamed;

import com.zerog.ia.api.pub.IAProxy;
import com.zerog.ia.api.pub.InstallException;

import core.CustomCodeActionShim;
import core.InstallerState;

import java.io.File;

public class ValidateCmdLineArguments extends CustomCodeActionShim {
	/**
	 * Installer variable references read through substitute; each step runs only when its
	 * substitution is not empty.
	 */
	public static final String CMD_ARG_REPO = "$REPO$";
	public static final String CMD_ARG_MANIFEST = "$MANIFEST$";
	public static final String CMD_ARG_INSTALLABLE = "$INSTALLABLE$";
	public static final String CMD_ARG_LOGLEVEL = "$LOGLEVEL$";
	public static final String CMD_ARG_LOGFILE = "$LOGFILE$";
	public static final String CMD_ARG_USER_INSTALL_DIR = "$USER_INSTALL_DIR$";
	public static final String CMD_ARG_NOCHECKSUM = "$NOCHECKSUM$";
	public static final String CMD_ARG_PART_OVERRIDE = "$PART_OVERRIDE$";
	public static final String CMD_ARG_MANIFEST_HINTS = "$MANIFEST_HINTS$";
	public static final String CMD_ARG_CACHE_DIR = "$CACHE_DIR$";

	/**
	 * Variables that receive the return values of the InstallerState calls, one each for log file,
	 * log level, repo, manifest, installables and install dir.
	 */
	public static final String RESULT_LOGFILE_VAR = "$VALIDATE_INSTALL_DATA_LOGFILE$";
	public static final String RESULT_LOGLEVEL_VAR = "$VALIDATE_INSTALL_DATA_LOGLEVEL$";
	public static final String RESULT_REPO_VAR = "$VALIDATE_INSTALL_DATA_REPO$";
	public static final String RESULT_MANIFEST_VAR = "$VALIDATE_INSTALL_DATA_MANIFEST$";
	public static final String RESULT_INSTALLABLE_VAR = "$VALIDATE_INSTALL_DATA_INSTALLABLE$";
	public static final String RESULT_USER_INSTALL_DIR_VAR = "$VALIDATE_INSTALL_DATA_USER_INSTALL_DIR$";

	@Override
	public void installImpl(IAProxy iap) throws InstallException {
		// Localized messages are loaded before any of the validation calls below run.
		InstallerState.setLocalizedMessages(iap);
        String value;
		// The assignment inside the condition leaves the substituted text in value for use in the
		// body.
		if (!(value = iap.substitute(CMD_ARG_LOGLEVEL)).isEmpty()) {
            iap.setVariable(RESULT_LOGLEVEL_VAR, InstallerState.setLogLevel(value));
			InstallerState.log.debug("Validate command line", cleanArg(CMD_ARG_LOGLEVEL) + "=" + value);
		}
        if (!(value = iap.substitute(CMD_ARG_LOGFILE)).isEmpty()) {
            InstallerState.log.debug("Validate command line", cleanArg(CMD_ARG_LOGFILE) + "=" + value);
            // A relative log file name is resolved against the launch directory before the file is
            // opened.
            iap.setVariable(RESULT_LOGFILE_VAR, InstallerState.openLogFile(getAbsolutePath(iap, value)));
        }
		if (!(value = iap.substitute(CMD_ARG_MANIFEST_HINTS)).isEmpty()) {
			InstallerState.log.debug("Validate command line", cleanArg(CMD_ARG_MANIFEST_HINTS) + "=" + value);
			// Manifest hints are applied before the repository and manifest are opened further
			// down.
			InstallerState.setManifestHints(value);
		}
		if (!(value = iap.substitute(CMD_ARG_REPO)).isEmpty()) {
			InstallerState.log.debug("Validate command line", cleanArg(CMD_ARG_REPO) + "=" + value);
			iap.setVariable(RESULT_REPO_VAR, InstallerState.openRepo(iap, value));
		}
		if (!(value = iap.substitute(CMD_ARG_MANIFEST)).isEmpty()) {
			InstallerState.log.debug("Validate command line", cleanArg(CMD_ARG_MANIFEST) + "=" + value);
			iap.setVariable(RESULT_MANIFEST_VAR, InstallerState.openManifest(iap, value));
		}
		if (!(value = iap.substitute(CMD_ARG_INSTALLABLE)).isEmpty()) {
			InstallerState.log.debug("Validate command line", cleanArg(CMD_ARG_INSTALLABLE) + "=" + value);
			iap.setVariable(RESULT_INSTALLABLE_VAR, InstallerState.validateInstallables(iap, value));
		}
		if (!(value = iap.substitute(CMD_ARG_USER_INSTALL_DIR)).isEmpty()) {
			InstallerState.log.debug("Validate command line", cleanArg(CMD_ARG_USER_INSTALL_DIR) + "=" + value);
			iap.setVariable(RESULT_USER_INSTALL_DIR_VAR, InstallerState.setUserInstallDir(iap, value));
		}
		if (!(value = iap.substitute(CMD_ARG_NOCHECKSUM)).isEmpty()) {
			InstallerState.log.debug("Validate command line", cleanArg(CMD_ARG_NOCHECKSUM) + "=" + value);
			// No-checksum and part-override settings only update InstallerState and get no result
			// variable.
			InstallerState.setNoChecksum(value);
		}
		if (!(value = iap.substitute(CMD_ARG_PART_OVERRIDE)).isEmpty()) {
			InstallerState.log.debug("Validate command line", cleanArg(CMD_ARG_PART_OVERRIDE) + "=" + value);
			InstallerState.setPartOverrides(value);
		}
        if (!(value = iap.substitute(CMD_ARG_CACHE_DIR)).isEmpty()) {
            InstallerState.log.debug("Validate command line", cleanArg(CMD_ARG_CACHE_DIR) + "=" + value);
            // The cache directory is resolved the same way as the log file path.
            InstallerState.setRepositoryCacheDir(getAbsolutePath(iap, value));
		}
	}

    // Resolve relative paths against the installer launch directory
    private String getAbsolutePath(IAProxy iap, String path) {
        File file = new File(path);
        // An absolute path is returned unchanged. A relative path such as "logs/a.log", launched
        // from /opt/inst, becomes "/opt/inst/logs/a.log".
        if (!file.isAbsolute()) {
            String strLaunchDir = iap.substitute("$INSTALLER_LAUNCH_DIR$");
            path = strLaunchDir + File.separator + path;
        }
        return path;
    }

    private String cleanArg(String arg) {
		// Removes the dollar signs for log output, so "$LOGFILE$" becomes "LOGFILE".
		return arg.replace("$", "");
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
	public void uninstallImpl(IAProxy up) throws InstallException {
	}

}
