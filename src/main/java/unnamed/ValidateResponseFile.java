/*
 * Checks a silent-install response property set and returns the first error message found, or null
 * when the set passes. validate checks the install path first. If the install directory does not
 * already hold cmplst.txt, it then checks the install type and applies either the ready-to-run
 * user and password rules or the custom feature check. The properties come either from a classpath
 * resource or from a caller-supplied Properties object. Platform-specific rules are chosen by a
 * substring test on os.name.
 */
package unnamed;

import com.zerog.ia.api.pub.InstallerProxy;

import core.Utility;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.Properties;

public class ValidateResponseFile {
    // variables used in the response file.
    public static final String VAR_INSTALL_DIR = "USER_INSTALL_DIR";
    public static final String VAR_INSTALLTYPE_READY =
        "BISRVR_INSTALLTYPE_READY";
    public static final String VAR_INSTALLTYPE_EXPAND =
        "BISRVR_INSTALLTYPE_EXPAND";
    public static final String VAR_INSTALLTYPE_CUSTOM =
        "BISRVR_INSTALLTYPE_CUSTOM";
    public static final String VAR_FEATURE_DATA =
        "BISRVR_FEATURE_DATATIER";
    public static final String VAR_FEATURE_APP =
        "BISRVR_FEATURE_APPTIER";
    public static final String VAR_FEATURE_GATE =
        "BISRVR_FEATURE_GATEWAY";
    public static final String VAR_USER = "BISRVR_COGNOSUSER";
    public static final String VAR_USER_PASSWORD = "BISRVR_COGNOSUSER_PASSWORD";
    /**
     * EXPAND is not listed, so only READY and CUSTOM count toward the one-type rule.
     */
    public static String[] installTypes =
    { VAR_INSTALLTYPE_READY, VAR_INSTALLTYPE_CUSTOM };
    public static String[] installFeatures =
    { VAR_FEATURE_DATA, VAR_FEATURE_APP, VAR_FEATURE_GATE };
    public static String[] installFeaturesNoData =
    { VAR_FEATURE_APP, VAR_FEATURE_GATE };
    String fileName = null;

    Properties props = null;

    public ValidateResponseFile(String fileName) {
        this.fileName = fileName;
        props = new Properties();

        // getResourceAsStream resolves a name relative to this class's package unless it starts
        // with "/". A missing resource leaves props empty rather than null.
        InputStream inputStr = this.getClass().getResourceAsStream(fileName);

        if (inputStr != null) {
            try (InputStream in = inputStr) {
                props.load(in);
            } catch (IOException ex) {
                // A load failure is only printed, so validate goes on to run against whatever
                // properties were loaded.
                String errorMsg =
                    "Failed to load this file: " + fileName + "\r\n" +
                    ex.getMessage();
                System.out.println(errorMsg);
            }
        }
    }

    public ValidateResponseFile(Properties props) {
        // A null argument here makes validate return null, which is the same as passing.
        this.props = props;
    }

    public String validate(InstallerProxy ip) {
        if (this.props == null)
            return null;

        String errorMsg = null;

        // validate the Path is not empty
        errorMsg = validatePath(this.props);
        if (errorMsg != null)
            return errorMsg;

        // If upgrade, don't do the following validation, but only check the install dir.
        boolean upgrade = isUpgradeInstall(this.props.getProperty(VAR_INSTALL_DIR));
        if (!upgrade) {
            // validateInstallType
            errorMsg = validateInstallType(this.props);
            if (errorMsg != null)
                return errorMsg;

            // if ready-to-run is selected. validate RTR
            if (isRTR(props))
                errorMsg = validateRTR(this.props, ip);
            // if custom is selected. validate the selected features
            else if (isCustom(props))
                errorMsg = validateCustom(props);
        }

        return errorMsg;
    }

    // check if the installation folder has cmplst.txt file inside.
    public boolean isUpgradeInstall(String userInstallDir) {
        // An install directory of "/opt/bi" is checked for "/opt/bi/cmplst.txt".
        String cmplstFile = userInstallDir + File.separator + "cmplst.txt";
        return new File(cmplstFile).exists();
    }

    /*
     * For custom first install, you should set at least one feature to 1.
     */
    private String validateCustom(Properties props) {
        boolean bUrl = true;
        boolean bNamespace = true;
        boolean bUsername = true;
        boolean bPassword = true;

        String errorMsg = null;

        boolean featureChosen = false;

        // make sure at least one features are selected
        for (int i = 0; i < installFeatures.length; ++i)
            if (propEnabled(props, installFeatures[i])) {
                featureChosen = true;
            }

        if (!featureChosen)
            errorMsg =
                    "For custom first install, you need to set at least one feature to 1. " +
                    "These includes: " + VAR_FEATURE_APP + ", " +
                    VAR_FEATURE_DATA + ", and " + VAR_FEATURE_GATE;

        return errorMsg;
    }

