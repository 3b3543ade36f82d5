/*
 * Builds the product selection and password panels through Installer.setUp and calls okToContinue
 * on paths that show no dialog, then checks the variables and the manifest choice that are left
 * behind. Every test starts from Fixtures.reset() and a fresh repository made by Fixtures.repo in
 * the temporary folder. The selection tests run CARepositoryState first so that the panels have a
 * repository state to choose from.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static testsupport.Fixtures.run;
import static testsupport.Fixtures.var;

import core.InstallerState;

import installer.Installer;

import java.io.File;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import testsupport.Fixtures;

/** The panels as the runner builds them, on the paths of okToContinue that show no dialog. */
class PanelsTest {

    @TempDir
    File dir;
    File repo;

    @BeforeEach
    void repositoryState() throws Exception {
        Fixtures.reset();
        repo = Fixtures.repo(new File(dir, "repo"));
    }

    /**
     * Reads the manifest name that the shared repository state currently has selected.
     */
    private String selected() {
        return CARepositoryState.GetRepositoryState().GetInstallSelectedManifestName();
    }

    @Test
    void welcomePanelChoosesTheServerWhenBothAreThere() throws Exception {
        run("REPO=" + repo, "CARepositoryState");
        // With both server and client manifests present, the welcome panel sets the server flag,
        // clears the tools flag and selects the server manifest.
        assertTrue(Installer.setUp(new WelcomeProductSelectionPanel()).okToContinue());
        assertEquals("1", var("BISRVR_CA_INSTALL"));
        assertEquals("0", var("BISRVR_CA_TOOLS_INSTALL"));
        assertEquals(Fixtures.SERVER_MANIFEST, selected());
        assertTrue(((String) var("MANIFEST_INSTALLABLES")).contains("CACLIENT_fm"));
    }

    @Test
    void welcomePanelOffersOnlyTheClientToolsWithTheClientManifestAlone() throws Exception {
        // Removing the server manifest and the 10.0 casrv manifest leaves the client manifest on
        // its own, so the panel sets the tools flag instead.
        new File(repo, Fixtures.SERVER_MANIFEST).delete();
        new File(repo, "manifest/casrv/10.0/casrv-linuxi386-manifest.json").delete();
        run("REPO=" + repo, "CARepositoryState");
        assertTrue(Installer.setUp(new WelcomeProductSelectionPanel()).okToContinue());
        assertEquals("0", var("BISRVR_CA_INSTALL"));
        assertEquals("1", var("BISRVR_CA_TOOLS_INSTALL"));
        assertEquals(Fixtures.CLIENT_MANIFEST, InstallerState.manifest.getManifestName());
    }

    @Test
    void clientPanelChoosesTheFirstClientProductAndItsManifest() throws Exception {
        run("REPO=" + repo, "CARepositoryState");
        // The first client product, CA_FM, is set to 1 and the other five to 0.
        assertTrue(Installer.setUp(new ClientProductSelectionPanel()).okToContinue());
        assertEquals("1", var("CA_FM"));
        for (String other : new String[] { "CA_LCM", "CA_DCUBEMODEL", "CA_DQA", "CA_JUPYTER", "CA_SDK" }) {
            assertEquals("0", var(other), other);
        }
        assertEquals(Fixtures.CLIENT_MANIFEST, selected());
    }

    @Test
    void passwordPanelsStoreGoodCredentials() throws Exception {
        // The user name has spaces around it, and okToContinue stores it trimmed. panelIsDisplayed
        // is called before okToContinue, as when the panel is shown.
        run("BISRVR_COGNOSUSER= admin_1 ", "BISRVR_COGNOSUSER_PASSWORD=Abcdefghijkl12!",
                "BISRVR_COGNOSUSER_CONFIRM_PASSWORD=Abcdefghijkl12!");
        PasswordPanel panel = (PasswordPanel) Installer.setUp(new PasswordPanel());
        panel.panelIsDisplayed();
        assertTrue(panel.okToContinue());
        assertEquals("admin_1", var("BISRVR_COGNOSUSER"));

        // This run overwrites the values from the first panel, and the lcm panel keeps the
        // password and its confirmation as given.
        run("BISRVR_COGNOSUSER=lcm.admin", "BISRVR_COGNOSUSER_PASSWORD=Abcdefghijkl12%",
                "BISRVR_COGNOSUSER_CONFIRM_PASSWORD=Abcdefghijkl12%");
        PasswordPanelLcm lcm = (PasswordPanelLcm) Installer.setUp(new PasswordPanelLcm());
        lcm.panelIsDisplayed();
        assertTrue(lcm.okToContinue());
        assertEquals("lcm.admin", var("BISRVR_COGNOSUSER"));
        assertEquals("Abcdefghijkl12%", var("BISRVR_COGNOSUSER_PASSWORD"));
        assertEquals("Abcdefghijkl12%", var("BISRVR_COGNOSUSER_CONFIRM_PASSWORD"));
    }
}
