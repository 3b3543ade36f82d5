package core;

import com.zerog.ia.api.pub.IAProxy;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import manifest.InstallManifest;
import manifest.PartOverride;

import repository.AbstractExternalRepository;
import repository.ExternalRepositoryException;
import repository.ManifestHint;

/**
 * Container for state data shared between the installer object model and the
 * script code.
 * <p>
 * This class consists purely of statics. The "init" actions initialize the
 * statics and set installer variables to note that. Then functions can check
 * that the variable is set.
 */
public final class InstallerState {
	
	/**
	 * Starts as a NullLogger so any method can log before openLogFile runs without a null check;
	 * openLogFile wraps whatever is here.
	 */
	public static AbstractLogger log = new NullLogger();
	public static AbstractExternalRepository repository = null;
	public static InstallManifest manifest = null;
	public static String[] installableNames = null;
	public static File userInstallDir = null;
	public static boolean noChecksum = false;
	public static List<PartOverride> partOverrides = null;
	public static List<ManifestHint> manifestHints = null;
	public static File cacheDir = null;
	public static boolean IsBundlerInstall = false;
	/**
	 * One comma-separated string that is passed whole to isCompatible and printed verbatim in the
	 * incompatible-manifest message.
	 */
	private static final String compatibleManifestSchemaVersion = "1.0,2.0.0";
	
	/**
	 * These variable names are set to true only after the matching static has been assigned
	 * successfully, so script actions can test them before using the static.
	 */
	public static final String REPO_INITIALIZED = "$REPO_INITIALIZED$";
	public static final String MANIFEST_INITIALIZED = "$MANIFEST_INITIALIZED$";
	public static final String INSTALLABLES_INITIALIZED = "$INSTALLABLES_INITIALIZED$";
	public static final String USER_INSTALL_DIR_INITIALIZED = "$USER_INSTALL_DIR_INITIALIZED$";
	
	private static final String EMPTY_STRING = "";

	// Installable IDs are defined in one place, here. These are the values
	// we expect to find as the "id" attribute values on <installable> elements.
	public static final String INSTALLABLE_CASRV_APPTIER = "CASRVR_AppTier";
	public static final String INSTALLABLE_CASRV_DATATIER = "CASRVR_DataTier";
	public static final String INSTALLABLE_CASRV_GATETIER = "CASRVR_Gate";
	public static final String INSTALLABLE_APACHE_SERVER = "ApachedsServer";
	public static final String INSTALLABLE_CASRV_EASY_INSTALL = "CASRVR_EasyInstall";
	
	public static final String INSTALLABLE_CLIENT_FM = "CACLIENT_fm";
	public static final String INSTALLABLE_CLIENT_DCUBEMODEL = "CACLIENT_dcubemodel";
	public static final String INSTALLABLE_CLIENT_DQA = "CACLIENT_dqa";
	public static final String INSTALLABLE_CLIENT_LCM = "CACLIENT_lcm";
	
	public static final String INSTALLABLE_JUPYTER = "CA_JupyterServer";
	public static final String INSTALLABLE_SDK = "CA_SDK";

	// Install type names
	public static final String INSTALLTYPE_EASY = "Easy";
	public static final String INSTALLTYPE_CUSTOM = "Custom";

	// Feature enable/disable variables
	public static final String CHOSEN_FEATURE_APPTIER = "FTR_APPTIER";
	public static final String CHOSEN_FEATURE_DATATIER = "FTR_DATATIER";
	public static final String CHOSEN_FEATURE_GATETIER = "FTR_GATETIER";

	public static final String CHOSEN_FEATURE_FMTIER = "FTR_FM";
	public static final String CHOSEN_FEATURE_DCUBETIER = "FTR_DCUBE";
	public static final String CHOSEN_FEATURE_DQA = "FTR_DQA";
	public static final String CHOSEN_FEATURE_LCM = "FTR_LCM";
	
