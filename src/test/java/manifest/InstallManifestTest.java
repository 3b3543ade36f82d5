/*
 * Tests of the manifest model and of the two writers built on it, using a small JSON manifest in
 * which AppTier and DataTier share an identical common part. Each test starts from Fixtures.reset,
 * which clears static InstallerState, and from a freshly decoded manifest. This keeps the
 * selection flags and overrides set by one test from reaching the next. The last test drives
 * Part's archive unpackers directly with in-memory zip and tar.gz data from Fixtures.
 */
package manifest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import core.InstallerState;
import core.InstallerState.INSTALLABLEID;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;

import testsupport.Fixtures;

class InstallManifestTest {

    /**
     * DataTier carries the only installpath and installablesRef; the common part is repeated
     * verbatim in both installables so the writers' deduplication can be checked.
     */
    private static final String JSON = "{\"manifest_version\": \"2.0.0\", \"installables\": ["
            + "{\"name\": \"CASRVR_AppTier\", \"parts\": ["
            + "{\"name\": \"app\", \"version\": \"1.0\", \"repositoryPath\": \"parts/app-1.0.zip\", \"size\": 100, \"checksum\": \"ab\"},"
            + "{\"name\": \"common\", \"version\": \"1.0\", \"repositoryPath\": \"parts/common-1.0.zip\", \"size\": 10, \"classifier\": \"linux\"}]},"
            + "{\"name\": \"CASRVR_DataTier\", \"installpath\": \"data\", \"installablesRef\": [\"CASRVR_AppTier\"], \"parts\": ["
            + "{\"name\": \"common\", \"version\": \"1.0\", \"repositoryPath\": \"parts/common-1.0.zip\", \"size\": 10, \"classifier\": \"linux\"}]}]}";

    private InstallManifest manifest;

    @BeforeEach
    void decode() {
        Fixtures.reset();
        // Decoded again for every test because selection flags and overrides change the manifest
        // in place.
        manifest = InstallManifest.decode(JSON);
    }

    @Test
    void decodeReadsInstallablesAndKeepsPartDefaults() {
        Installable app = manifest.getInstallable("CASRVR_AppTier");
        assertEquals("2.0.0", manifest.getManifestSchemaVersion());
        // AppTier has no installpath or installablesRef in the JSON, so the field initializer's
        // empty string and a null array come through; the next lines pin Part's defaults the same
        // way.
        assertEquals("", app.getInstallpath());
        assertNull(app.getinstallablesRef());
        assertEquals("./", app.getPart("app").getInstallpath());
        assertTrue(app.getPart("app").isUnpack());
        assertNull(app.getPart("data"));
        assertEquals("CASRVR_AppTier", manifest.getInstallable("CASRVR_DataTier").getinstallablesRef()[0]);
        // The exact lookup misses the lower-case name, while the product-name lookup returns the
        // very same object.
        assertNull(manifest.getInstallable("casrvr_apptier"));
        assertSame(app, manifest.getInstallableByProductName("casrvr_apptier"));
        assertEquals("CASRVR_AppTier,CASRVR_DataTier", manifest.getInstallablesAsList());
    }

    @Test
    void decodeRefusesAManifestWithoutVersion() {
        Exception e = assertThrows(IllegalArgumentException.class, () -> InstallManifest.decode("{\"installables\": []}"));
        assertEquals(InstallerState.LOCALIZED_MANIFEST_NOVERSION, e.getMessage());
    }

    @Test
    void isCompatibleTakesWholeVersionsOnly() {
        // Only whole list elements count: 2.0 is not taken as a prefix of 2.0.0.
        assertTrue(manifest.isCompatible("1.0,2.0.0"));
        assertFalse(manifest.isCompatible("1.0,2.0"));
        assertEquals("", InstallerState.compatibleWithManifest(manifest));
    }

    @Test
    void selectedSizeCountsASharedPartOnce() {
        // Nothing selected gives 0. DataTier alone gives its common part's 10. Adding AppTier adds
        // app's 100 but not the second common, for 110, and the reset brings it back to 0.
        assertEquals(0, manifest.getSelectedInstallablesSize());
        manifest.getInstallable("CASRVR_DataTier").setSelectedForInstallation(true);
        assertEquals(10, manifest.getSelectedInstallablesSize());
        manifest.getInstallable("CASRVR_AppTier").setSelectedForInstallation(true);
        assertEquals(110, manifest.getSelectedInstallablesSize());
        manifest.ResetInstallableInstallSelectedStatus();
        assertEquals(0, manifest.getSelectedInstallablesSize());
    }

