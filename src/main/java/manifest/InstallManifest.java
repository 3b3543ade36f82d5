/*
 * Holds a manifest parsed by Gson from JSON: its schema version, its installables in file order,
 * and a name the caller sets after reading. decode is the way in and refuses JSON without
 * manifest_version. The lookups, the size total and the override pass all walk the installables
 * list in order. The selection flags they read are set on the Installable objects by callers and
 * cleared by ResetInstallableInstallSelectedStatus. prettyPrintJsonObjToFile writes the model back
 * as JSON without its transient fields.
 */
package manifest;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;

import core.InstallerState;
import core.InstallerState.INSTALLABLEID;

import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A manifest of the repository: its schema version and its installables, read from and written to
 * JSON.
 */
public class InstallManifest {

    /**
     * Gson maps the JSON key manifest_version onto this field, and decode relies on it staying
     * null when the key is absent.
     */
    @SerializedName("manifest_version")
    private String manifestSchemaVersion;
    /**
     * Initialized here because Gson builds the object through its no-arg constructor, so a
     * manifest without an installables key still yields an empty list.
     */
    private List<Installable> installables = new ArrayList<Installable>();
    /** The repository path or file name the manifest was read from; not part of the JSON. */
    private transient String manifestName = "";

    /**
     * Reads a manifest from its JSON text. A manifest without manifest_version is refused.
     */
    public static InstallManifest decode(String json) {
        // Gson returns null for empty input, which the check below turns into the same refusal as
        // a missing version.
        InstallManifest manifest = new Gson().fromJson(json, InstallManifest.class);
        if (manifest == null || manifest.manifestSchemaVersion == null) {
            throw new IllegalArgumentException(InstallerState.LOCALIZED_MANIFEST_NOVERSION);
        }
        return manifest;
    }

    /**
     * Transient fields (the manifest name and the selection flags) are not written, so a decoded
     * copy has them at their defaults; PrintWriter truncates an existing file.
     */
    public static void prettyPrintJsonObjToFile(String path, InstallManifest manifest) throws FileNotFoundException {
        try (PrintWriter writer = new PrintWriter(path)) {
            new GsonBuilder().setPrettyPrinting().create().toJson(manifest, writer);
        }
    }

    public String getManifestSchemaVersion() {
        return manifestSchemaVersion;
    }

    /**
     * True when the schema version is one of the comma-separated versions.
     */
    public boolean isCompatible(String versions) {
        // Exact element match after a bare comma split: "2.0.0" matches "1.0,2.0.0" but not
        // "1.0,2.0", and a space after a comma prevents a match.
        return Arrays.asList(versions.split(",")).contains(manifestSchemaVersion);
    }

    public String getManifestName() {
        return manifestName;
    }

    public void setManifestName(String manifestName) {
        this.manifestName = manifestName;
    }

    public List<Installable> getInstallables() {
        return installables;
    }

    /**
     * Returns the first installable whose name equals exactly, case sensitive, or null when none
     * does.
     */
    public Installable getInstallable(String name) {
        for (Installable installable : installables) {
            if (installable.getName().equals(name)) {
                return installable;
            }
        }
        return null;
    }

    /**
     * The same scan ignoring case, so "casrvr_apptier" finds CASRVR_AppTier.
     */
    public Installable getInstallableByProductName(String name) {
        for (Installable installable : installables) {
            if (installable.getName().equalsIgnoreCase(name)) {
                return installable;
            }
        }
        return null;
    }

    /**
     * Commas go only between names: two installables give "A,B", and an empty list gives an empty
     * string.
     */
    public String getInstallablesAsList() {
        StringBuilder list = new StringBuilder();
        for (Installable installable : installables) {
            if (list.length() > 0) {
                list.append(",");
            }
            list.append(installable.getName());
        }
        return list.toString();
    }

    /**
     * Maps each id to its installable name constant and checks it with the exact-name lookup; the
     * test manifest, which holds only app and data tiers, answers false for GATETIER and FM.
     */
    public boolean DoesInstallableExist(INSTALLABLEID id) {
        String name = null;
        switch (id) {
            case APPTIER: name = InstallerState.INSTALLABLE_CASRV_APPTIER; break;
            case DATATIER: name = InstallerState.INSTALLABLE_CASRV_DATATIER; break;
            case GATETIER: name = InstallerState.INSTALLABLE_CASRV_GATETIER; break;
            case EASYINSTALL: name = InstallerState.INSTALLABLE_CASRV_EASY_INSTALL; break;
            case FM: name = InstallerState.INSTALLABLE_CLIENT_FM; break;
            case LCM: name = InstallerState.INSTALLABLE_CLIENT_LCM; break;
            case DCUBEMODEL: name = InstallerState.INSTALLABLE_CLIENT_DCUBEMODEL; break;
            case DQA: name = InstallerState.INSTALLABLE_CLIENT_DQA; break;
            case JUPYTER: name = InstallerState.INSTALLABLE_JUPYTER; break;
            case SDK: name = InstallerState.INSTALLABLE_SDK; break;
        }
        return getInstallable(name) != null;
    }

    public void ResetInstallableInstallSelectedStatus() {
        for (Installable installable : installables) {
            installable.setSelectedForInstallation(false);
        }
    }

    /**
     * The sizes of the parts of the selected installables, a part shared by several counted once.
     */
    public long getSelectedInstallablesSize() {
        // Parts counted so far; Part equality decides a repeat. Selecting DataTier gives 10, and
        // then adding AppTier adds only app's 100, for 110.
        Set<Part> counted = new HashSet<Part>();
        long size = 0;
        for (Installable installable : installables) {
            if (installable.isSelectedForInstallation()) {
                for (Part part : installable.getParts()) {
                    if (counted.add(part)) {
                        size += part.getSize();
                    }
                }
            }
        }
        return size;
    }

    /**
     * A null list leaves every part unchanged. Otherwise each override is offered to every part of
     * every installable in list order, and Part.applyOverride decides whether it applies, so a
     * later override sees the result of earlier ones.
     */
    public void applyOverrides(List<PartOverride> overrides) {
        if (overrides == null) {
            return;
        }
        for (Installable installable : installables) {
            for (Part part : installable.getParts()) {
                for (PartOverride override : overrides) {
                    part.applyOverride(override);
                }
            }
        }
    }
}
