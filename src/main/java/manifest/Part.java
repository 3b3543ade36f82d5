/*
 * Installs one component of a product: its bytes come either from a local file given by an
 * absolute path or from an external repository stream, are copied as a single file or unpacked
 * from a tar.gz, tgz or zip archive under a destination directory, and are then checked against
 * the expected size and checksum. The public install builds the destination path and retries the
 * private install on repository or I/O errors. Before installing, applyOverride can change
 * version, repository path and install path from a PartOverride. A changed version or path clears
 * size and checksum, which turns both checks off.
 */
package manifest;

import core.InstallerState;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;

import repository.AbstractExternalRepository;
import repository.ExternalRepositoryAuthorizationException;
import repository.ExternalRepositoryException;
import repository.RepositoryInputStream;

public class Part {


    /**
     * Pause in milliseconds between install attempts.
     */
    public static final int RETRY_INTERVAL = 2000;
    /**
     * Number of retries after the first failure, so install makes at most four attempts.
     */
    private static final int RETRY_COUNT = 3;
	public static final String EXT_TAR_GZ = ".tar.gz" ;
	public static final String EXT_TGZ = ".tgz" ;
	public static final String EXT_ZIP = ".zip" ;
	/**
	 * Used only by archiveFormatSupported; install chooses its unpacker from the path suffix
	 * separately.
	 */
	private static List<String> supportedArchiveExtension = Arrays.asList( new String[]{ EXT_TAR_GZ, EXT_TGZ, EXT_ZIP } );
	
    String name;
    String version;
    String repositoryPath;
    /**
     * Expected byte count; zero turns the size check off.
     */
    long size;
    /**
     * Expected checksum, compared ignoring case; null turns the check off.
     */
    String checksum;
    /**
     * Relative to the installable directory; it is the last element of the destination path built
     * in install.
     */
    String installpath = "./";
    String classifier = null;
    /**
     * When false, the stream is copied as one file named after the last segment of the repository
     * path.
     */
    boolean unpack = true;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getRepositoryPath() {
        return repositoryPath;
    }

    /**
     * Walks back over three slashes and turns the text before the third-from-last slash into a
     * dotted group, e.g. "org/acme/lib/1.0/lib-1.0.zip" stops at the slash before "lib" and gives
     * "org.acme"; with fewer than three slashes the result is null.
     */
    public String getGroup() {
    	int end = repositoryPath.length();
    	for(int i = 0 ; i < 3 && end != -1 ; i++) {
    		end = repositoryPath.lastIndexOf('/', end-1);
    	}
    	String group = null;
    	if(end != -1) group = repositoryPath.substring(0, end).replace('/', '.');
        return group;
    }

