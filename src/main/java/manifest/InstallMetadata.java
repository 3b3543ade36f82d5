/*
 * Writes an XML file, creating its folder first. Its installMetadata root carries the manifest
 * name and schema version, with one installable element per selected installable and a part
 * element with name and version for each of its parts. Unlike the cmplst list, a part shared by
 * two selected installables appears under each of them. The DOM is built in memory and serialized
 * by a Transformer with indentation turned on.
 */
package manifest;

import core.InstallerState;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Writes the install metadata: the manifest, and the selected installables with their parts.
 */
public class InstallMetadata {

    public static void write(InstallManifest manifest, String directory, String fileName) throws IOException {
        File dir = new File(directory);
        // mkdirs also creates missing parents; a path that exists as a plain file fails both tests
        // and is reported as an IOException.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException(InstallerState.LOCALIZED_PART_CREATEFAIL + dir);
        }
        // The output file is opened before the document is built, so it is created or truncated
        // even when building or transforming fails later.
        try (OutputStream out = new FileOutputStream(new File(dir, fileName))) {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            Element root = doc.createElement("installMetadata");
            root.setAttribute("manifest", manifest.getManifestName());
            // The version is non-null for any manifest that came through decode, which refuses one
            // without it.
            root.setAttribute("manifestVersion", manifest.getManifestSchemaVersion());
            doc.appendChild(root);
            for (Installable installable : manifest.getInstallables()) {
                if (installable.isSelectedForInstallation()) {
                    Element installableElement = doc.createElement("installable");
                    installableElement.setAttribute("name", installable.getName());
                    root.appendChild(installableElement);
                    for (Part part : installable.getParts()) {
                        Element partElement = doc.createElement("part");
                        partElement.setAttribute("name", part.getName());
                        partElement.setAttribute("version", part.getVersion());
                        installableElement.appendChild(partElement);
                    }
                }
            }
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            transformer.transform(new DOMSource(doc), new StreamResult(out));
        } catch (ParserConfigurationException | TransformerException e) {
            throw new IOException(e.getMessage());
        }
    }
}
