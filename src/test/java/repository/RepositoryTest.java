/*
 * Integration tests that build the Fixtures repository in a temporary folder and open it through
 * InstallerState.openRepo in several forms. These are a folder, a zip file, an HTTP listing, a
 * Nexus 3 server and a group of two, plus a login taken from a .netrc file. The shared helper
 * asserts that openRepo reports no message and that the static InstallerState.repository has the
 * expected class. It then checks that a part can be fetched and unpacked from that repository.
 * user.home is pointed at a temporary folder before each test and restored after it, and any
 * started HttpServer is stopped in teardown.
 */
package repository;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.zerog.ia.api.pub.InstallerProxy;

import core.InstallerState;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import manifest.InstallManifest;
import nexus.Nexus3Server;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import testsupport.Fixtures;
import testsupport.ListingServer;

/** Each repository type opened through InstallerState.openRepo, and a part installed from it. */
class RepositoryTest {

    @TempDir
    File dir;
    /**
     * Rebuilt for every test, so a test may add, move or hide files in it freely.
     */
    File repo;
    HttpServer server;
    /**
     * Captured when JUnit creates the test instance, before setup changes the property, and
     * written back in stop.
     */
    String home = System.getProperty("user.home");

    @BeforeEach
    void repository() throws Exception {
        Fixtures.reset();
        repo = Fixtures.repo(new File(dir, "repo"));
        File home = new File(dir, "home");
        home.mkdirs();
        // Points user.home at an empty folder, so a .netrc is found only where a test writes one
        // under dir/home.
        System.setProperty("user.home", home.getPath());
    }

    @AfterEach
    void stop() {
        System.setProperty("user.home", home);
        if (server != null) {
            // A zero delay releases the port at once, so the next test can start its own server.
            server.stop(0);
        }
    }

    /** Opens the repository and installs the part "app" of its server manifest. */
    private void opensAndInstalls(String spec, Class<?> type) throws Exception {
        assertEquals("", InstallerState.openRepo(new InstallerProxy(), spec));
        AbstractExternalRepository repository = InstallerState.repository;
        assertEquals(type, repository.getClass());
        // findManifest resolves the short name to its full repository path, whose text is read and
        // decoded; the app part is then installed into a folder named after the repository class.
        InstallManifest manifest = InstallManifest.decode(repository.getRepositoryFileAsString(repository.findManifest("11.0/casrv-linuxi386-manifest.json")));
        File target = new File(dir, "inst-" + type.getSimpleName());
        manifest.getInstallable("CASRVR_AppTier").getPart("app").install(repository, target.getPath(), "");
        // The script from the app zip must land at its relative path under the target.
        assertEquals("echo app", Fixtures.read(new File(target, "bin/app.sh")));
    }

    @Test
    void folder() throws Exception {
        opensAndInstalls(repo.getPath(), ExternalRepositoryFile.class);
    }

    @Test
    void zipFile() throws Exception {
        opensAndInstalls(Fixtures.zipDir(repo, new File(dir, "repo.zip")).getPath(), ExternalRepositoryZipFile.class);
    }

    @Test
    void httpListing() throws Exception {
        server = ListingServer.start(dir, null);
        opensAndInstalls(ListingServer.url(server, "repo/"), ExternalRepositoryHTTP.class);
    }

    @Test
    void nexus3() throws Exception {
        server = Nexus3Server.start(repo, "analytics", 0, Collections.<String>emptyList());
        opensAndInstalls("http://127.0.0.1:" + server.getAddress().getPort() + "/repository/analytics/", ExternalRepositoryNexus3.class);
    }

    @Test
    void unauthorizedWithoutCredentialsAndOpenWithNetrc() throws Exception {
        // This listing server requires a login, so opening without one must fail, and the message
        // must begin with the HTTP 401 text.
        server = ListingServer.start(dir, "bob:s3+c%ret");
        String url = ListingServer.url(server, "repo/");
        String message = InstallerState.openRepo(new InstallerProxy(), url);
        assertTrue(message.startsWith("Failed to open repository: Server returned HTTP response code: 401"), message);

        // Writing the matching machine, login and password into the temporary home's .netrc lets
        // the same URL open.
        Files.write(new File(dir, "home/.netrc").toPath(), Fixtures.bytes("machine 127.0.0.1\n  login bob\n  password s3+c%ret\n"));
        opensAndInstalls(url, ExternalRepositoryHTTP.class);
    }

