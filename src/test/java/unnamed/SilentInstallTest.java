/*
 * Runs the start-up, command-line, repository, disk-space, install, license and uninstall actions
 * through the runner against a sample repository from Fixtures.repo. It then checks variables,
 * InstallerState fields, log files and installed files. install() places the extra arguments after
 * silent mode, the launch folder and the install folder, and before the chain Startup,
 * ValidateCmdLineArguments, CARepositoryState, InitializeChosenFeatureVariable, InstallDiskSpace,
 * InstallFromRepo, Shutdown. It returns the printed output. Relative values such as REPO=repo,
 * LOGFILE and CACHE_DIR end up under the temporary folder named by launch.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static testsupport.Fixtures.output;
import static testsupport.Fixtures.read;
import static testsupport.Fixtures.run;
import static testsupport.Fixtures.var;

import core.InstallerState;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import repository.ExternalRepositoryFile;
import testsupport.Fixtures;

/** The start-up, repository and install actions, through the runner as InstallAnywhere runs them. */
class SilentInstallTest {

    @TempDir
    File dir;
    /**
     * repo is the sample repository, inst the install target, and launch the argument that sets
     * the launch folder to the temporary folder.
     */
    File repo;
    File inst;
    String launch;

    @BeforeEach
    void repository() throws Exception {
        Fixtures.reset();
        repo = Fixtures.repo(new File(dir, "repo"));
        inst = new File(dir, "inst");
        launch = "INSTALLER_LAUNCH_DIR=" + dir;
    }

    private String install(String... extra) throws Exception {
        List<String> args = new ArrayList<String>(Arrays.asList("-i", "silent", launch, "USER_INSTALL_DIR=" + inst));
        args.addAll(Arrays.asList(extra));
        args.addAll(Arrays.asList("Startup", "ValidateCmdLineArguments", "CARepositoryState",
                "InitializeChosenFeatureVariable", "InstallDiskSpace", "InstallFromRepo", "Shutdown"));
        return output(args.toArray(new String[0]));
    }

    @Test
    void startupLogsThroughTheInstallerLog() throws Exception {
        assertTrue(output("Startup").contains("Starting installer."));
        // With -u, Startup prints its uninstaller message instead.
        assertTrue(output("-u", "Startup").contains("Starting uninstaller."));
    }

    @Test
    void logLevelAndLogFile() throws Exception {
        // Both log arguments are accepted, shown by the empty messages. At DEBUG the validation
        // writes the command-line values into logs/install.log under the launch folder.
        run(launch, "LOGLEVEL=DEBUG", "LOGFILE=logs/install.log", "REPO=repo", "Startup", "ValidateCmdLineArguments");
        assertEquals("", var("VALIDATE_INSTALL_DATA_LOGLEVEL"));
        assertEquals("", var("VALIDATE_INSTALL_DATA_LOGFILE"));
        assertTrue(read(new File(dir, "logs/install.log")).contains(" DEBUG] Validate command line: REPO=repo"));

        Fixtures.reset();
        // An unknown level is reported with the rejected value placed right after the colon.
        run(launch, "LOGLEVEL=LOUD", "Startup", "ValidateCmdLineArguments");
        assertEquals("Failed to set log level to:LOUD", var("VALIDATE_INSTALL_DATA_LOGLEVEL"));
    }

    @Test
    void traceNamesTheMethodThatLogs() throws Exception {
        // At TRACE, each method logs its entry under its class and method name.
        run(launch, "LOGLEVEL=TRACE", "LOGFILE=trace.log", "USER_INSTALL_DIR=" + inst, "Startup",
                "ValidateCmdLineArguments", "CAInstallDirectoryValidator");
        String log = read(new File(dir, "trace.log"));
        assertTrue(log.contains("TRACE] unnamed.CAInstallDirectoryValidator.SetErrorMessage: enter"), log);
        assertTrue(log.contains("TRACE] unnamed.CAInstallDirectoryValidator.installImpl: enter"), log);
    }

