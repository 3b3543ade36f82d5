/*
 * Test support that builds repositories on disk and runs the installer, either in this JVM or in a
 * new one. repo writes part archives with their SHA-1 and size, plus four manifest JSON files
 * whose installables are assembled from ordered maps. zip, tgz and zipDir produce archive bytes
 * and zip repositories. reset clears the static state held by StubProxy, InstallerState and
 * CARepositoryState, and tests call it first because those values persist across tests in one JVM.
 * run and output call Installer.run in process, while child starts a separate JVM.
 */
package testsupport;

import com.google.gson.GsonBuilder;
import com.zerog.ia.api.pub.StubProxy;

import core.InstallerState;

import installer.Installer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream;

import unnamed.CARepositoryState;

/** Repositories to install from, and the runner as the installer calls it. */
public final class Fixtures {

    /**
     * Paths relative to the repository root, shared with the tests that look these manifests up.
     */
    public static final String SERVER_MANIFEST = "manifest/casrv/11.0/casrv-linuxi386-manifest.json";
    public static final String CLIENT_MANIFEST = "manifest/caclient/11.0/caclient-linuxi386-manifest.json";

    /** A fresh run: no variables, services or installer state left from another. */
    public static void reset() {
        // Static maps and fields last as long as the JVM, so without this step a value set by one
        // test would be seen by the next.
        StubProxy.VARIABLES.clear();
        StubProxy.SERVICES.clear();
        InstallerState.reset();
        InstallerState.noChecksum = false;
        InstallerState.partOverrides = null;
        InstallerState.manifestHints = null;
        InstallerState.cacheDir = null;
        InstallerState.IsBundlerInstall = false;
        CARepositoryState.SetRepositoryState(null);
    }

    /**
     * Returns Installer.run's result, and anything the run prints goes to the real standard
     * output.
     */
    public static int run(String... args) throws Exception {
        return Installer.run(args);
    }

    /** Runs and returns what the run wrote to standard output. */
    public static String output(String... args) throws Exception {
        // System.out is swapped for a UTF-8 capture stream and restored in finally, so a throwing
        // run does not leave the capture installed; in that case the exception propagates and
        // nothing is returned.
        PrintStream out = System.out;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        System.setOut(new PrintStream(bytes, true, "UTF-8"));
        try {
            Installer.run(args);
        } finally {
            System.setOut(out);
        }
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }

    public static Object var(String name) {
        return StubProxy.VARIABLES.get(name);
    }