    public void setRepositoryPath(String repositoryPath) {
        this.repositoryPath = repositoryPath;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public String getChecksum() {
        return checksum;
    }

    public void setChecksum(String checksum) {
        this.checksum = checksum;
    }

    public String getInstallpath() {
        return installpath;
    }

    public void setInstallpath(String installpath) {
        this.installpath = installpath;
    }

    public boolean isUnpack() {
        return unpack;
    }

    public void setUnpack(boolean unpack) {
        this.unpack = unpack;
    }

    /**
     * Applies only when the name matches exactly and the override's group and classifier are
     * either null, meaning any, or equal to this part's.
     */
    public void applyOverride(PartOverride override) {
        if (override.name.equals(name) && 
        		(override.group==null || override.group.equals(getGroup())) &&
        		(override.classifier==null || override.classifier.equals(classifier)) ) {
            System.out.println("applyOverride " + override.toString());
            InstallerState.log.debug("applyOverride", override.toString());
            if (override.version != null) {
                // String.replace swaps every literal occurrence, so version "1.0" and path
                // "x/1.0/x-1.0.zip" with override "2.0" give "x/2.0/x-2.0.zip".
                repositoryPath = repositoryPath.replace(version, override.version);
                version = override.version;
                // The old size and checksum describe the old artifact, so they are cleared to
                // disable both checks.
                size = 0;
                checksum = null;
            }
            // Runs after the version step, so an explicit path replaces the version-based rewrite
            // while the version field still keeps the new value.
            if (override.repositoryPath != null) {
                repositoryPath = override.repositoryPath;
                size = 0;
                checksum = null;
            }
            if (override.installPath != null) {
                installpath = override.installPath;
            }
        }
    }

    public void install(AbstractExternalRepository aeRepo, String userInstallDir, String installablePath) throws ExternalRepositoryException, IOException, UnsupportedArchiveException {
        String destDir = userInstallDir + File.separator + installablePath + File.separator + installpath;
        int retryCounter = 0;
        while(true){
            try {
                install(aeRepo, destDir );
                break;
            } catch (ExternalRepositoryAuthorizationException authEx) {
                throw authEx;
            } catch (ExternalRepositoryException | IOException e){
                // Attempts one to four fail into this branch; the fourth failure is rethrown.
                // UnsupportedArchiveException is not caught here and propagates at once.
                if( retryCounter < RETRY_COUNT ){
                    retryCounter += 1;
                    InstallerState.log.debug("Install Part","Error installing " + this.getName() + ". Attempt: " + String.valueOf(retryCounter) + "\n" + "Exception Message:\n" + e.getMessage() + "\n" );
                    try {
                        // An interrupt only shortens the wait; the next attempt still runs.
                        Thread.sleep(Part.RETRY_INTERVAL);
                    } catch( InterruptedException ie ){
                        //do nothing
                    }
                } else {
                    throw e;
                }
            }
        }
    }

    private void install(AbstractExternalRepository aeRepo, String destDir) throws ExternalRepositoryException, IOException, UnsupportedArchiveException {
        RepositoryInputStream is = null;
        try {
            File f = new File(repositoryPath);
            // Local files are wrapped in RepositoryInputStream so getByteCount and getChecksum can
            // be read afterwards, as for repository streams.
            if(f.isAbsolute()){
                is = new RepositoryInputStream(new FileInputStream(f));
            } else {
                is = aeRepo.getRepositoryFileAsStream(repositoryPath);
            }
            if (!unpack) {
                // When there is no slash, lastIndexOf gives -1 and the whole path becomes the file
                // name.
                String fileName = repositoryPath.substring(repositoryPath.lastIndexOf('/')+1);
                extractFile(is, destDir + File.separator + fileName);
            } else {
            	// The suffix match is case-sensitive, so a name ending in ".ZIP" is rejected as
            	// unsupported.
            	if(repositoryPath.endsWith(EXT_TAR_GZ) || repositoryPath.endsWith(EXT_TGZ)){
            		unpackTGZ(is, destDir);
            	} else if (repositoryPath.endsWith(EXT_ZIP)) {
            		unpackZIP(is, destDir);
            	} else {
            		String message = "The archive file format of "+ repositoryPath + " is unsupported.";
            		throw new UnsupportedArchiveException(message);
            	}
            }
            // The byte count and checksum below are read after this close.
            is.close();
            // check size
            if ( getSize() != 0 && is.getByteCount() != getSize() ){
                String message = "size mismatch for " + repositoryPath + ", expected: " + getSize() + " read: " + is.getByteCount();
                InstallerState.log.error("install part", message);
            }
            // check checksum
            if ( !InstallerState.noChecksum && getChecksum() != null ){
                String computedChecksum = is.getChecksum();
                if ( !getChecksum().equalsIgnoreCase( computedChecksum ) ){
                    String message = "checksum mismatch for " + repositoryPath + ", expected: " + getChecksum() + " computed: " + computedChecksum;
                    InstallerState.log.error("install part", message);
                    // Thrown as ExternalRepositoryException, so the public install retries it; the
                    // local catch below does not handle it.
                    throw new ExternalRepositoryException(message);
                }
            }
        } catch(IOException | UnsupportedArchiveException e){
            // Closes the stream on I/O or format failures before rethrowing.
            if( is != null ){
                is.close();
                is = null;
            }
            InstallerState.log.debug("Part.install() error:", e.getMessage());
            throw e;
        }
    }

    /**
     * Chains gzip decompression into a tar reader; try-with-resources closes the tar stream and
     * the streams it wraps.
     */
    public static void unpackTGZ(InputStream is, String destDir) throws IOException {
        GzipCompressorInputStream gzipIn = new GzipCompressorInputStream(is);
        try(TarArchiveInputStream tarIn = new TarArchiveInputStream(gzipIn)){
            TarArchiveEntry entry;

            while ((entry = tarIn.getNextEntry()) != null) {
                
                // ignore entries under "vers/"
                if ( entry.getName().startsWith("vers/")) {
                    continue;
                }

                // entryPath rejects any entry that would land outside destDir.
                String filePath = entryPath(destDir, entry.getName());
                if (!entry.isDirectory()) {
                    // The tar stream yields only the current entry's bytes, so extractFile copies
                    // exactly one file.
                    extractFile(tarIn, filePath);
                } else {
                    createDir(filePath);
                }
            }
        } catch(IOException e){
            InstallerState.log.debug("Part.unpackTGZ() error:", e.getMessage());
            throw e;
        }
    }

    /**
     * The zip stream is not closed here; the caller closes the underlying stream.
     */
    public static void unpackZIP(InputStream is, String destDir) throws IOException {
        ZipInputStream zipIn = null;
        try {
            zipIn = new ZipInputStream(is);
            ZipEntry entry;    
            while ((entry = zipIn.getNextEntry()) != null) {
                // ignore entries under "vers/"
                if ( !entry.getName().startsWith("vers/")) {
                    String filePath = entryPath(destDir, entry.getName());
                    if (!entry.isDirectory()) {
                        extractFile(zipIn, filePath);
                    } else {
                        createDir(filePath);
                    }
                }
                // Runs for skipped entries too, so the next getNextEntry starts at a clean entry
                // boundary.
                zipIn.closeEntry();
            }
        }  catch(IOException e){
            InstallerState.log.debug("Part.unpackZIP() error:", e.getMessage());
            throw e;
        }
    }

    
    /**
     * Compares canonical forms, which resolve ".." and links; with destDir "/opt/app", entry
     * "../etc/x" resolves to "/opt/etc/x" and is rejected. Path.startsWith compares whole
     * elements, so "/opt/app2" does not count as inside "/opt/app". The joined path is returned in
     * its original form, not canonicalized.
     */
    private static String entryPath(String destDir, String entryName) throws IOException {
        String filePath = destDir + File.separator + entryName;
        Path base = new File(destDir).getCanonicalFile().toPath();
        Path target = new File(filePath).getCanonicalFile().toPath();
        if (!target.startsWith(base)) {
            throw new IOException("Archive entry is outside of the target directory: " + entryName);
        }
        return filePath;
    }

    /**
     * The mkdirs result is ignored, so an existing directory, or one that could not be created,
     * raises no error here.
     */
    public static void createDir(String destPath) {
        File targetPath = new File(destPath);
        targetPath.mkdirs();        
    }
        
         
    /**
     * Copies until the stream ends and replaces any existing file. Files.copy leaves the input
     * open, so archive readers can move on to their next entry.
     */
    public static void extractFile(InputStream is, String destFilePath) throws IOException {

        try {
            File targetFile = new File(destFilePath);
            File parent = targetFile.getParentFile();
            // Failure to create the parent throws IllegalStateException, which is not an
            // IOException and so escapes the retry loop in install.
            if(!parent.exists() && !parent.mkdirs()){
                throw new IllegalStateException(InstallerState.LOCALIZED_PART_CREATEFAIL + parent);
            } 
            InstallerState.log.debug("Extracting file",( targetFile.getCanonicalPath()));
            Path path = Paths.get(destFilePath);
            Files.copy(is, path, StandardCopyOption.REPLACE_EXISTING);
        } catch(IOException e){
            InstallerState.log.debug("Part.extractFile() error:", e.getMessage());
            throw e;
        }

    }

    public String getClassifier() {
        return classifier;
    }

    public void setClassifier(String classifier) {
        this.classifier = classifier;
    }
    
    /**
     * Exact, case-sensitive match that includes the dot: ".zip" is true, "zip" is false.
     */
    public static boolean archiveFormatSupported(String archiveExtenstionWithDot){
    	boolean bSuported = false;
    	if(supportedArchiveExtension.contains(archiveExtenstionWithDot)){
    		bSuported = true;
    	}
    	return bSuported;
    }

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((checksum == null) ? 0 : checksum.hashCode());
		result = prime * result + ((classifier == null) ? 0 : classifier.hashCode());
		result = prime * result + ((installpath == null) ? 0 : installpath.hashCode());
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		result = prime * result + ((repositoryPath == null) ? 0 : repositoryPath.hashCode());
		// Folds the high and low 32 bits of size into one int.
		result = prime * result + (int) (size ^ (size >>> 32));
		result = prime * result + (unpack ? 1231 : 1237);
		result = prime * result + ((version == null) ? 0 : version.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (!(obj instanceof Part))
			return false;
		Part other = (Part) obj;
		if (checksum == null) {
			if (other.checksum != null)
				return false;
		} else if (!checksum.equals(other.checksum))
			return false;
		if (classifier == null) {
			if (other.classifier != null)
				return false;
		} else if (!classifier.equals(other.classifier))
			return false;
		if (installpath == null) {
			if (other.installpath != null)
				return false;
		} else if (!installpath.equals(other.installpath))
			return false;
		if (name == null) {
			if (other.name != null)
				return false;
		} else if (!name.equals(other.name))
			return false;
		if (repositoryPath == null) {
			if (other.repositoryPath != null)
				return false;
		} else if (!repositoryPath.equals(other.repositoryPath))
			return false;
		if (size != other.size)
			return false;
		if (unpack != other.unpack)
			return false;
		if (version == null) {
			if (other.version != null)
				return false;
		} else if (!version.equals(other.version))
			return false;
		return true;
	}
}