	public static final String CHOSEN_FEATURE_JUPYTER = "FTR_JUPYTER";
	public static final String CHOSEN_FEATURE_SDK = "FTR_SDK";

	public static final String BACKUP_DIR = "install_backup";
	public static final String UNINSTALL_DIR = "uninstall";
	public static final String CONFIGURATION_DIR = "configuration";
	/**
	 * Platform dependent: "metadata/xml" on Unix-like systems, "metadata\xml" on Windows.
	 */
	public static final String CONFIGURATION_METADATA_DIR = "metadata" + File.separator + "xml";
	
	public static final String RENDITION_DAT = "rendition.dat";
	public static final String CMPLIST_NAME = "cmplst.txt";
	public static final String INSTALLMETADATA_NAME = "metadata_install.xml";
	
	/* set this flag in static initializer
	 * for unit testing
	 */
	public static boolean isWindows = System.getProperty("os.name").toLowerCase().contains("win");
	
	public enum INSTALLABLEID {
		APPTIER, DATATIER, GATETIER, EASYINSTALL, FM, LCM, DCUBEMODEL, DQA, JUPYTER, SDK
	};
	
	public static final String IDS_HTTP = "http";
	
	/* this variable controls whether the setLocalizedMessages can override
	 * the default localized text. In real and installer runs, set to false
	 * In unit tests, set to true
	 */
	public static boolean bTestMode = false;	
	
	/*===============================================
	 * Installer runtime variables - begin
	 *===============================================
	 */
	public static String IDS_IA_EXTRACTIONDIR_VARIABLE = "$prop.user.dir$";
	
	/*===============================================
	 * Installer runtime variables - end
	 *===============================================
	 */
	
	/*===============================================
	 * Localized messages - begin
	 *===============================================
	 */
	public static String LOCALIZED_INSTALLER_EXPECT_MANIFEST =
		"This installer expects manifests with version";
	public static String LOCALIZED_CURRENT_MANIFEST_VERSION =
		"The current manifest version is";
	public static String LOCALIZED_REPOSITORY_NOMANIFEST =
		"No manifests in repository.";
	public static String LOCALIZED_REPOSITORY_REPOURL =
		"At least one repository URL must be supplied.";
	public static String LOCALIZED_REPOSITORY_INVALIDREPOSPEC =
		"Invalid repository specification: ";
	public static String LOCALIZED_REPOSITORY_WRITEFILE =
		"Cannot write to file: ";
	public static String LOCALIZED_MANIFEST_NOVERSION = 	
		"No manifest_version found";	
	public static String LOCALIZED_INSTALLERSTATE_LOGFILEFAIL =
		"Failed to open log file:";
	public static String LOCALIZED_INSTALLERSTATE_LOGLEVELFAIL =
		"Failed to set log level to:";
	public static String LOCALIZED_INSTALLERSTATE_OPENREPOFAIL =
		"Failed to open repository:";
	public static String LOCALIZED_INSTALLERSTATE_MANIFESTMISSING =
		"A repository containing the manifest must be specified.";
	public static String LOCALIZED_INSTALLERSTATE_INSTALLABLEMISSING =
		"A manifest containing the installables must be specified.";
	public static String LOCALIZED_INSTALLERSTATE_INSTALLABLENOTFOUND =
		"Unable to find Installable:";
	public static String LOCALIZED_INSTALLERSTATE_MANIFESTREADFAIL =
		"Failed to read manifest file.";
	public static String LOCALIZED_CAUPGRADEUTILITY_DELETEFAIL =
		"Unable to remove file/folder:";
	public static String LOCALIZED_PART_CREATEFAIL =
		"Couldn't create dir:";
	public static String LOCALIZED_PART_CHECKSUMFAIL =
		"File copy error, checksum mismatch.";	
	public static String LOCALIZED_EXTERNALREPOSITORYFILE_NOTEXISTS =
		"does not exist.";
	public static String LOCALIZED_EXTERNALREPOSITORYFILE_INVALIDDIR =
		"is not a valid directory";
	public static String LOCALIZED_EXTERNALREPOSITORYGROUP_LOADFILEFAIL =
		"Cannot load file:";
	public static String LOCALIZED_EXTERNALREPOSITORYGROUP_VALIDATEURLFAIL = 
		"validateURL should not be called for group.";
	public static String LOCALIZED_EXTERNALREPOSITORYZIP_NOTAFILE = 
		"is not a file.";
	public static String LOCALIZED_EXTERNALREPOSITORYZIP_NOTAZIPFILE =
		"is not a zip file.";
	/**
	 * %1s and %2s are width flags, not argument indexes, so values fill them in call order and a
	 * translation must keep that order.
	 */
	public static String LOCALIZED_EXTERNALREPOSITORYZIP_ARCHIVEFILEERROR =
		"Cannot read archive entry %1s from repository file %2s";
	public static String LOCALIZED_INITIALIZECHOSENFEATUREVARIABLE_EMPTYERROR =
		"The install cannot continue because it was unable to find the entries C8RS, C8CM, C8GATE inside the component list file:";
	public static String LOCALIZED_INITIALIZECHOSENFEATUREVARIABLE_POSSIBLESOLUTION =
		"Please try launching the install one more time. Pointing it to a location where a valid cmplst.txt file exists.";
	/**
	 * Same rule as above: the product name goes first and the manifest second, whatever order a
	 * translation puts them in.
	 */
	public static String LOCALIZED_GET_REPO_LICENSE_ERROR =
		"Unable to retrieve license for product: %1s from manifest: %2s";
	public static String LOCALIZED_WRITING_MANIFEST_ERROR =
		"Unable to write manifest file: ";

	
	/*===============================================
	 * Localized messages - end
	 *===============================================
	 */	
	