    /** Runs the runner in a JVM of its own with these environment changes (null removes). */
    public static String child(Map<String, String> env, String... args) throws Exception {
        // The same java binary and class path as this JVM, with installer.Installer as the main
        // class, followed by the caller's arguments.
        List<String> command = new ArrayList<String>(Arrays.asList(
                System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"), "installer.Installer"));
        command.addAll(Arrays.asList(args));
        // Standard error is merged into standard output, so one read collects both.
        ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
        for (Map.Entry<String, String> e : env.entrySet()) {
            // A null value removes the variable from the inherited environment; any other value
            // sets or replaces it.
            if (e.getValue() == null) {
                builder.environment().remove(e.getKey());
            } else {
                builder.environment().put(e.getKey(), e.getValue());
            }
        }
        Process process = builder.start();
        // The output is read to its end before waitFor, so a child that writes more than the pipe
        // buffer cannot stall with nobody reading. The result is "exit=" with the code and a
        // newline, then the text.
        String output = read(process.getInputStream());
        return "exit=" + process.waitFor() + "\n" + output;
    }

    public static String read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // Copies in 8 KB chunks until read returns -1; the stream is not closed here.
        for (int n; (n = in.read(buffer)) != -1;) {
            bytes.write(buffer, 0, n);
        }
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }

    public static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /**
     * The repository of the tests: a server manifest (AppTier references DataTier, which
     * references Gate, which references ApachedsServer), an older one, a Windows one, and a client
     * manifest.
     */
    public static File repo(File dir) throws Exception {
        // Each part call writes the archive file and returns its manifest entry; the app zip also
        // holds a vers/ entry.
        Map<String, Object> app = part(dir, "app", "parts/app/1.0/app-1.0.zip", zip("bin/app.sh", "echo app", "vers/skip.txt", "x"));
        Map<String, Object> common = part(dir, "common", "parts/common/1.0/common-1.0.zip", zip("common/lib.txt", "lib"));
        Map<String, Object> license = part(dir, "license", "parts/license/1.0/license-1.0.zip", zip("license/LA_en.txt", "license"));
        Map<String, Object> data = part(dir, "data", "parts/data/1.0/data-1.0.tar.gz", tgz("data/db.txt", "db"));
        // Extra pairs add keys or replace default ones, here turning off unpacking and setting an
        // install path for the gate war.
        Map<String, Object> gate = part(dir, "gate", "parts/gate/1.0/gate.war", bytes("war"), "unpack", false, "installpath", "webapps");
        Map<String, Object> ds = part(dir, "ds", "parts/ds/1.0/ds-1.0.zip", zip("ds/ds.txt", "ds"));
        Map<String, Object> easy = part(dir, "easy", "parts/easy/1.0/easy-1.0.zip", zip("easy/easy.txt", "easy"));
        Map<String, Object> fm = part(dir, "fm", "parts/fm/1.0/fm-1.0.zip", zip("fm/fm.exe", "fm"));
        Map<String, Object> release = part(dir, "ca-release", "parts/rel/1.0/ca-release-1.0.zip", zip("license/bimodel/LA_fm.txt", "fm license"));
        // The server manifest's reference chain runs AppTier to DataTier to Gate to
        // ApachedsServer; common is shared by AppTier and DataTier, and EasyInstall stands alone.
        manifest(dir, SERVER_MANIFEST, "2.0.0",
                installable("CASRVR_AppTier", null, "CASRVR_DataTier", app, common, license),
                installable("CASRVR_DataTier", null, "CASRVR_Gate", data, common),
                installable("CASRVR_Gate", "gateway", "ApachedsServer", gate),
                installable("ApachedsServer", null, null, ds),
                installable("CASRVR_EasyInstall", null, null, easy));
        // An older linuxi386 server manifest and a Windows one, each holding only the gate
        // installable, give the latest-manifest selection versions and platforms to choose
        // between.
        manifest(dir, "manifest/casrv/10.0/casrv-linuxi386-manifest.json", "2.0.0", installable("CASRVR_Gate", "gateway", null, gate));
        manifest(dir, "manifest/casrv/11.0/casrv-win-manifest.json", "2.0.0", installable("CASRVR_Gate", "gateway", null, gate));
        manifest(dir, CLIENT_MANIFEST, "2.0.0", installable("CACLIENT_fm", "client", null, fm, release));
        return dir;
    }

    /**
     * Writes data at path under repo, creating folders. It builds the part entry with version 1.0,
     * the byte count as size and the lower-case hex SHA-1 as checksum.
     */
    public static Map<String, Object> part(File repo, String name, String path, byte[] data, Object... extra) throws Exception {
        File file = new File(repo, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), data);
        StringBuilder sha1 = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-1").digest(data)) {
            // %02x gives two lower-case hex digits per byte, negative bytes included, with leading
            // zeros kept, so a 20-byte digest becomes 40 characters.
            sha1.append(String.format("%02x", b));
        }
        Map<String, Object> part = map("name", name, "version", "1.0", "repositoryPath", path, "size", data.length, "checksum", sha1.toString());
        // Applied after the defaults, so an extra key overrides them.
        part.putAll(map(extra));
        return part;
    }

    @SafeVarargs
    public static Map<String, Object> installable(String name, String installpath, String reference, Map<String, Object>... parts) {
        // installpath and installablesRef are left out for a null argument, so the manifest JSON
        // has no such key and the reader keeps its own default.
        Map<String, Object> installable = map("name", name, "parts", parts);
        if (installpath != null) {
            installable.put("installpath", installpath);
        }
        if (reference != null) {
            // A one-element array, since each installable here references at most one other.
            installable.put("installablesRef", new String[] { reference });
        }
        return installable;
    }

    @SafeVarargs
    public static void manifest(File repo, String path, String version, Map<String, Object>... installables) throws IOException {
        File file = new File(repo, path);
        file.getParentFile().mkdirs();
        // Gson serializes the maps in insertion order, producing the manifest_version and
        // installables keys that decode expects.
        Files.write(file.toPath(), bytes(new GsonBuilder().create().toJson(map("manifest_version", version, "installables", installables))));
    }

    public static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        // Keys sit at even indexes and values at the odd index after each. An odd-length array
        // throws ArrayIndexOutOfBoundsException, and a non-String key throws ClassCastException.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    public static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    public static byte[] zip(String... namesAndTexts) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Closing the zip stream writes its central directory, so the bytes are taken only after
        // the try block.
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (int i = 0; i < namesAndTexts.length; i += 2) {
                zip.putNextEntry(new ZipEntry(namesAndTexts[i]));
                zip.write(bytes(namesAndTexts[i + 1]));
            }
        }
        return bytes.toByteArray();
    }

    public static byte[] tgz(String... namesAndTexts) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Closing the tar stream also finishes the gzip stream wrapped inside it.
        try (TarArchiveOutputStream tar = new TarArchiveOutputStream(new GzipCompressorOutputStream(bytes))) {
            for (int i = 0; i < namesAndTexts.length; i += 2) {
                // The true argument keeps a leading slash in the name rather than stripping it.
                TarArchiveEntry entry = new TarArchiveEntry(namesAndTexts[i], true);
                // The size goes into the entry header, so it must be set before putArchiveEntry
                // and must equal the bytes written.
                entry.setSize(bytes(namesAndTexts[i + 1]).length);
                tar.putArchiveEntry(entry);
                tar.write(bytes(namesAndTexts[i + 1]));
                tar.closeArchiveEntry();
            }
        }
        return bytes.toByteArray();
    }

    /** Zips a folder's files under their paths in it, as a zip repository holds them. */
    public static File zipDir(File dir, File zipFile) throws IOException {
        Path root = dir.toPath();
        // Files.walk's stream is closed together with the zip, releasing its open directory
        // handles.
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(zipFile.toPath()));
                Stream<Path> files = Files.walk(root)) {
            // Only regular files become entries; folders are implied by the entry paths.
            for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                // Entry names are paths relative to the folder with the platform separator turned
                // into forward slashes, as zip entry names use.
                zip.putNextEntry(new ZipEntry(root.relativize(file).toString().replace(File.separatorChar, '/')));
                zip.write(Files.readAllBytes(file));
            }
        }
        return zipFile;
    }
}
