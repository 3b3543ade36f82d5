package manifest;

import java.util.ArrayList;
import java.util.List;

/**
 * An installable of a manifest: its parts, where they go, and the installables it brings along.
 */
public class Installable {

    private String name;
    private String installpath = "";
    private String[] installablesRef;
    private List<Part> parts = new ArrayList<Part>();
    /** Set while the install runs; not part of the JSON. */
    private transient boolean selectedForInstallation = false;

    public String getName() {
        return name;
    }

    public String getInstallpath() {
        return installpath;
    }

    public List<Part> getParts() {
        return parts;
    }

    public Part getPart(String partName) {
        for (Part part : parts) {
            if (part.getName().equals(partName)) {
                return part;
            }
        }
        return null;
    }

    public String[] getinstallablesRef() {
        return installablesRef;
    }

    public boolean isSelectedForInstallation() {
        return selectedForInstallation;
    }

    public void setSelectedForInstallation(boolean selected) {
        selectedForInstallation = selected;
    }
}