    @Test
    void repositoryArgumentOpensTheRepository() throws Exception {
        // REPO=repo, relative to the launch folder, opens a folder repository held in
        // InstallerState.repository.
        run(launch, "REPO=repo", "ValidateCmdLineArguments");
        assertEquals("", var("VALIDATE_INSTALL_DATA_REPO"));
        assertTrue(InstallerState.repository instanceof ExternalRepositoryFile);

        Fixtures.reset();
        run(launch, "REPO=missing", "ValidateCmdLineArguments");
        assertTrue(((String) var("VALIDATE_INSTALL_DATA_REPO")).startsWith("Failed to open repository:"));
    }

    @Test
    void manifestAndInstallableArguments() throws Exception {
        // A relative manifest path and a comma-separated list of installables are both accepted.
        run(launch, "REPO=repo", "MANIFEST=11.0/casrv-linuxi386-manifest.json", "INSTALLABLE=CASRVR_AppTier,CASRVR_Gate",
                "ValidateCmdLineArguments");
        assertEquals("", var("VALIDATE_INSTALL_DATA_MANIFEST"));
        assertEquals("", var("VALIDATE_INSTALL_DATA_INSTALLABLE"));

        Fixtures.reset();
        // After the reset there is no REPO. v3.json in the launch folder has version 3.0, outside
        // the accepted 1.0 and 2.0.0, and NOPE matches no installable.
        Fixtures.manifest(dir, "v3.json", "3.0");
        run(launch, "MANIFEST=v3.json", "INSTALLABLE=NOPE", "ValidateCmdLineArguments");
        assertEquals("This installer expects manifests with version 1.0,2.0.0. The current manifest version is 3.0.",
                var("VALIDATE_INSTALL_DATA_MANIFEST"));
        assertEquals("Unable to find Installable:NOPE", var("VALIDATE_INSTALL_DATA_INSTALLABLE"));
    }

    @Test
    void installDirectoryArgument() throws Exception {
        // A nested folder that does not exist yet is accepted and stored as a File in
        // InstallerState.userInstallDir.
        run(launch, "USER_INSTALL_DIR=" + new File(inst, "a/b"), "ValidateCmdLineArguments");
        assertEquals("", var("VALIDATE_INSTALL_DATA_USER_INSTALL_DIR"));
        assertEquals(new File(inst, "a/b"), InstallerState.userInstallDir);

        File plain = new File(dir, "plain");
        plain.createNewFile();
        Fixtures.reset();
        // With a plain file in the path, the folder cannot be created, so the install location is
        // refused.
        run(launch, "USER_INSTALL_DIR=" + new File(plain, "sub"), "ValidateCmdLineArguments");
        assertEquals("Unable to set install location to " + new File(plain, "sub"), var("VALIDATE_INSTALL_DATA_USER_INSTALL_DIR"));
    }

    @Test
    void installOptionsReachTheInstall() throws Exception {
        // gate.war no longer matches its checksum, and NOCHECKSUM=true lets the install use it
        // anyway.
        Files.write(new File(repo, "parts/gate/1.0/gate.war").toPath(), Fixtures.bytes("changed"));
        new File(repo, "parts/data/2.0").mkdirs();
        Files.copy(new File(repo, "parts/data/1.0/data-1.0.tar.gz").toPath(), new File(repo, "parts/data/2.0/data-2.0.tar.gz").toPath());
        // PART_OVERRIDE=data::2.0::db swaps in the 2.0 copy and installs it under db, so
        // db/data/db.txt appears and cmplst.txt records data=2.0. CACHE_DIR=cache keeps copies of
        // the part and the manifest under the launch folder.
        install("REPO=repo", "BISRVR_FEATURE_APPTIER=1", "NOCHECKSUM=true", "PART_OVERRIDE=data::2.0::db", "CACHE_DIR=cache");
        assertEquals("changed", read(new File(inst, "gateway/webapps/gate.war")));
        assertTrue(new File(inst, "db/data/db.txt").isFile());
        assertTrue(read(new File(inst, "cmplst.txt")).contains("data=2.0"));
        assertTrue(new File(dir, "cache/parts/data/2.0/data-2.0.tar.gz").isFile());
        assertTrue(new File(dir, "cache/" + Fixtures.SERVER_MANIFEST).isFile());
    }

