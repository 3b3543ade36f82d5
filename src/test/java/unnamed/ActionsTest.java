/*
 * Drives the installer's single actions, rules and help docs through Fixtures.run, passing
 * variables as NAME=value and actions by name. It then reads the resulting variables back with
 * var, or checks the files the actions left under the per-test temporary folder. Each test starts
 * from Fixtures.reset(), and within a test a later run still sees the variables set by earlier
 * runs unless reset is called again. Tests that pass an environment map or look at an exit line
 * use child, which returns the printed output as text.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;
import static testsupport.Fixtures.child;
import static testsupport.Fixtures.read;
import static testsupport.Fixtures.run;
import static testsupport.Fixtures.var;

import com.zerog.ia.api.pub.StubProxy;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import testsupport.Fixtures;
import unnamed.InstallDirectoryValidator.installDirError;

/** The other actions, rules and help docs, through the runner. */
class ActionsTest {

    /**
     * The tests compare only the start of the message with startsWith, so the text after this
     * prefix may vary.
     */
    private static final String USER_RULE = "The user name must be 5 to 20 characters long";

    /**
     * JUnit gives each test a fresh empty folder here and removes it afterwards.
     */
    @TempDir
    File dir;

    @BeforeEach
    void reset() {
        Fixtures.reset();
    }

    /**
     * The result of mkdirs is ignored, so a folder that already exists is fine.
     */
    private File mkdirs(String path) {
        File file = new File(dir, path);
        file.mkdirs();
        return file;
    }

    /**
     * Missing parent folders are created first; Files.write then replaces any earlier content of
     * the file.
     */
    private void write(String path, String text) throws Exception {
        new File(dir, path).getParentFile().mkdirs();
        Files.write(new File(dir, path).toPath(), Fixtures.bytes(text));
    }

    /**
     * admin_1 with Abcdefghijkl12# passes. A user name of 1admin fails against the user name rule.
     * A password ending in ! fails with a message that lists @ # $ %.
     */
    @Test
    void lcmCredentials() throws Exception {
        run("BISRVR_COGNOSUSER=admin_1", "BISRVR_COGNOSUSER_PASSWORD=Abcdefghijkl12#", "CAValidateLCMCredentials");
        // containsKey proves that the action wrote the variable, which assertNull alone would not.
        assertTrue(StubProxy.VARIABLES.containsKey("VALIDATE_LCM_CREDENTIALS_ERRORMESSAGE"));
        assertNull(var("VALIDATE_LCM_CREDENTIALS_ERRORMESSAGE"));
        // Only the user name changes here; the password set by the previous run still applies.
        run("BISRVR_COGNOSUSER=1admin", "CAValidateLCMCredentials");
        assertTrue(((String) var("VALIDATE_LCM_CREDENTIALS_ERRORMESSAGE")).startsWith(USER_RULE));
        run("BISRVR_COGNOSUSER=admin_1", "BISRVR_COGNOSUSER_PASSWORD=Abcdefghijkl12!", "CAValidateLCMCredentials");
        assertTrue(((String) var("VALIDATE_LCM_CREDENTIALS_ERRORMESSAGE")).contains("@ # $ %"));
    }

