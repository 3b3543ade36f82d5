package repository;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Input stream for external repository that caches contents in a local file
 * as it is read.
 *
 */
public class CachingInputStream extends InputStream {
	private final InputStream is;
	private final OutputStream os;
	private final File cacheFile;
	
	/**
	 * Open an existing cached stream if one exists.
	 * 
	 * @param cacheDir
	 * @param repositoryPath
	 * @return
	 * @throws IOException
	 */
	public static InputStream getCachedStream (File cacheDir, String repositoryPath) throws IOException {
		File f = makeCacheFile(cacheDir, repositoryPath);
		return f.exists() ? new FileInputStream(f) : null;
	}
	
	
	/**
	 * Open an input stream that is cached
	 * 
	 * @param source  input stream
	 * @param cacheDir
	 * @param repositoryPath 
	 * @throws ExternalRepositoryException 
	 */
	public CachingInputStream(InputStream source, File cacheDir, String repositoryPath) throws ExternalRepositoryException {
		try {
			// Creating parent directories and opening the output here truncates any existing cache
			// file for this path.
			cacheFile = makeCacheFile (cacheDir, repositoryPath);
			if (!cacheFile.getParentFile().exists()) cacheFile.getParentFile().mkdirs();
			is = source;
			os = new FileOutputStream (cacheFile);
		} catch (IOException e) {
			throw new ExternalRepositoryException (e.getMessage());
		}
		
	}
	
	private static File makeCacheFile(File cacheDir, String repositoryPath) throws IOException {
		// Rejects paths that resolve outside cacheDir once ".." and links are resolved, such as
		// "../x".
		File file = new File (cacheDir, repositoryPath);
		File base = cacheDir.getCanonicalFile();
		if (!file.getCanonicalFile().toPath().startsWith(base.toPath())) {
			throw new IOException ("Repository path is outside the cache directory: " + repositoryPath);
		}
		return file;
	}
	
	/**
	 * read and cache a byte
	 * 
	 * @return
	 * @throws IOException
	 */
	@Override
	public int read() throws IOException {
		int b = is.read();
		if (b != -1) os.write (b);
		return b;
	}
	
	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		int rc = is.read(b, off, len);
		// Only the rc bytes actually read are written, so a read of zero bytes writes nothing.
		if (rc != -1) os.write (b, off, rc);
		return rc;
	}
	
	@Override
	public void close() throws IOException {
		// Flushing ensures the cache file holds every byte read through this stream so far.
		os.flush();
		os.close();
		is.close();
	}
	
	public File getCacheFile() {
		return cacheFile;
	}

}