    @Test
    void repositoryStatePicksTheServerOrTheClientManifest() throws Exception {
        // BISRVR_CA_INSTALL=1 selects the server manifest and BISRVR_CA_TOOLS_INSTALL=1 the client
        // one. An empty CAREPOSTATE_EXCEPTION means no error.
        run("-i", "silent", "REPO=" + repo, "BISRVR_CA_INSTALL=1", "CARepositoryState");
        assertEquals(Fixtures.SERVER_MANIFEST, CARepositoryState.GetRepositoryState().GetInstallSelectedManifestName());
        assertEquals("", var("CAREPOSTATE_EXCEPTION"));

        Fixtures.reset();
        run("-i", "silent", "REPO=" + repo, "BISRVR_CA_TOOLS_INSTALL=1", "CARepositoryState");
        assertEquals(Fixtures.CLIENT_MANIFEST, CARepositoryState.GetRepositoryState().GetInstallSelectedManifestName());

        Fixtures.reset();
        // The client manifest is rewritten at version 2.0.0 with the single installable
        // CACLIENT_lcm, and it is still selected.
        Fixtures.manifest(repo, Fixtures.CLIENT_MANIFEST, "2.0.0", Fixtures.installable("CACLIENT_lcm", "client", null));
        run("-i", "silent", "REPO=" + repo, "BISRVR_CA_TOOLS_INSTALL=1", "CARepositoryState");
        assertEquals(Fixtures.CLIENT_MANIFEST, CARepositoryState.GetRepositoryState().GetInstallSelectedManifestName());
    }

    @Test
    void repositoryStateFindsRepoThenRepoZipInTheLaunchFolder() throws Exception {
        run("-i", "silent", launch, "CARepositoryState");
        // With no REPO, the repo folder inside the launch folder is found. getCanonicalFile
        // resolves symbolic links in the temporary path, so the comparison holds.
        assertEquals(repo.getCanonicalFile(), new File(InstallerState.repository.getUrl().getPath()));

        Fixtures.reset();
        // Once repo is zipped to repo.zip and the folder is moved away, the same run falls back to
        // the zip.
        Fixtures.zipDir(repo, new File(dir, "repo.zip"));
        repo.renameTo(new File(dir, "elsewhere"));
        run("-i", "silent", launch, "CARepositoryState");
        assertEquals(Fixtures.SERVER_MANIFEST, CARepositoryState.GetRepositoryState().GetInstallSelectedManifestName());
        assertTrue(InstallerState.repository.getUrl().getPath().endsWith("repo.zip"));
    }

    @Test
    void repositoryStateReportsAnEmptyRepositoryAndAnotherManifestVersion() throws Exception {
        new File(dir, "empty").mkdirs();
        // An empty folder fails in both actions with the same text and makes the run return 1.
        assertEquals(1, run("-i", "silent", launch, "REPO=empty", "ValidateCmdLineArguments", "CARepositoryState"));
        assertEquals("Failed to open repository: No manifests in repository.", var("VALIDATE_INSTALL_DATA_REPO"));
        assertEquals("Failed to open repository: No manifests in repository.", var("CAREPOSTATE_EXCEPTION"));

        Fixtures.reset();
        // The v3 repository holds one manifest with version 3.0, which CARepositoryState rejects.
        Fixtures.manifest(dir, "v3/manifest/x/1/x-linuxi386.json", "3.0");
        assertEquals(1, run("-i", "silent", launch, "REPO=v3", "CARepositoryState"));
        assertEquals("This installer expects manifests with version 1.0,2.0.0. The current manifest version is 3.0.",
                var("CAREPOSTATE_EXCEPTION"));
    }

