/*
 * Holds the fixed messages reported when a silent install's properties file is invalid; as
 * interface constants they can be used without any instance.
 */
package unnamed;

/* Reasons for installation failure, i.e. bad property file. */
public interface InstallError {

    public static final String NO_INSTALL_DIR = "Missing install directory. You need to set USER_INSTALL_DIR variable in the silent install properties file";

    /**
     * Covers more than one install type flag set to 1, while INSTALLTYPE_REQUIRED covers none
     * being set.
     */
    public static final String INVALID_INSTALLTYPE =  "You should have one and only one BISRVR_INSTALLTYPE_* variable set to 1";

    public static final String INSTALLTYPE_REQUIRED =  "You should have one of the BISRVR_INSTALLTYPE_* variable set to 1. ";

    public static final String RTR_NOT_SUPPORTED =  "BISRVR_INSTALLTYPE_READY should not set to 1 on this platform. It's only supported by windows.";

    public static final String INVALID_RTR = "Missing BISRVR_COGNOSUSER or BISRVR_COGNOSUSER_PASSWORD for ready-to-run install, i.e. when BISRVR_INSTALLTYPE_READY=1";

    public static final String CUSTOM_FIRST_MISSING_FEATURE = "For custom first install, you need to set at least one feature to 1. These includes: BISRVR_FEATURE_APPTIER, BISRVR_FEATURE_DATATIER, and BISRVR_FEATURE_GATEWAY";

    /**
     * Ends with a colon and space so the path of the failing file can be appended.
     */
    public static final String FAIL_LOADING_FILE = "Failed to load this file: ";
}