    @Test
    void silentParameters() throws Exception {
        run("ValidateSilentParameters");
        // With no USER_INSTALL_DIR, the missing folder is the error that gets reported.
        assertTrue(((String) var("RESPONSE_VALIDATION_ERRORMESSAGE")).startsWith("Missing install directory."));
        // A custom first install with no feature chosen is rejected.
        run("USER_INSTALL_DIR=" + dir, "BISRVR_INSTALLTYPE_CUSTOM=1", "ValidateSilentParameters");
        assertTrue(((String) var("RESPONSE_VALIDATION_ERRORMESSAGE")).startsWith("For custom first install"));
        // Adding one feature clears the error. USER_INSTALL_DIR and BISRVR_INSTALLTYPE_CUSTOM
        // still hold the values from the run above.
        run("BISRVR_FEATURE_DATATIER=1", "ValidateSilentParameters");
        assertNull(var("RESPONSE_VALIDATION_ERRORMESSAGE"));

        Fixtures.reset();
        // After the reset, a cmplst.txt with C8RS=1 in the install folder leads the action to set
        // the custom type and clear the ready type.
        write("cmplst.txt", "C8RS=1");
        run("USER_INSTALL_DIR=" + dir, "ValidateSilentParameters");
        assertEquals("1", var("BISRVR_INSTALLTYPE_CUSTOM"));
        assertEquals("0", var("BISRVR_INSTALLTYPE_READY"));
        Fixtures.reset();
        // With no cmplst.txt but this subfolder present, the action sets the ready type instead.
        mkdirs("informix");
        run("USER_INSTALL_DIR=" + dir, "ValidateSilentParameters");
        assertEquals("0", var("BISRVR_INSTALLTYPE_CUSTOM"));
        assertEquals("1", var("BISRVR_INSTALLTYPE_READY"));
    }

    /**
     * Calls ValidateResponseFile directly on a Properties object rather than through the runner.
     * validate(null) returns either the error text or null.
     */
    @Test
    void responseFileBranches() {
        Properties props = new Properties();
        // An empty USER_INSTALL_DIR counts as missing.
        props.setProperty("USER_INSTALL_DIR", "");
        assertTrue(new ValidateResponseFile(props).validate(null).startsWith("Missing install directory."));
        props.setProperty("USER_INSTALL_DIR", dir.getPath());
        props.setProperty("BISRVR_INSTALLTYPE_READY", "1");
        // On the platform the tests run on, READY=1 is rejected with the message that limits it to
        // another platform.
        assertEquals("BISRVR_INSTALLTYPE_READY should not set to 1 on this platform. It's only supported by windows.",
                new ValidateResponseFile(props).validate(null));
        props.setProperty("BISRVR_INSTALLTYPE_READY", "0");
        assertNull(new ValidateResponseFile(props).validate(null), "off Windows the install type is not required");
        // A custom install with the gateway feature chosen passes, unlike a custom install with no
        // feature at all.
        props.setProperty("BISRVR_INSTALLTYPE_CUSTOM", "1");
        props.setProperty("BISRVR_FEATURE_GATEWAY", "1");
        assertNull(new ValidateResponseFile(props).validate(null));
    }

    @Test
    void installDirectoryValidator() throws Exception {
        // A nested folder that does not exist yet passes; the empty string means no error.
        run("USER_INSTALL_DIR=" + new File(dir, "new/inst"), "CAInstallDirectoryValidator");
        assertEquals("", var("VALIDATE_INSTALL_DIR"));
        run("USER_INSTALL_DIR=no-such/inst", "CAInstallDirectoryValidator");
        assertEquals("", var("VALIDATE_INSTALL_DIR"), "a relative folder is checked from the current one");
        // The * in the folder name is what triggers the invalid-character message.
        run("USER_INSTALL_DIR=" + new File(dir, "a*b"), "CAInstallDirectoryValidator");
        assertEquals("The installation directory cannot contain any of these characters: ? * < > | \"", var("VALIDATE_INSTALL_DIR"));

        File readOnly = mkdirs("ro");
        readOnly.setWritable(false);
        // If the permission change has no effect, as for a user allowed to write anywhere,
        // /proc/sys is tried instead.
        if (Files.isWritable(readOnly.toPath())) {
            readOnly = new File("/proc/sys");
        }
        // assumeFalse skips the test rather than failing it when neither place is read-only.
        assumeFalse(Files.isWritable(readOnly.toPath()), "no read-only place");
        // The inst folder itself does not exist, so the check applies to a path under the
        // read-only parent.
        run("USER_INSTALL_DIR=" + new File(readOnly, "inst"), "CAInstallDirectoryValidator");
        assertTrue(((String) var("VALIDATE_INSTALL_DIR")).startsWith("The installation directory is read-only."));
    }