    @Test
    void diskSpaceCountsTheChosenInstallablesAndWarns() throws Exception {
        run("-i", "silent", "REPO=" + repo, "USER_INSTALL_DIR=" + inst, "BISRVR_FEATURE_GATEWAY=1",
                "CARepositoryState", "InitializeChosenFeatureVariable", "InstallDiskSpace");
        assertEquals("FTR_GATETIER", var("CHOSEN_FEATURE_LIST"));
        assertEquals("FTR_GATETIER", var("CHOSEN_INSTALL_FEATURE_LIST"));
        // The expected total is twice the summed sizes of gate.war and ds-1.0.zip. For example, a
        // 3-byte war and a 100-byte zip give 2 × 103 = 206.
        long gateAndDs = new File(repo, "parts/gate/1.0/gate.war").length() + new File(repo, "parts/ds/1.0/ds-1.0.zip").length();
        assertEquals(String.valueOf(2 * gateAndDs), var("TOTAL_INSTALL_SIZE_BYTES"));
        // Free bytes become gigabytes at 1024³ bytes each and are compared within 0.01. The
        // $EMPTY_STRING$ marker means no warning.
        float free = (float) dir.getUsableSpace() / (1024 * 1024 * 1024);
        assertEquals(free, (Float) var("AVAILABLE_SPACE_IN_GIGABYTES"), 0.01f);
        assertEquals("$EMPTY_STRING$", var("INSUFFICIENT_DISKSPACE_WARNING"));

        Fixtures.reset();
        // A part of 1L << 60 bytes, which is 1,073,741,824 GiB, is far beyond the free space, so
        // the warning appears.
        Fixtures.manifest(dir, "big-linuxi386-manifest.json", "2.0.0", Fixtures.installable("CASRVR_Gate", null, null,
                Fixtures.map("name", "huge", "version", "1", "repositoryPath", "huge.zip", "size", 1L << 60)));
        run("-i", "silent", "REPO=" + repo, "MANIFEST=" + new File(dir, "big-linuxi386-manifest.json"),
                "USER_INSTALL_DIR=" + inst, "BISRVR_FEATURE_GATEWAY=1", "CARepositoryState", "InitializeChosenFeatureVariable", "InstallDiskSpace");
        assertTrue(((String) var("INSUFFICIENT_DISKSPACE_WARNING")).startsWith("There is not enough disk space to install in " + inst));
        // For a relative install folder that does not exist, the free space of the current working
        // folder is reported.
        run("USER_INSTALL_DIR=no-such/inst", "InstallDiskSpace");
        assertEquals((float) new File("").getAbsoluteFile().getUsableSpace() / (1024 * 1024 * 1024), (Float) var("AVAILABLE_SPACE_IN_GIGABYTES"), 0.01f);
    }

    @Test
    void installFromRepoInstallsTheChosenInstallablesAndWritesTheRecords() throws Exception {
        String out = install("REPO=repo", "BISRVR_FEATURE_APPTIER=1");
        assertEquals("echo app", read(new File(inst, "bin/app.sh")));
        assertFalse(new File(inst, "vers").exists());
        assertEquals("db", read(new File(inst, "data/db.txt")));
        assertEquals("war", read(new File(inst, "gateway/webapps/gate.war")));
        assertFalse(new File(inst, "ds").exists(), "a reference three levels deep is not selected");
        // cmplst.txt holds, in this order: the install type, the chosen features, an empty
        // EXTRACTOR_EXECUTABLE, the manifest, three C8 flags, then one name=version line per
        // installed part.
        assertEquals(Arrays.asList("INSTALL_TYPE=Custom", "CHOSEN_FEATURE_LIST=FTR_APPTIER", "EXTRACTOR_EXECUTABLE=",
                "MANIFEST=" + Fixtures.SERVER_MANIFEST, "C8RS=1", "C8CM=0", "C8GATE=0",
                "app=1.0", "common=1.0", "license=1.0", "data=1.0", "gate=1.0"), Files.readAllLines(new File(inst, "cmplst.txt").toPath()));
        assertTrue(read(new File(inst, "configuration/metadata/xml/metadata_install.xml")).contains("<installable name=\"CASRVR_Gate\">"));
        assertTrue(new File(inst, "uninstall/logs/casrv-linuxi386-manifest.json").isFile());
        assertTrue(out.contains("Progress: gate"));
        assertTrue(out.contains("Progress: 5%"));
        // Splitting on the archive line gives one more piece than there are occurrences, so
        // subtracting one counts them. The count must be 1.
        assertEquals(1, out.split("Installing archive: parts/common/1.0/common-1.0.zip").length - 1, "a shared part is installed once");
    }