	/**
	 * Open the log file.
	 * <p>
	 * In fact, keep the old log level and invoke the new log writer at that
	 * level.
	 * @param filename
	 * @return empty string on success, localized error message otherwise
	 */
	public static String openLogFile(String filename) {
		// Logged before the switch, so this line reaches only the previous logger.
		log.log("open log file", filename);
		String rc = EMPTY_STRING;
		try {			
			// The file logger is built before log is replaced, so if the file cannot be opened,
			// log keeps the previous logger. Each call nests the old logger, so two calls write to
			// both files.
			MultiLogger multiLogger = new MultiLogger();
			LogLevel level = log.getLevel();
			multiLogger.loggers.add(new PrintWriterLogger(level, filename));
			multiLogger.loggers.add(log);
			// Pushes the carried-over level to the file logger and the wrapped old logger alike.
			multiLogger.setLevel(level);
			log = multiLogger;
			
		} catch (Exception e) {
			rc = LOCALIZED_INSTALLERSTATE_LOGFILEFAIL + filename;
			log.error("openlogfile", rc + " " + e.getMessage());
		}
		return rc;
	}

	/**
	 * Set the level for logging.
	 * @param level
	 * @return empty on success and localized error message on fail
	 */
	public static String setLogLevel(String level) {
		log.log("set log level", level);
		String rc = EMPTY_STRING;
		
		// Matching ignores case, so "debug" gives DEBUG; an unknown name leaves the current level
		// unchanged.
		LogLevel ll = LogLevel.fromString(level);
		if (ll != null) {
			log.setLevel(ll);
		} else {
			rc = LOCALIZED_INSTALLERSTATE_LOGLEVELFAIL + level;
			log.log("set log level", rc);
		}
		return rc;
	}