    @Test
    void invalidCharacters() {
        InstallDirectoryValidator validator = new InstallDirectoryValidator("");
        for (String c : new String[] { "?", "*", "<", ">", "|", "\"" }) {
            // Each of ? * < > | and " inside a path gives ERR_INVALID_CHARACTER. The character
            // itself is the assertion message, so a failure names it.
            assertEquals(installDirError.ERR_INVALID_CHARACTER, validator.CheckInvalidCharacters("/opt/a" + c + "b"), c);
        }
        // Spaces, a backslash and a colon are all accepted in the path.
        assertEquals(installDirError.ERR_NONE, validator.CheckInvalidCharacters("/opt/my app\\x:1"));
    }

    @Test
    void driveOfTheInstallDirectory() throws Exception {
        // C: on its own is taken as a valid drive and stored unchanged.
        run("USER_INSTALL_DIR=C:", "IsDriveValid");
        assertEquals(true, var("IS_VALID_DRIVE"));
        assertEquals("C:", var("USERINSTALLDIR_DRIVE"));
        run("USER_INSTALL_DIR=" + dir, "IsDriveValid");
        // The expected drive is the first three characters of the temporary path, for example /tm
        // for /tmp/junit123. IS_VALID_DRIVE is not checked for this path.
        assertEquals(dir.getPath().substring(0, 3), var("USERINSTALLDIR_DRIVE"));
    }

    @Test
    void makeDirectory() throws Exception {
        // MakeDirectory creates all three missing levels a/b/c in one call and reports true.
        run("MAKEDIR_NAME=" + new File(dir, "a/b/c"), "MakeDirectory");
        assertEquals(true, var("MAKEDIR_RETCODE"));
        assertTrue(new File(dir, "a/b/c").isDirectory());
        write("plain", "x");
        // With a plain file in the path the folder cannot be made, and the action reports false.
        run("MAKEDIR_NAME=" + new File(dir, "plain/sub"), "MakeDirectory");
        assertEquals(false, var("MAKEDIR_RETCODE"));
    }

    @Test
    void deletableFile() throws Exception {
        mkdirs("inst/lib");
        mkdirs("inst/uninstall");
        // With only lib and uninstall and nothing blocking them, LOCKED_DIRECTORY holds the
        // $EMPTY_STRING$ marker rather than a real empty string.
        run("USER_INSTALL_DIR=" + new File(dir, "inst"), "CADeletableFile");
        assertEquals("$EMPTY_STRING$", var("LOCKED_DIRECTORY"));

        // A file inside lib__bak makes lib count as locked. The run still returns 0 and lists
        // lib's path followed by a line separator.
        write("inst/lib__bak/taken", "x");
        assertEquals(0, run("USER_INSTALL_DIR=" + new File(dir, "inst"), "CADeletableFile"));
        assertEquals(new File(dir, "inst/lib").getPath() + System.lineSeparator(), var("LOCKED_DIRECTORY"));
        // In silent uninstall mode, with USER_INSTALL_DIR left from the run above, the locked
        // folder makes the run return 1. The lib folder stays on disk.
        assertEquals(1, run("-i", "silent", "-u", "CADeletableFile"));
        assertEquals("Unable to delete locked directory:" + new File(dir, "inst/lib") + System.lineSeparator(), var("CADELETABLEFILE_EXCEPTION"));
        assertTrue(new File(dir, "inst/lib").isDirectory());
    }

    @Test
    void upgradeUtilityKeepsTheBackupAndTheRecords() throws Exception {
        write("inst/install_backup/conf/a.xml", "a");
        write("inst/rendition.dat", "r");
        write("inst/cmplst.txt", "c");
        write("inst/lib/deep/x.jar", "x");
        write("inst/top.txt", "t");
        // CAUpgradeUtility empties the install folder except for install_backup, rendition.dat and
        // cmplst.txt. Nested content of install_backup survives, while lib with its subfolder and
        // top.txt are removed.
        run("USER_INSTALL_DIR=" + new File(dir, "inst"), "CAUpgradeUtility");
        assertEquals(Arrays.asList("cmplst.txt", "install_backup", "rendition.dat"), sorted(new File(dir, "inst").list()));
        assertTrue(new File(dir, "inst/install_backup/conf/a.xml").isFile());
    }

