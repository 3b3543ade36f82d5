package repository;

import core.InstallerState;

import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

/**
 * Nexus 3 repository. Folder listings come from the REST browse pages, while files are fetched
 * from the repository path.
 */
public class ExternalRepositoryNexus3 extends ExternalRepositoryHTTP {

	private static final String NEXUS_REPOSITORY = "/repository/";
	private static final String NEXUS_BROWSE = "/service/rest/repository/browse/";
	private static final String MANIFEST_ROOT = "manifest/";
	/**
	 * These match "manifest/", "manifest/foo/" and "manifest/foo/1.0/" in turn.
	 */
	private static final String MANIFEST_FOLDER_MATCHER = "^manifest\\/$";
	private static final String MANIFEST_TYPE_MATCHER = "^manifest\\/[^\\/]*\\/$";
	private static final String MANIFEST_TYPE_VERSION_MATCHER = "^manifest\\/[^\\/]*\\/[^\\/]*\\/$";
	private static final String MAVEN_METADATA = "maven-metadata.xml";
	private static final String DASH = "-";
	private static final String EXT_SHA1 = ".sha1";

	ExternalRepositoryNexus3() {
	}

	ExternalRepositoryNexus3(URL repositoryBaseURL) throws ExternalRepositoryException {
		super(repositoryBaseURL);
	}

	@Override
	protected boolean isSupported(URL url) {
		boolean rc = super.isSupported(url);

		try {
			// Any failure, including a missing Server header (null.contains throws), leaves the
			// plain protocol check as the result.
			String server = getServerHeaderField(url);

			rc = rc && server.contains("Nexus/3");

			if (!rc) {
				InstallerState.log.debug("isSupported",
						"This REPO is a " + server + ", which is not supported. Only Nexus/3 REPO is suported.");
			}
		} catch (Exception e) {
			// we may continue trusting in the "super" result ...
		}

		return rc;
	}

	/**
	 * If the user provides Manifest Hints we create an alternative list to the
	 * actual Repository.
	 */
	@Override
	public List<String> listDirImpl(String folder) throws ExternalRepositoryException {
		List<String> items;

		if (InstallerState.manifestHints == null) {
			items = super.listDirImpl(folder);
		} else {
			items = listDirWithHints(folder);
		}

		return items;
	}

	/**
	 * Merges the real listing with entries derived from InstallerState.manifestHints.
	 */
	public List<String> listDirWithHints(String folder) throws ExternalRepositoryException {
		// Let's try list the items from the actual repository, or get an empty
		// list if the folder does not exist
		List<String> items;

		try {
			// A missing folder gives an empty list, so hints alone can fill it.
			items = super.listDirImpl(folder);
		} catch (ExternalRepositoryException e) {
			items = new ArrayList<>();
		}

		if (InstallerState.manifestHints != null) {
			if (folder.matches(MANIFEST_FOLDER_MATCHER)) {
				// manifest/

				for (ManifestHint hint : InstallerState.manifestHints) {
					// Each hint name is listed as a subfolder even if the repository lacks it.
					String item = folder + hint.name + "/";

					if (!items.contains(item)) {
						items.add(item);
					}
				}

			} else if (folder.matches(MANIFEST_TYPE_MATCHER)) {
				// manifest/<manifest_name>/

				try {
					// get the maven metadata
					String xml = getRepositoryFileAsString(folder + MAVEN_METADATA);

					Document doc = Jsoup.parse(xml, "UTF-8");

					// Versions come from the <version> elements of maven-metadata.xml.
					for (Element link : doc.getElementsByTag("version")) {
						String item = folder + link.text() + "/";

						if (!items.contains(item)) {
							items.add(item);
						}
					}
				} catch (ExternalRepositoryException e) {
					// nothing to do here.
					// If no metadata, no versions are added...
				}
			} else if (folder.matches(MANIFEST_TYPE_VERSION_MATCHER)) {
				// manifest/<manifest_name>/<version>/

				// check for the expected file name
				// ${manifest}-${version}-${classifier}.json from hints
				for (ManifestHint hint : InstallerState.manifestHints) {
					// Matches the hint whose name is the second path segment, e.g. "foo" in
					// "manifest/foo/1.0/".
					if (folder.contains("/" + hint.name + "/")) {
						// "manifest/foo/1.0/" splits into ["manifest", "foo", "1.0"], so index 2
						// is the version.
						String version = folder.split("/")[2];

						String item = folder + hint.name + DASH + version + DASH + hint.classifier + ".json";

						if (!items.contains(item)) {
							try {
								// The item is listed only when its .sha1 file can be read and is
								// not empty.
								String sha1 = getRepositoryFileAsString( item + EXT_SHA1 );
								if( !sha1.isEmpty() )
									items.add(item);
							} catch (ExternalRepositoryException e) {
								// nothing to do here.
								// If no checksum, the item is not listed...
							}
						}
					}
				}
			}
		}

		return items;
	}

	@Override
	public InputStream getStreamFromURL(URL url) throws ExternalRepositoryException {
		try {
			String text = url.toString();

			// Only folder URLs are rewritten: ".../repository/r/manifest/" becomes
			// ".../service/rest/repository/browse/r/manifest/". String.replace rewrites every
			// occurrence.
			if (text.endsWith("/")) {
				text = text.replace(NEXUS_REPOSITORY, NEXUS_BROWSE);
				url = new URL(text);
			}

			return super.getStreamFromURL(url);

		} catch (MalformedURLException e) {
			throw new ExternalRepositoryException(e.getMessage());
		}
	}
}