	/**
	 * Setup the global repository. If the repospec is not a url and names
	 * an existing file (directly or relative to the launch dir), it is
	 * replaced with that file's canonical path.
	 * 
	 * @param iap   Installer proxy to use for setting the REPO_INITIALIZED variable
	 * @param repospec repository specifier
	 * @return empty on success, error text otherwise
	 */
	public static String openRepo(IAProxy iap, String repospec) {
		// repospec must not be null; only repository and IO exceptions are turned into an error
		// message.
		try {
			if (!repospec.startsWith(IDS_HTTP)) {
				File fRepo = new File(repospec);
				// Falls back to a path relative to the launch dir, e.g. "repo.zip" becomes
				// "<launch dir>/repo.zip".
				if (!fRepo.exists()) {
					fRepo = new File(
							iap.substitute("$INSTALLER_LAUNCH_DIR$") +
							File.separator + 
							repospec);
				}
				
				// If neither path exists, the original spec is handed to the factory unchanged and
				// the factory decides.
				if (fRepo.exists()) {
					repospec = fRepo.getCanonicalPath();
				}
			}
			repository = AbstractExternalRepository.factory(repospec);
			// Set only after the factory returns; on failure repository keeps its previous value.
			iap.setVariable(REPO_INITIALIZED, true);
			
			return EMPTY_STRING;
		} catch (ExternalRepositoryException | IOException e) {
			return LOCALIZED_INSTALLERSTATE_OPENREPOFAIL + " " + e.getMessage();
		}
	}

	/**
	 * Load the manifest from a file or, failing that, from the repository.
	 * @param strManifest
	 * @return empty on success, error text otherwise
	 */
	public static String openManifest(IAProxy iap, String strManifest) {
		// Runs outside the try, so a null strManifest is not turned into an error message.
		File manifestFile = new File(strManifest);
		try {
			if (!manifestFile.exists()) {
				manifestFile = new File(
						iap.substitute("$INSTALLER_LAUNCH_DIR$") +
						File.separator + 
						strManifest);
			}
			// A local file wins over a repository entry of the same name.
			if (manifestFile.exists()) {
				log.debug("Open manifest file", strManifest);
				manifest = InstallManifest.decode(
						new String(Files.readAllBytes(manifestFile.toPath())));
				iap.setVariable(MANIFEST_INITIALIZED, true);
			}
			else {
				log.debug("Open manifest file from repository", strManifest);
				// Since it wasn't a file, must be an element in the repository
				if (repository == null) {
					// Must be in the repository.
					return LOCALIZED_INSTALLERSTATE_MANIFESTMISSING;
				}
				
				// The name returned by findManifest, not strManifest itself, is what gets read.
				String manifestFileName = repository.findManifest(strManifest);
				String manifestText = repository.getRepositoryFileAsString(manifestFileName);
				manifest = InstallManifest.decode(manifestText);
				iap.setVariable(MANIFEST_INITIALIZED, true);
			}
		}
		catch (Exception e) {
			return "Failed to read manifest file: " + strManifest + " " + e.getMessage();
		}
		// MANIFEST_INITIALIZED is already true here, so it does not mean compatible; an
		// incompatible manifest also stays loaded in the static.
		return InstallerState.compatibleWithManifest(manifest);
	}

	/*
	 * ensures the manifest schema version is supported
	 */
	
	public static String compatibleWithManifest(InstallManifest manifest) {
		String ret = EMPTY_STRING;
		
		// A null manifest counts as compatible and yields the empty string.
		if (manifest != null) {
			if (manifest.isCompatible(compatibleManifestSchemaVersion) == false) {
				ret = getIncompatibleManifestMessage(manifest);
			}
		}
		return ret;
	}
	
	/*
	 * returns a message to display to the user if an 
	 * incompatible manifest was fetched by the installer
	 */
	
	public static String getIncompatibleManifestMessage(InstallManifest manifest) {
		// With schema 3.0 this gives "This installer expects manifests with version 1.0,2.0.0. The
		// current manifest version is 3.0." manifest must not be null.
		StringBuffer msg = new StringBuffer();
		//Expect manifests of version 1.0 and 2.0.0.
		msg.append(LOCALIZED_INSTALLER_EXPECT_MANIFEST + 
				" " + compatibleManifestSchemaVersion + ". ");
		
		//The manifest used is version 1.0.
		msg.append(LOCALIZED_CURRENT_MANIFEST_VERSION + 
				" " + manifest.getManifestSchemaVersion() + ".");
		
		return msg.toString();
	}
	