    /**
     * Sorts the array in place and wraps it as a fixed-size list. A null array, which list()
     * returns for a missing folder, makes Arrays.sort throw NullPointerException.
     */
    private static List<String> sorted(String[] names) {
        Arrays.sort(names);
        return Arrays.asList(names);
    }

    @Test
    void preserveFilesBacksUpAndRestoresTheListedEntries() throws Exception {
        write("app/conf/a.xml", "a");
        write("app/conf/secret.key", "s");
        write("app/conf/sub/b.xml", "b");
        write("app/logs/1.log", "1");
        write("app/logs/1.txt", "t");
        write("app/top.txt", "top");
        write("app/other.txt", "o");
        write("preserve.lst", "# kept on upgrade: other.txt\nexclude:conf/secret.key\n  top.txt\nconf\n\nlogs/*.log\n");
        // InitializeBackupDirVariable runs first and sets USER_INSTALL_BACKUP_DIR to the install
        // folder plus _bkp, so .../app becomes .../app_bkp.
        run("USER_INSTALL_DIR=" + new File(dir, "app"), "PRESERVE_LIST_FILENAME=" + new File(dir, "preserve.lst"),
                "BACKUP_OR_RESTORE_MODE=backup", "InitializeBackupDirVariable", "PreserveFiles");
        assertEquals(new File(dir, "app") + "_bkp", var("USER_INSTALL_BACKUP_DIR"));
        assertEquals(Arrays.asList("conf", "logs", "top.txt"), sorted(new File(dir, "app_bkp").list()));
        assertEquals(Arrays.asList("a.xml", "sub"), sorted(new File(dir, "app_bkp/conf").list()));
        assertEquals(Arrays.asList("1.log"), sorted(new File(dir, "app_bkp/logs").list()));

        // Changing the backup copy makes the restore visible: app/top.txt goes from "top" to
        // "saved".
        write("app_bkp/top.txt", "saved");
        // Only the mode changes; the install folder, the list file and the backup folder carry
        // over from the backup run.
        run("BACKUP_OR_RESTORE_MODE=restore", "PreserveFiles");
        assertEquals("saved", read(new File(dir, "app/top.txt")));
        // A list file that does not exist makes the run return 1.
        assertEquals(1, run("PRESERVE_LIST_FILENAME=" + new File(dir, "missing.lst"), "PreserveFiles"));
    }

    @Test
    void availablePortsSkipATakenPort() throws Exception {
        // Port 9300 is held open while the action runs. If something else already holds it, the
        // bind fails and the action runs with the port taken anyway.
        try (ServerSocket taken = new ServerSocket(9300)) {
            run("FindAvailablePort");
        } catch (java.net.BindException alreadyTaken) {
            run("FindAvailablePort");
        }
        int port = (Integer) var("AVAILABLE_PORT");
        int https = (Integer) var("AVAILABLE_HTTPSPORT");
        // The expected HTTP port is above 9300 and below 9900 in steps of 5, for example 9305. The
        // HTTPS port is 3888 plus a multiple of 5 and stays below 4800, for example 3893.
        assertTrue(port > 9300 && port < 9900 && port % 5 == 0, String.valueOf(port));
        assertTrue(https >= 3888 && https < 4800 && (https - 3888) % 5 == 0, String.valueOf(https));
    }