    @Test
    void overridesChangeOnlyTheMatchingParts() {
        // After the reset partOverrides is null, so this call returns early and app stays at 1.0.
        manifest.applyOverrides(InstallerState.partOverrides);
        assertEquals("1.0", manifest.getInstallable("CASRVR_AppTier").getPart("app").getVersion());

        // Per the assertions below, the entry naming common with its linux classifier sets version
        // 2.0, rewrites the repository path to match, sets install path lib and clears size and
        // checksum. The entry for app with a different classifier leaves app as it was, and no
        // part here is named data.
        InstallerState.setPartOverrides("common:linux:2.0::lib,app:other:9.9,data::,data");
        manifest.applyOverrides(InstallerState.partOverrides);
        Part common = manifest.getInstallable("CASRVR_DataTier").getPart("common");
        assertEquals("2.0", common.getVersion());
        assertEquals("parts/common-2.0.zip", common.getRepositoryPath());
        assertEquals("lib", common.getInstallpath());
        assertEquals(0, common.getSize());
        assertNull(common.getChecksum());
        Part app = manifest.getInstallable("CASRVR_AppTier").getPart("app");
        assertEquals("1.0", app.getVersion());
        assertEquals("ab", app.getChecksum());
    }

    @Test
    void doesInstallableExistNamesTheInstallableOfEachId() {
        // The manifest holds only the app and data tiers, so the gate and fm ids answer false.
        assertTrue(manifest.DoesInstallableExist(INSTALLABLEID.APPTIER));
        assertTrue(manifest.DoesInstallableExist(INSTALLABLEID.DATATIER));
        assertFalse(manifest.DoesInstallableExist(INSTALLABLEID.GATETIER));
        assertFalse(manifest.DoesInstallableExist(INSTALLABLEID.FM));
    }

    @Test
    void cmpListAndMetadataHoldTheSelectedParts(@TempDir File dir) throws Exception {
        manifest.setManifestName("manifest/casrv/1/casrv-linuxi386.json");
        manifest.getInstallable("CASRVR_DataTier").setSelectedForInstallation(true);
        manifest.getInstallable("CASRVR_AppTier").setSelectedForInstallation(true);

        File cmplst = new File(dir, "cmplst.txt");
        // With the feature list FTR_APPTIER,FTR_GATETIER the three flags come out 1, 0, 1, and the
        // shared common part is listed once, after app, in manifest order.
        CmpList.write(manifest, cmplst.getPath(), "Custom", "FTR_APPTIER,FTR_GATETIER", "setup.bin");
        assertEquals(Arrays.asList("INSTALL_TYPE=Custom", "CHOSEN_FEATURE_LIST=FTR_APPTIER,FTR_GATETIER",
                "EXTRACTOR_EXECUTABLE=setup.bin", "MANIFEST=manifest/casrv/1/casrv-linuxi386.json",
                "C8RS=1", "C8CM=0", "C8GATE=1", "app=1.0", "common=1.0"), Files.readAllLines(cmplst.toPath()));

        InstallMetadata.write(manifest, new File(dir, "metadata/xml").getPath(), "metadata_install.xml");
        Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new File(dir, "metadata/xml/metadata_install.xml")).getDocumentElement();
        assertEquals("installMetadata", root.getTagName());
        assertEquals("manifest/casrv/1/casrv-linuxi386.json", root.getAttribute("manifest"));
        assertEquals("2.0.0", root.getAttribute("manifestVersion"));
        // Both selected installables get an element; item(1) is the second part in document order,
        // AppTier's common, because AppTier comes first in the manifest.
        assertEquals(2, root.getElementsByTagName("installable").getLength());
        Element part = (Element) root.getElementsByTagName("part").item(1);
        assertEquals("common", part.getAttribute("name"));
        assertEquals("1.0", part.getAttribute("version"));
    }

    @Test
    void aPrettyPrintedManifestReadsBack(@TempDir File dir) throws Exception {
        // Selected before writing, to show that the transient flag does not survive the JSON round
        // trip.
        manifest.getInstallable("CASRVR_AppTier").setSelectedForInstallation(true);
        File copy = new File(dir, "copy.json");
        InstallManifest.prettyPrintJsonObjToFile(copy.getPath(), manifest);
        InstallManifest read = InstallManifest.decode(Fixtures.read(copy));
        assertEquals(manifest.getInstallablesAsList(), read.getInstallablesAsList());
        // List equality relies on Part.equals, so this passes only if every serialized part field
        // reads back equal.
        assertEquals(manifest.getInstallable("CASRVR_AppTier").getParts(), read.getInstallable("CASRVR_AppTier").getParts());
        assertFalse(read.getInstallable("CASRVR_AppTier").isSelectedForInstallation());
    }

    @Test
    void archiveEntriesOutsideTheTargetAreRefused(@TempDir File dir) throws Exception {
        String target = new File(dir, "target").getPath();
        // Entries whose names climb out with ../ make both unpackers throw IOException, and the
        // next check shows nothing was written beside the target folder.
        assertThrows(IOException.class, () -> Part.unpackZIP(new ByteArrayInputStream(Fixtures.zip("../evil.txt", "x")), target));
        assertThrows(IOException.class, () -> Part.unpackTGZ(new ByteArrayInputStream(Fixtures.tgz("../evil.txt", "x")), target));
        assertFalse(new File(dir, "evil.txt").exists());
        // A normal entry is unpacked under the target, while the vers/ entry is left out.
        Part.unpackTGZ(new ByteArrayInputStream(Fixtures.tgz("a/ok.txt", "ok", "vers/v.txt", "v")), target);
        assertEquals("ok", Fixtures.read(new File(target, "a/ok.txt")));
        assertFalse(new File(target, "vers").exists());
    }
}
