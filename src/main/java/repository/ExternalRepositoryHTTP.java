/*
 * Reads a directory-style repository over HTTP or HTTPS. validateURL probes the base URL and, if
 * that fails, retries with netrc or environment credentials, which later requests send as a Basic
 * Authorization header. Folders are listed by parsing their HTML index pages with Jsoup, and files
 * are opened as streams through getStreamFromURL, which turns an HTTP 401 into an authorization
 * exception. Listings with file info are cached per instance, Server header values are cached per
 * URL across all instances, and file sizes come from a HEAD request.
 */
package repository;

import core.InstallerState;
import core.Utility;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.DatatypeConverter;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class ExternalRepositoryHTTP extends AbstractExternalRepository {

	/**
	 * Regex for the non-breaking space, which index pages may put around link text; cleanItem
	 * strips it before comparing names.
	 */
	private static final String NBSP_ClEANER = "\\u00A0";

	/**
	 * Complete Authorization header value, null until credentials are set; once set, every request
	 * from this instance carries it.
	 */
	private String basicAuth;
	/**
	 * Per-instance cache of listDirWithFileInfo results keyed by folder; nothing here ever evicts
	 * entries.
	 */
	private Map<String, Map<String, FileInfo>> lisDirWithFileInfoCache = new HashMap<String, Map<String, FileInfo>>();
	/**
	 * Static, so Server header values fetched by any instance are reused by all of them.
	 */
	private static Map<String, String> serverHeaderFieldCache = new HashMap<String, String>();

	ExternalRepositoryHTTP() {
	}

	ExternalRepositoryHTTP(URL repositoryBaseURL) throws ExternalRepositoryException {
		super(repositoryBaseURL);
	}

	@Override
	protected boolean isSupported(URL url) {
		// A prefix match, so both http and https are accepted.
		return url.getProtocol().startsWith("http");
	}

	@Override
	protected URL validateURL(URL url) throws ExternalRepositoryException {
		url = makeURLADirectory(url);

		try {
			String userInfo = url.getUserInfo();

			// Credentials embedded in the URL are rejected outright instead of being used.
			if (userInfo != null)
				throw new ExternalRepositoryException(
						"User info is not supported in the repository URL. Use a netrc file or the " + Netrc.USER_ENV + " and " + Netrc.PASSWORD_ENV + " environment variables instead.");

			// First try to access the repository without authentication. This
			// may work either when no authentication is required or when a
			// credentials provider is in use. 
			try {
				// Only reachability matters here, so the stream is closed at once.
				getStreamFromURL(url).close();

			} catch (Exception e) {
				// If no basic auth was set yet, try the netrc file.
				if (basicAuth != null) {
					// A failure while credentials are already set is not retried with netrc
					// values.
					throw e;
				}

				Netrc netrc = new Netrc();
				// readCredentials is true only when both a user and a password were found, in the
				// netrc file or in the environment.
				if (netrc.readCredentials(url.getHost())) {

					InstallerState.log.debug("validateURL", "Using credentials from netrc file.");

					// If netrc contains info we try it again.
					setBasicAuth(netrc.getUser() + ":" + netrc.getPassword());
					// This second probe's failure propagates; if no credentials were found, the
					// first failure is swallowed and the URL is still returned.
					getStreamFromURL(url).close();
				}
			}

			return url;

		} catch (ExternalRepositoryException e) {
			throw e;
		} catch (Exception e) {
			// Other failures are wrapped, keeping only their message.
			throw new ExternalRepositoryException(e.getMessage());
		}
	}

	/**
	 * Builds the header from "user:password" with the platform default charset, e.g. "bob:pw"
	 * becomes "Basic Ym9iOnB3".
	 */
	private void setBasicAuth(String userInfo) throws Exception {
		// The user and password come as they are, from the netrc file or the environment.
		basicAuth = "Basic " + DatatypeConverter.printBase64Binary(userInfo.getBytes());
	}

	@Override
	public List<String> listDirImpl(String folder) throws ExternalRepositoryException {
		Elements links;
		InstallerState.log.debug("list", folder);
		// The trailing slash lets items be built as folder plus name.
		if (!folder.endsWith("/")) {
			folder = folder + "/";
		}
		String html = getRepositoryFileAsString(folder);
		Document doc = Jsoup.parse(html, "UTF-8");
		// Links inside the first table are preferred, so page links outside an index table are
		// ignored; without a table every link counts.
		Element table = doc.select("table").first();

		if (table != null) {
			links = table.select("a[href]");
		} else {
			links = doc.select("a[href]");
		}

		List<String> items = new ArrayList<String>();

		for (Element link : links) {
			String href = cleanItem(link.attr("href"));
			String text = cleanItem(link.text());

			// Keeps a link only when its href and text clean to the same name, e.g. href
			// "/repo/a/lib/" and text "lib/" both give "lib"; parent links and maven-metadata.xml
			// files are skipped.
			if (href.equals(text) && !text.contains("..") && !text.startsWith("maven-metadata.xml")) {
				// The raw values still show the slash that cleanItem removed, so subdirectories
				// are listed as e.g. "folder/lib/".
				if (link.attr("href").endsWith("/") || link.text().endsWith("/")) {
					text = text + "/";
				}
				items.add(folder + text);
			}
		}
		return items;
	}

	@Override
	public Map<String, FileInfo> listDirWithFileInfo(String folder) throws ExternalRepositoryException {
		InstallerState.log.debug("listLeafDirWithFileInfo", folder);
		Elements rows;

		if (!lisDirWithFileInfoCache.containsKey(folder)) {
			Map<String, FileInfo> nameFileInfoMap = new HashMap<String, FileInfo>();
			if (!folder.endsWith("/")) {
				folder = folder + "/";
			}
			String html = getRepositoryFileAsString(folder);

			Document doc = Jsoup.parse(html, "UTF-8");
			Element table = doc.select("table").first();

			if (table != null) {
				// Table rows when a table exists, otherwise bare anchors; each is matched as HTML
				// text below.
				rows = table.select("tr");
			} else {
				rows = doc.select("a");
			}
			List<String> items = new ArrayList<String>();
			for (int row = 0; row < rows.size(); row++) {
				items.add(rows.get(row).toString());
			}

			String manifestName = "";
			for (String item : items) {
				// Captures the text of the first anchor in the row; only names ending in .json
				// become entries.
				manifestName = Utility.getValueByPattern("<a[^>]*>(.*?)</a>", item, 1);
				if (manifestName != null && !manifestName.isEmpty() && manifestName.endsWith(".json")) {
					FileInfo fileInfo = new FileInfo();
					fileInfo.setName(manifestName);
					fileInfo.setFile(false);
					nameFileInfoMap.put(manifestName, fileInfo);
				}
			}
			lisDirWithFileInfoCache.put(folder, nameFileInfoMap);
		}

		return lisDirWithFileInfoCache.get(folder);
	}

	/**
	 * Strips non-breaking spaces, one trailing slash and everything up to the last remaining
	 * slash, e.g. "/repo/a/lib/" becomes "lib".
	 */
	private String cleanItem(String text) {
		String result = text.replaceAll(NBSP_ClEANER, "");

		if (result.endsWith("/")) {
			result = result.substring(0, result.length() - 1);
		}

		int i = result.lastIndexOf("/");

		if (i != -1) {
			result = result.substring(i + 1);
		}

		return result;
	}

	@Override
	public InputStream getRepositoryFileAsStreamImpl(String repositoryFile) throws ExternalRepositoryException {
		try {
			URL url = new URL(baseURL + normalizeRepositoryPath(repositoryFile));

			return getStreamFromURL(url);
		} catch (ExternalRepositoryException r) {
			throw r;
		} catch (Exception e) {
			throw new ExternalRepositoryException(e.getMessage());
		}
	}

	public InputStream getStreamFromURL(URL url) throws ExternalRepositoryException {
		URLConnection uc;
		try {
			uc = url.openConnection();
		} catch (Exception e) {
			InstallerState.log.error("getStreamFromURL", url + " " + e.getLocalizedMessage(),
					"Please verify the url and connectivity.");
			throw new ExternalRepositoryException(e.getLocalizedMessage());
		}

		if (basicAuth != null) {
			uc.setRequestProperty("Authorization", basicAuth);
		}

		try {
			// getInputStream sends the request; on failure the response code is read to classify
			// the error.
			return uc.getInputStream();
		} catch (IOException e) {
			int rc;
			try {
				// Non-HTTP connections fail this cast, and the code falls back to 0.
				rc = ((HttpURLConnection) uc).getResponseCode();
			} catch (Exception erc) {
				rc = 0;
			}
			InstallerState.log.debug("openInputStream", String.valueOf(rc) + " " + e.getLocalizedMessage(),
					"Please verify the url and connectivity.");

			// A 401 gets its own exception type so callers can tell that credentials were missing
			// or refused.
			if (rc == HttpURLConnection.HTTP_UNAUTHORIZED) {
				throw new ExternalRepositoryAuthorizationException(e.getLocalizedMessage(), rc);
			}

			throw new ExternalRepositoryException(e.getLocalizedMessage(), rc);
		}
	}

	/**
	 * Opens a connection without the Authorization header and reads its Server header; the first
	 * result for each URL text is cached.
	 */
	public static String getServerHeaderField(URL url) throws IOException {
		String server = serverHeaderFieldCache.get(url.toString());

		if (server == null) {
			server = url.openConnection().getHeaderField("Server");
			serverHeaderFieldCache.put(url.toString(), server);
		}

		return server;
	}

	/**
	 * The HTTP connection is opened in HEAD mode to retrieve just the file
	 * header without downloading it.
	 */
	@Override
	public long getRepositoryFileSize(String repositoryFile) {
		// Stays -1 when anything fails or the response is not 200.
		long rc = -1L;

		try {
			URL url = new URL(baseURL + normalizeRepositoryPath(repositoryFile));
			URLConnection uc = url.openConnection();

			if (basicAuth != null) {
				uc.setRequestProperty("Authorization", basicAuth);
			}

			uc.setRequestProperty("Connection", "Close");
			((HttpURLConnection) uc).setRequestMethod("HEAD");
			rc = ((HttpURLConnection) uc).getResponseCode();
			// getContentLengthLong itself returns -1 when the server sends no length.
			rc = (rc == HttpURLConnection.HTTP_OK) ? uc.getContentLengthLong() : -1;
			((HttpURLConnection) uc).disconnect();
		} catch (Exception e) {
		}
		return rc;
	}
}