    @Test
    void lcmServerXmlGetsThePortAndTheUser() throws Exception {
        File bin = mkdirs("my inst/wlp/bin");
        // Copies the stub securityUtility into the install layout the action uses and makes it
        // executable. Without it the action fails, as the last assertion shows.
        Files.copy(new File("stubs/securityUtility").toPath(), new File(bin, "securityUtility").toPath());
        new File(bin, "securityUtility").setExecutable(true);
        write("my inst/wlp/usr/servers/lcm/server.xml", "<server><httpEndpoint id=\"default\" httpPort=\"9080\" httpsPort=\"9443\"/>"
                + "<basicRegistry id=\"basic\"><group name=\"admins\"/></basicRegistry></server>");
        // The install folder name contains a space. FindAvailablePort runs first so that
        // UpdateLcmsrvrxml can write AVAILABLE_PORT into httpPort.
        run("USER_INSTALL_DIR=" + new File(dir, "my inst"), "BISRVR_COGNOSUSER=lcmadmin", "BISRVR_COGNOSUSER_PASSWORD=Abcdefghijkl 12#",
                "FindAvailablePort", "UpdateLcmsrvrxml");
        String xml = read(new File(dir, "my inst/wlp/usr/servers/lcm/server.xml"));
        assertTrue(xml.contains("httpPort=\"" + var("AVAILABLE_PORT") + "\""), xml);
        // The test expects the encoded password from the stub in a new user element, and the user
        // added as a member element.
        assertTrue(xml.contains("<user name=\"lcmadmin\" password=\"{b64}QWJjZGVmZ2hpamtsIDEyIw==\"/>"), xml);
        assertTrue(xml.contains("<member name=\"lcmadmin\"/>"), xml);
        assertEquals(1, run("USER_INSTALL_DIR=" + new File(dir, "none"), "UpdateLcmsrvrxml"), "no securityUtility to encode with");
    }

    @Test
    void powershellSetsThePolicyAndStartsTheStopScript() throws Exception {
        File home = mkdirs("home");
        write("my inst/bin64/stop.sh", "#!/bin/sh\necho stopped > " + new File(dir, "stopped.txt") + "\n");
        new File(dir, "my inst/bin64/stop.sh").setExecutable(true);
        Map<String, String> env = new HashMap<String, String>();
        // The stubs folder goes ahead of the inherited PATH, so the stub commands are found first.
        // HOME points at a private folder where they write the policy file.
        env.put("PATH", new File("stubs").getAbsolutePath() + File.pathSeparator + System.getenv("PATH"));
        env.put("HOME", home.getPath());
        File policy = new File(home, ".powershell-execution-policy");

        child(env, "EXECUTION_POLICY=Bypass", "SetExecutionPolicy");
        // The action starts the command without waiting for it, so waitFor polls until the file
        // has content.
        assertEquals("Bypass", waitFor(policy));
        // Deleting the file makes the next waitFor wait for a new write instead of reading the old
        // value.
        policy.delete();
        child(env, "-u", "EXECUTION_POLICY=Undefined", "SetExecutionPolicy");
        assertEquals("Undefined", waitFor(policy));
        // ExecutePowershellCommand sets the RemoteSigned policy and runs FORCESTOPSCRIPT from the
        // install folder's bin64. The script writes stopped.txt.
        child(env, "USER_INSTALL_DIR=" + new File(dir, "my inst"), "FORCESTOPSCRIPT=stop.sh", "ExecutePowershellCommand");
        assertEquals("RemoteSigned", waitFor(policy));
        assertEquals("stopped", waitFor(new File(dir, "stopped.txt")));
        // Removing stopped.txt lets the uninstall-mode run show that it starts the script too.
        new File(dir, "stopped.txt").delete();
        child(env, "-u", "USER_INSTALL_DIR=" + new File(dir, "my inst"), "FORCESTOPSCRIPT=stop.sh", "ExecutePowershellCommand");
        assertEquals("stopped", waitFor(new File(dir, "stopped.txt")));
    }

    /** The first line of a file that a process started without waiting writes. */
    private static String waitFor(File file) throws Exception {
        // Polls up to 100 times at 50 ms, about 5 seconds, until the file exists and is not empty.
        // After that it reads whatever is there, and trim drops the newline that echo adds.
        for (int i = 0; i < 100 && !(file.isFile() && file.length() > 0); i++) {
            Thread.sleep(50);
        }
        return read(file).trim();
    }