	/*
	 * returns the manifest schema versions supported by the installer
	 */
	
	public static String getCompatibleManifestSchemaVersion() {
		return compatibleManifestSchemaVersion;
	}

	/**
	 * Set the global manifest.
	 * @param iManifest
	 */
	public static void setManifest(InstallManifest iManifest) {
		// Unlike openManifest, this sets no installer variable and does no compatibility check.
		manifest = iManifest;
	}
	
	/**
	 * Checks that each comma-separated installable ID exists in the manifest. Returns empty on
	 * success, or an error naming the first unknown ID.
	 */
	public static String validateInstallables(IAProxy iap, String strInstallables ) {
		if (manifest == null) {
			return LOCALIZED_INSTALLERSTATE_INSTALLABLEMISSING;
		}

		try {	
			// No trimming: "A, B" looks up " B". Empty input gives one empty name.
			// installableNames is assigned before checking, so after a failure it holds the
			// rejected list while INSTALLABLES_INITIALIZED stays unset.
			installableNames = strInstallables.split(",");
			for (String installableName : installableNames) {
				if (manifest.getInstallable(installableName) == null) {
					return LOCALIZED_INSTALLERSTATE_INSTALLABLENOTFOUND + installableName;
				}
			}
			iap.setVariable(INSTALLABLES_INITIALIZED, true);
		}
		catch (Exception e) {
			return LOCALIZED_INSTALLERSTATE_MANIFESTREADFAIL + e.getMessage();
		}
		return EMPTY_STRING;
	}
	
	/**
	 * Creates the directory if missing. An existing non-directory, or a failed mkdirs, gives the
	 * error text and leaves userInstallDir unchanged.
	 */
	public static String setUserInstallDir(IAProxy iap, String installDir) {
		try {
			File dir = new File(installDir);
			
			boolean rc = false;
			if (dir.exists() == false) {
				rc = dir.mkdirs();
			} else {
				rc = dir.isDirectory();
			}
			
			if (rc) {
				userInstallDir = dir;
				iap.setVariable(USER_INSTALL_DIR_INITIALIZED, true);
				return EMPTY_STRING;
			}
		}
		catch (Exception e) {
			
		}
		StringBuffer ret = new StringBuffer()
					.append("Unable to set install location to ")
					.append(installDir);
		return ret.toString();
	}
	
	public static void setNoChecksum( String value) {
		// True only for "true" in any case; null or any other text gives false.
		InstallerState.noChecksum = Boolean.valueOf(value);
		log.debug("noChecksum set to", String.valueOf(noChecksum));
	}

	public static void setBundlerInstall( boolean value) {
		IsBundlerInstall = value;
		log.debug("bundlerInstall set to", String.valueOf(IsBundlerInstall));
	}
	
	/**
	 * Parse and set the overrides.
	 * @param value overrides in a comma delimited format
	 */
	public static void setPartOverrides(String value) {
		// Replaces rather than appends. Trailing empties are dropped by split: "a,b," gives two
		// entries, but "" gives one empty spec. If an entry fails to parse, the ones before it
		// remain.
		InstallerState.partOverrides = new ArrayList<PartOverride>();
		String[] poSpecs = value.split(",");
		for (String po : poSpecs) {
			InstallerState.partOverrides.add(new PartOverride(po));
		}
	}
	
	/**
	 * Parse and set the manifest hints.
	 * @param value hints in a comma delimited format
	 */
	public static void setManifestHints(String value) {
		// Same parsing rules as setPartOverrides.
		InstallerState.manifestHints = new ArrayList<ManifestHint>();
		String[] hintSpecs = value.split(",");
		for (String spec : hintSpecs) {
			InstallerState.manifestHints.add(new ManifestHint(spec));
		}
	}
	
