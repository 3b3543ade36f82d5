/*
 * Writes a plain-text summary of an install as NAME=value lines. It first writes four header lines
 * from the arguments and the manifest name. Then come three 0/1 flags, one for whether each tier's
 * feature constant appears in the comma-separated feature list. Last is one name=version line per
 * part of the selected installables. Parts pass through a HashSet, so Part's equality decides
 * which repeats are dropped, and the one written is the first met in manifest order, then part
 * order.
 */
package manifest;

import core.InstallerState;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Writes cmplst.txt, the list of what an install put in place, as NAME=value lines; a part
 * shared by several installables is listed once.
 */
public class CmpList {

    public static void write(InstallManifest manifest, String path, String installType, String chosenFeatures,
            String installExecutable) throws IOException {
        // Split on bare commas with no trimming, so an entry with a leading space never equals a
        // feature constant; in the test, "FTR_APPTIER,FTR_GATETIER" gives C8RS=1, C8CM=0,
        // C8GATE=1.
        List<String> features = Arrays.asList(chosenFeatures.split(","));
        Set<Part> listed = new HashSet<Part>();
        // FileWriter truncates an existing file, and try-with-resources flushes and closes the
        // writer even when a getter throws midway.
        try (PrintWriter writer = new PrintWriter(new FileWriter(path))) {
            writer.println("INSTALL_TYPE=" + installType);
            writer.println("CHOSEN_FEATURE_LIST=" + chosenFeatures);
            writer.println("EXTRACTOR_EXECUTABLE=" + installExecutable);
            writer.println("MANIFEST=" + manifest.getManifestName());
            writer.println("C8RS=" + (features.contains(InstallerState.CHOSEN_FEATURE_APPTIER) ? 1 : 0));
            writer.println("C8CM=" + (features.contains(InstallerState.CHOSEN_FEATURE_DATATIER) ? 1 : 0));
            writer.println("C8GATE=" + (features.contains(InstallerState.CHOSEN_FEATURE_GATETIER) ? 1 : 0));
            for (Installable installable : manifest.getInstallables()) {
                if (installable.isSelectedForInstallation()) {
                    for (Part part : installable.getParts()) {
                        // add returns false for a part equal to one already written, so common,
                        // shared by AppTier and DataTier, appears once.
                        if (listed.add(part)) {
                            writer.println(part.getName() + "=" + part.getVersion());
                        }
                    }
                }
            }
        }
    }
}