    @Test
    void runningServices() throws Exception {
        String nl = System.lineSeparator();
        // Each service variable that is set adds its value. The list starts with a line separator,
        // and each name is followed by one.
        run("SERVICE_APACHEDS=ApacheDS", "SERVICE_INFORMIX_COGNOSCM=ContentStore", "FormatRunningServicesStrings");
        assertEquals(nl + "ApacheDS" + nl + "ContentStore" + nl, var("RUNNING_SERVICES_LIST"));
        // In uninstall mode, an empty SERVICE_APACHEDS is left out, while
        // SERVICE_INFORMIX_COGNOSCM keeps its value from the run before.
        run("-u", "SERVICE_APACHEDS=", "FormatRunningServicesStrings");
        assertEquals(nl + "ContentStore" + nl, var("RUNNING_SERVICES_LIST"));
    }

    @Test
    void sleepWaitsTheTimeout() throws Exception {
        long start = System.nanoTime();
        run("SLEEP_TIMEOUT=1", "Sleep");
        // The test requires at least one second, measured with nanoTime, to pass for
        // SLEEP_TIMEOUT=1.
        assertTrue(System.nanoTime() - start >= 1000000000L);
    }

    @Test
    void abortEndsTheRunWithMinusOne() throws Exception {
        // AbortInstall runs between Startup and Shutdown with an empty environment map. The run
        // ends before Shutdown prints its finished line.
        String out = child(Collections.<String, String>emptyMap(), "-i", "silent", "SILENT_ERROR_MSG= No repository.",
                "Startup", "AbortInstall", "Shutdown");
        // The -1 in the test name appears as exit=255, the low eight bits of -1 as a process exit
        // status.
        assertTrue(out.startsWith("exit=255"), out);
        // SILENT_ERROR_MSG begins with a space, which separates it from "Installation aborted." in
        // the output. The log file it points to sits directly in java.io.tmpdir.
        assertTrue(out.contains("Installation aborted. No repository.\nAdditional information available in this file: "
                + System.getProperty("java.io.tmpdir") + File.separator), out);
        assertFalse(out.contains("Installer finished."), out);
    }

    @Test
    void shutdownOnUninstall() throws Exception {
        // With -u, Shutdown prints the uninstaller line in place of "Installer finished.".
        String out = Fixtures.output("-u", "Startup", "Shutdown");
        assertTrue(out.contains("Uninstaller finished."), out);
    }

    @Test
    void javaHomeRule() throws Exception {
        // JAVA_HOME is passed in the environment map. The second run passes null for it and
        // expects false, with no USER_JAVA_HOME printed.
        String out = child(Collections.<String, String>singletonMap("JAVA_HOME", dir.getPath()), "IsJavaHomeSet");
        assertTrue(out.contains("IsJavaHomeSet: true") && out.contains("USER_JAVA_HOME=" + dir), out);
        out = child(Collections.<String, String>singletonMap("JAVA_HOME", null), "IsJavaHomeSet");
        assertTrue(out.contains("IsJavaHomeSet: false") && !out.contains("USER_JAVA_HOME"), out);
    }

    @Test
    void inlineHelpDocsWritesEachTopic() throws Exception {
        mkdirs("ia/inlinehelpdocs");
        // Packs two topics into panels.htmlCollection with Fixtures.zip. The é must come back
        // unchanged.
        Files.write(new File(dir, "ia/inlinehelpdocs/panels.htmlCollection").toPath(),
                Fixtures.zip("welcome.html", "<p>Welcome é</p>", "password.html", "<p>Password</p>"));
        // A run with only a variable and no action sets IA_HOME before InlineHelpDocs is created.
        run("IA_HOME=" + new File(dir, "ia"));
        InlineHelpDocs docs = new InlineHelpDocs();
        docs.load();
        // load() writes each topic out as its own file, and getPath gives that file's absolute
        // path beside the collection.
        assertEquals("<p>Welcome é</p>", read(new File(docs.getPath("welcome"))));
        assertEquals(new File(dir, "ia/inlinehelpdocs/password.html").getAbsolutePath(), docs.getPath("password"));
    }
}