	/**
	 * Sets the install repository cache directory to local place
	 * @param value
	 */
	public static void setRepositoryCacheDir(String value) {
		cacheDir = new File(value);
		if (!cacheDir.exists()) {
			cacheDir.mkdirs();
		}
		// Also catches a failed mkdirs or a path naming a plain file, whose result above is not
		// checked; such a spec leaves cacheDir null.
		if (!cacheDir.isDirectory()) {
			cacheDir = null;
			log.debug("repository cache specification invalid.", "Ignoring it.");
		} else {
			log.debug("repository cache set to", cacheDir.getAbsolutePath());
		}
	}

	/*
	 * Set the localized strings defined here from 
	 * lax.nl.local.
	 * @param iap the install action proxy
	 */
	public static void setLocalizedMessages(IAProxy iap) {
		// In test mode the built-in English text is kept so tests can compare against it.
		if (bTestMode) {
			return;
		}
		
		// A blank value keeps the built-in text; keys must match the property names exactly.
		if (! iap.getValue("InstallerState.expectedmanifestversion").isEmpty()) {
			LOCALIZED_INSTALLER_EXPECT_MANIFEST = iap.getValue("InstallerState.expectedmanifestversion");
		}
		if (! iap.getValue("InstallerState.currentmanifestversion").isEmpty()) {
			LOCALIZED_CURRENT_MANIFEST_VERSION = iap.getValue("InstallerState.currentmanifestversion");
		}
		if (! iap.getValue("AbstractExternalRepository.nomanifest").isEmpty()) {
			LOCALIZED_REPOSITORY_NOMANIFEST = iap.getValue("AbstractExternalRepository.nomanifest");
		}
		if (! iap.getValue("AbstractExternalRepository.repourl").isEmpty()) {
			LOCALIZED_REPOSITORY_REPOURL = iap.getValue("AbstractExternalRepository.repourl");
		}
		if (! iap.getValue("AbstractExternalRepository.invalidrepospec").isEmpty()) {
			LOCALIZED_REPOSITORY_INVALIDREPOSPEC = iap.getValue("AbstractExternalRepository.invalidrepospec");
		}
		if (! iap.getValue("AbstractExternalRepository.writefile").isEmpty()) {
			LOCALIZED_REPOSITORY_WRITEFILE = iap.getValue("AbstractExternalRepository.writefile");
		}
		if (! iap.getValue("InstallManifest.noversion").isEmpty()) {
			LOCALIZED_MANIFEST_NOVERSION = 	iap.getValue("InstallManifest.noversion");	
		}	
		if (! iap.getValue("InstallerState.logfilefail").isEmpty()) {
			LOCALIZED_INSTALLERSTATE_LOGFILEFAIL = iap.getValue("InstallerState.logfilefail");
		}
		if (! iap.getValue("InstallerState.loglevelfail").isEmpty()) {
			LOCALIZED_INSTALLERSTATE_LOGLEVELFAIL = iap.getValue("InstallerState.loglevelfail");		}
		if (! iap.getValue("InstallerState.openrepofail").isEmpty()) {
			LOCALIZED_INSTALLERSTATE_OPENREPOFAIL = iap.getValue("InstallerState.openrepofail");		}
		if (! iap.getValue("InstallerState.manifestmissing").isEmpty()) {
			LOCALIZED_INSTALLERSTATE_MANIFESTMISSING = iap.getValue("InstallerState.manifestmissing");
		}
		if (! iap.getValue("InstallerState.installablemissing").isEmpty()) {
			LOCALIZED_INSTALLERSTATE_INSTALLABLEMISSING = iap.getValue("InstallerState.installablemissing");
		}
		if (! iap.getValue("InstallerState.installablenotfound").isEmpty()) {
			LOCALIZED_INSTALLERSTATE_INSTALLABLENOTFOUND = iap.getValue("InstallerState.installablenotfound");
		}
		if (! iap.getValue("InstallerState.manifestreadfail").isEmpty()) {
			LOCALIZED_INSTALLERSTATE_MANIFESTREADFAIL = 	iap.getValue("InstallerState.manifestreadfail");
		}
		if (! iap.getValue("caupgradeutility.deletefail").isEmpty()) {
			LOCALIZED_CAUPGRADEUTILITY_DELETEFAIL = iap.getValue("caupgradeutility.deletefail");
		}
		if (! iap.getValue("part.createfail").isEmpty()) {
			LOCALIZED_PART_CREATEFAIL = iap.getValue("part.createfail");
		}
		if (! iap.getValue("externalrepositoryfile.notexists").isEmpty()) {
			LOCALIZED_EXTERNALREPOSITORYFILE_NOTEXISTS = iap.getValue("externalrepositoryfile.notexists");
		}
		if (! iap.getValue("externalrepositoryfile.invaliddir").isEmpty()) {
			LOCALIZED_EXTERNALREPOSITORYFILE_INVALIDDIR = iap.getValue("externalrepositoryfile.invaliddir");
		}
		if (! iap.getValue("externalrepositorygroup.loadfilefail").isEmpty()) {
			LOCALIZED_EXTERNALREPOSITORYGROUP_LOADFILEFAIL = iap.getValue("externalrepositorygroup.loadfilefail");
		}
		if (! iap.getValue("externalrepositorygroup.validateurlfail").isEmpty()) {
			LOCALIZED_EXTERNALREPOSITORYGROUP_VALIDATEURLFAIL = iap.getValue("externalrepositorygroup.validateurlfail");
		}
		if (! iap.getValue("externalrepositoryzip.notafile").isEmpty()) {
			LOCALIZED_EXTERNALREPOSITORYZIP_NOTAFILE = 
				iap.getValue("externalrepositoryzip.notafile");
		}
		if (! iap.getValue("externalrepositoryzip.notazipfile").isEmpty()) {
			LOCALIZED_EXTERNALREPOSITORYZIP_NOTAZIPFILE =
				iap.getValue("externalrepositoryzip.notazipfile");
		}
		if (! iap.getValue("externalrepositoryzip.archivefileerror").isEmpty()) {
			LOCALIZED_EXTERNALREPOSITORYZIP_ARCHIVEFILEERROR =
				iap.getValue("externalrepositoryzip.archivefileerror");
		}		
		if (! iap.getValue("InitializeChosenFeatureVariable.emptyerror").isEmpty()) {
				LOCALIZED_INITIALIZECHOSENFEATUREVARIABLE_EMPTYERROR =
				iap.getValue("InitializeChosenFeatureVariable.emptyerror");
				
		}
		if (! iap.getValue("InitializeChosenFeatureVariable.possiblesolution").isEmpty()) {
			LOCALIZED_INITIALIZECHOSENFEATUREVARIABLE_POSSIBLESOLUTION =
			iap.getValue("InitializeChosenFeatureVariable.possiblesolution");
		}
		if (! iap.getValue("CARepoLicense.getLicenseError").isEmpty()) {
			LOCALIZED_GET_REPO_LICENSE_ERROR =
				iap.getValue("CARepoLicense.getLicenseError");
			
		}
		if (! iap.getValue("InstallFromRepo.writeManifestFileError").isEmpty()) {
			LOCALIZED_WRITING_MANIFEST_ERROR =
				iap.getValue("InstallFromRepo.writeManifestFileError");
			
		}

	}

	/**
	 * Supports the unit test.
	 * reset the statics and bar any further override of the localized messages.
	 */
	public static void reset() {
		// Does not reset noChecksum, IsBundlerInstall, partOverrides, manifestHints, cacheDir or
		// the localized messages; these carry over between tests. bTestMode stays true afterwards.
		log = new NullLogger();
		repository = null;
		manifest = null;
		installableNames = null;
		userInstallDir = null;
		bTestMode = true;
	}
}