    @Test
    void easyInstallTakesTheEasyInstallable() throws Exception {
        // The ready install type takes the easy installable alone: easy/easy.txt exists, while bin
        // from the app tier does not.
        install("REPO=repo", "BISRVR_INSTALLTYPE_READY=1");
        assertEquals("easy", read(new File(inst, "easy/easy.txt")));
        assertFalse(new File(inst, "bin").exists());
        assertTrue(read(new File(inst, "cmplst.txt")).startsWith("INSTALL_TYPE=Easy"));
    }

    @Test
    void aChecksumMismatchEndsTheRunNamingThePart() throws Exception {
        Files.write(new File(repo, "parts/gate/1.0/gate.war").toPath(), Fixtures.bytes("changed"));
        // Without NOCHECKSUM the changed gate.war fails its check. The output names the part, and
        // cmplst.txt is never written.
        String out = install("REPO=repo", "BISRVR_FEATURE_GATEWAY=1");
        assertTrue(out.contains("checksum mismatch for parts/gate/1.0/gate.war"));
        assertFalse(new File(inst, "cmplst.txt").exists());
    }

    @Test
    void repoLicenseInstallsTheLicensePart() throws Exception {
        File user = new File(dir, "user");
        // prop.user.dir sets where the license folder is written.
        run("-i", "silent", "REPO=" + repo, "BISRVR_CA_INSTALL=1", "SELECTED_PRODUCT=casrvr_apptier", "prop.user.dir=" + user,
                "CARepositoryState", "CARepoLicense");
        assertEquals("license", read(new File(user, "license/LA_en.txt")));

        Fixtures.reset();
        run("-i", "silent", "REPO=" + repo, "BISRVR_CA_TOOLS_INSTALL=1", "SELECTED_PRODUCT=CACLIENT_fm", "prop.user.dir=" + user,
                "CARepositoryState", "CARepoLicense");
        assertEquals("fm license", read(new File(user, "license/LA_fm.txt")), "ca-release's per-product folder is copied up");

        // NOPE fails, and the message names the client manifest, still selected from the run
        // before.
        run("SELECTED_PRODUCT=NOPE", "CARepoLicense");
        assertEquals("Unable to retrieve license for product: NOPE from manifest: " + Fixtures.CLIENT_MANIFEST,
                var("CAGETLICENSEFROMREPO_EXCEPTION"));
        run("SELECTED_PRODUCT=CACLIENT_fm", "CARepoLicense");
        assertEquals("", var("CAGETLICENSEFROMREPO_EXCEPTION"), "a later success clears the error");
    }

    @Test
    void uninstallLeavesOnlyTheUninstallFolderAndTheBackup() throws Exception {
        assertTrue(install("REPO=repo", "BISRVR_FEATURE_APPTIER=1").contains("Installer finished."));
        // install_backup is added by hand after the install, and the reset lets the uninstall run
        // start fresh.
        new File(inst, "install_backup").mkdirs();
        Fixtures.reset();
        // In uninstall mode, InstallFromRepo leaves only uninstall, with an empty logs folder, and
        // install_backup.
        assertTrue(output("-u", "USER_INSTALL_DIR=" + inst, "Startup", "InstallFromRepo", "Shutdown").contains("Uninstaller finished."));
        assertEquals(Arrays.asList("install_backup", "uninstall"), sortedNames(inst));
        assertEquals(0, new File(inst, "uninstall/logs").list().length);
    }

    /**
     * Sorts the entry names so the comparison does not depend on list() order. A missing folder
     * makes list() return null, and Arrays.sort then throws.
     */
    private static List<String> sortedNames(File folder) {
        String[] names = folder.list();
        Arrays.sort(names);
        return Arrays.asList(names);
    }
}