    @Test
    void manifestHintsFindAManifestTheBrowsePagesLeaveOut() throws Exception {
        // Copies the server manifest into a 12.0 folder that the Nexus3Server below leaves out of
        // its browse pages, and writes a .sha1 file and a maven-metadata.xml listing versions 11.0
        // and 12.0 beside it.
        File hidden = new File(repo, "manifest/casrv/12.0/casrv-12.0-linuxi386.json");
        hidden.getParentFile().mkdirs();
        Files.copy(new File(repo, Fixtures.SERVER_MANIFEST).toPath(), hidden.toPath());
        Files.write(new File(hidden.getPath() + ".sha1").toPath(), Fixtures.bytes("0123456789abcdef"));
        Files.write(new File(repo, "manifest/casrv/maven-metadata.xml").toPath(),
                Fixtures.bytes("<metadata><versioning><versions><version>11.0</version><version>12.0</version></versions></versioning></metadata>"));
        server = Nexus3Server.start(repo, "analytics", 0, Arrays.asList("manifest/casrv/12.0/"));
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/repository/analytics/";

        assertEquals("", InstallerState.openRepo(new InstallerProxy(), url));
        // Without hints, the hidden 12.0 manifest is not among the latest ones.
        assertFalse(InstallerState.repository.GetLatestManifests().contains("manifest/casrv/12.0/casrv-12.0-linuxi386.json"));

        // With a hint for casrv on linuxi386, the reopened repository finds it, and the client
        // manifest is still listed.
        InstallerState.setManifestHints("casrv:linuxi386");
        assertEquals("", InstallerState.openRepo(new InstallerProxy(), url));
        assertTrue(InstallerState.repository.GetLatestManifests().contains("manifest/casrv/12.0/casrv-12.0-linuxi386.json"));
        assertTrue(InstallerState.repository.GetLatestManifests().contains(Fixtures.CLIENT_MANIFEST));
    }

    @Test
    void groupWithTheManifestsInOneMemberAndThePartsInTheOther() throws Exception {
        File parts = new File(dir, "parts");
        // Moves the parts into dir/parts/parts, so the HTTP member rooted at parts/ serves them
        // under the same relative paths; the Windows manifest goes with them, and the folder
        // member keeps the rest.
        new File(repo, "parts").renameTo(new File(parts, "parts"));
        new File(parts, "manifest/casrv/11.0").mkdirs();
        new File(repo, "manifest/casrv/11.0/casrv-win-manifest.json").renameTo(new File(parts, "manifest/casrv/11.0/casrv-win-manifest.json"));
        server = ListingServer.start(dir, null);

        // A comma-separated spec opens a group: the manifest comes from the folder member and the
        // part from the HTTP member.
        opensAndInstalls(repo + "," + ListingServer.url(server, "parts/"), ExternalRepositoryGroup.class);
        assertEquals("manifest/casrv/11.0/casrv-win-manifest.json", InstallerState.repository.findManifest("casrv-win-manifest.json"));
        // Reverse order puts casrv before caclient because s sorts after c at the third letter of
        // the type folder; the Windows manifest is not among the latest.
        assertEquals(Arrays.asList(Fixtures.SERVER_MANIFEST, Fixtures.CLIENT_MANIFEST),
                InstallerState.repository.GetLatestManifests().stream().sorted(Collections.reverseOrder()).collect(java.util.stream.Collectors.toList()));
    }

    @Test
    void latestManifestsAreThisPlatformsNewestOfEachType() throws Exception {
        // Two older linuxi386 server versions are added; the assertions pin getManifestPaths at
        // four entries and leave only the client and the 11.0 server manifest as latest.
        Fixtures.manifest(repo, "manifest/casrv/8.0/casrv-linuxi386-manifest.json", "2.0.0");
        Fixtures.manifest(repo, "manifest/casrv/9.0/casrv-linuxi386-manifest.json", "2.0.0");
        AbstractExternalRepository repository = AbstractExternalRepository.factory(repo.getPath());
        assertEquals(5 - 1, repository.getManifestPaths().size());
        assertEquals(Arrays.asList(Fixtures.CLIENT_MANIFEST, Fixtures.SERVER_MANIFEST),
                repository.GetLatestManifests().stream().sorted().collect(java.util.stream.Collectors.toList()));
    }

    @Test
    void theCacheKeepsWhatIsReadAndRefusesPathsOutsideIt() throws Exception {
        // With a cache folder set, reading a file leaves a copy at the same relative path under
        // it, while a path climbing out with ../ is refused.
        InstallerState.setRepositoryCacheDir(new File(dir, "cache").getPath());
        AbstractExternalRepository repository = AbstractExternalRepository.factory(repo.getPath());
        repository.getRepositoryFileAsString(Fixtures.SERVER_MANIFEST);
        assertTrue(new File(dir, "cache/" + Fixtures.SERVER_MANIFEST).isFile());
        assertThrows(ExternalRepositoryException.class, () -> repository.getRepositoryFileAsStream("../repo/" + Fixtures.SERVER_MANIFEST));
    }
}