    private String validateRTR(Properties props, InstallerProxy ip) {
        String errorMsg = null;

        // make sure USER and PASSWORD are not empty
        String cognosUser = props.getProperty(VAR_USER);
        String password = props.getProperty(VAR_USER_PASSWORD);
        // Both user and password must be present and non-empty; otherwise the missing-value
        // message is returned.
        if (valueSet(cognosUser) && valueSet(password)) {
            // user rule
            if (!Utility.validateUsername(cognosUser)) {
                String strErrorMessage =
                    ip.getValue("PasswordCustomPanel.userrule");
                // An empty localized rule text falls back to the English text for the same key.
                if (strErrorMessage.equals("")) {
                    strErrorMessage = ip.getValue("PasswordCustomPanel.userrule",
                                                  Locale.ENGLISH);
                }
                return strErrorMessage;
            }
            // password rule
            if (!Utility.validatePassword(password,
                                                 "((?=.*\\d)(?=.*[a-z])(?=.*[A-Z])(?=.*[!@#$]).{15,20})")) {
                String strErrorMessage =
                    ip.getValue("PasswordCustomPanel.pwrule");
                if (strErrorMessage.equals("")) {
                    strErrorMessage = ip.getValue("PasswordCustomPanel.pwrule",
                                                  Locale.ENGLISH);
                }
                return strErrorMessage;
            }
        } else {
            return "Missing " + VAR_USER + " or " + VAR_USER_PASSWORD +
                " for ready-to-run install, i.e. when " + VAR_INSTALLTYPE_READY +
                "=1";
        }

        return errorMsg;
    }

    private boolean valueSet(String variable) {
        if (variable == null || variable.isEmpty())
            return false;
        return true;
    }

    private boolean isCustom(Properties props) {
        return propEnabled(props, VAR_INSTALLTYPE_CUSTOM);
    }

    private boolean isRTR(Properties props) {
        return propEnabled(props, VAR_INSTALLTYPE_READY);
    }

    private boolean propEnabled(Properties props, String installType) {
        // Only the exact value "1" enables a property, so values such as "true" or "yes" do not
        // count.
        return props.containsKey(installType) &&
            props.getProperty(installType).equals("1");
    }

    // make sure one and only one type is selected, i.e. it should have only
    // one installType property set to 1.
    private String validateInstallType(Properties props) {
        String errorMsg = null;
        boolean bTypeDefined = false;

        // Install type is only validated on Windows
        if (!isWindowsPlatform())
            return errorMsg;

        for (int i = 0; i < installTypes.length; ++i) {
            String installTypeVar = installTypes[i];

            if (props.containsKey(installTypeVar) &&
                props.getProperty(installTypeVar).equals("1")) {
                // A second match sets the error but the loop keeps going, so READY=1 together with
                // CUSTOM=1 ends with the one-and-only-one message.
                if (bTypeDefined)
                    errorMsg =
                            "You should have one and only one BISRVR_INSTALLTYPE_* variable set to 1";
                bTypeDefined = true;
            }
        }

        if (!bTypeDefined)
            errorMsg =
                    "You should have one of the BISRVR_INSTALLTYPE_* variable set to 1. ";

        return errorMsg;
    }

    // make sure Path is not empty
    private String validatePath(Properties props) {
        String errorMsg = null;

        // A missing key and an empty value produce the same message.
        if (!props.containsKey(VAR_INSTALL_DIR))
            errorMsg =
                    "Missing install directory. You need to set " + VAR_INSTALL_DIR +
                    " variable in the silent install properties file";
        else {
            String installPath = props.getProperty(VAR_INSTALL_DIR);
            if (installPath == null || installPath.isEmpty())
                errorMsg =
                        "Missing install directory. You need to set " + VAR_INSTALL_DIR +
                        " variable in the silent install properties file";
        }
        
        // This check runs even after a directory error. On non-Windows systems with READY=1 it
        // replaces that message, so the platform error is the one returned.
        if (props.containsKey(VAR_INSTALLTYPE_READY) && 
                props.getProperty(VAR_INSTALLTYPE_READY).equals("1")) {
            if (!isWindowsPlatform()) {
                errorMsg = VAR_INSTALLTYPE_READY + " should not set to 1 on this platform. It's only supported by windows.";
            }
        }
        

        return errorMsg;
    }

    private boolean isWindowsPlatform() {
        // Same case-insensitive "win" substring test as in UpdateLcmsrvrxml.
        String os = System.getProperty("os.name");
        if (os.toLowerCase().indexOf("win") != -1)
            return true;
        else
            return false;
    }
}
