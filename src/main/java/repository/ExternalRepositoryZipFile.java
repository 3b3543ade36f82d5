/*
 * Serves a local zip archive as a repository. validateURL checks the file and opens it with
 * Commons Compress, and listing, reading and size lookups all use that handle. validateURL must
 * therefore run first, and close releases the archive. Listing flattens the entries to one level
 * below the requested folder.
 */
package repository;

import core.InstallerState;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;

public class ExternalRepositoryZipFile extends ExternalRepositoryFile {

	protected static final String ZIP_EXT = ".zip";

	/**
	 * Opened in validateURL and null before that; close releases it.
	 */
	ZipFile archive;
	File archiveFile;

	ExternalRepositoryZipFile() {
	}
	
	ExternalRepositoryZipFile(URL url) throws ExternalRepositoryException {
		super(url);
	}

	@Override
	protected boolean isSupported(URL url) {
		return super.isSupported(url) && url.toString().endsWith(ZIP_EXT);
	}

	@Override
	protected URL validateURL(URL url) throws ExternalRepositoryException {
		archiveFile = new File(getLocalFileFromURL(url));
		
		// A missing path and a non-file path get distinct localized messages.
		if (!archiveFile.exists())
			throw new ExternalRepositoryException(
					url + " " + InstallerState.LOCALIZED_EXTERNALREPOSITORYFILE_NOTEXISTS);

		else if (!archiveFile.isFile())
			throw new ExternalRepositoryException(
					url + " " + InstallerState.LOCALIZED_EXTERNALREPOSITORYZIP_NOTAFILE);

		try {
			archive = new ZipFile(archiveFile);
		} catch (IOException e) {
			throw new ExternalRepositoryException(
					url + " " + InstallerState.LOCALIZED_EXTERNALREPOSITORYZIP_NOTAZIPFILE);
		}
		
		return url;
	}
	
	@Override
	public List<String> listDirImpl(String folder) throws ExternalRepositoryException {
		List<String> items = new ArrayList<>();
		
		Enumeration<ZipArchiveEntry> entries = archive.getEntries();
		while (entries.hasMoreElements()) {
			ZipArchiveEntry entry = entries.nextElement();

			// Directory entries are skipped, so subfolders are derived from the file paths inside
			// them.
			if (!entry.isDirectory()) {
				String item = normalizeRepositoryPath(entry.getName());

				// For folder "manifest/", entry "manifest/a/b.json" yields "manifest/a/" once,
				// while "manifest/x.json" is listed as is.
				if (item.startsWith(folder)) {
					int end = item.indexOf("/", folder.length());

					if (end == -1) {
						items.add(item);
					} else {
						String subdir = item.substring(0, end + 1);

						if (!items.contains(subdir)) {
							items.add(subdir);
						}
					}
				}
			}
		}
		
		return items;
	}

	@Override
	public InputStream getRepositoryFileAsStreamImpl(String repositoryFile) throws ExternalRepositoryException {
		// The lookup uses the path exactly as given, without normalizing it.
		ZipArchiveEntry entry = archive.getEntry(repositoryFile);
		InputStream is = null;

		try {
			is = archive.getInputStream(entry);

			// A null stream, like a missing entry, is routed to the same localized error through
			// the Throwable catch.
			if (is == null)
				throw new Throwable();

		} catch (Throwable e) {
			String strMsg = String.format(InstallerState.LOCALIZED_EXTERNALREPOSITORYZIP_ARCHIVEFILEERROR,
					repositoryFile, baseURLFile);

			throw new ExternalRepositoryException(strMsg);
		}

		return is;
	}

	@Override
	public void close() {
		ZipFile.closeQuietly(archive);
	}

	@Override
	public long getRepositoryFileSize(String repositoryFile) {
		ZipArchiveEntry entry = archive.getEntry(repositoryFile);
		// -1 when the entry is absent; getSize also returns -1 when the size is unknown.
		return (entry != null) ? entry.getSize() : -1;
	}
}
