/*
 * Finds login credentials for a host. The constructor loads .netrc, or _netrc when .netrc is
 * absent, from a home directory and collapses all whitespace to single spaces. readCredentials
 * searches the loaded text for the host's machine entry or a default entry and falls back to two
 * environment variables. getUser and getPassword return what the last readCredentials call found.
 */
package repository;

import java.io.File;
import java.nio.file.Files;

public class Netrc {
	public static final String USER_ENV = "ANALYTICS_INSTALLER_USER";
	public static final String PASSWORD_ENV = "ANALYTICS_INSTALLER_PASSWORD";

	private static final String MACHINE = "machine ";
	private static final String DEFAULT = "default";
	private static final String LOGIN = "login";
	private static final String PASSWORD = "password";
	private static final String SPACE = " ";

	private String netrc;
	private String user = null;
	private String password = null;

	public Netrc(File home) {
		readNetrc(home);
	}

	public Netrc() {
		readNetrc(null);
	}

	/**
	 * The environment is consulted only when the file yields no user; any parse exception leaves
	 * the result false.
	 */
	public boolean readCredentials(String host) {
		boolean rc = false;

		try {
			parseCredentials(host);

			if (user == null) {
				user = System.getenv(USER_ENV);
				password = System.getenv(PASSWORD_ENV);
			}

			rc = (user != null) && (password != null);

		} catch (Exception e) {

		}

		return rc;
	}

	public String getUser() {
		return user;
	}

	public String getPassword() {
		return password;
	}

	/**
	 * For "machine h login bob password pw" it skips 6 characters past "login" to reach "bob", and
	 * the user runs to the next space; skipping 10 more (space, "password", space) lands on "pw",
	 * taken by position up to a space or the end.
	 */
	private void parseCredentials(String host) throws Exception {
		user = null;
		password = null;
		int start;
		int end;

		if (netrc != null) {
			start = netrc.indexOf(MACHINE + host);

			if (start == -1)
				start = netrc.indexOf(DEFAULT);

			if (start != -1) {
				start = netrc.indexOf(LOGIN, start);
				if (start != -1) {
					start += LOGIN.length() + 1;
					end = netrc.indexOf(SPACE, start);

					if (end != -1) {
						user = netrc.substring(start, end);
						start = end + PASSWORD.length() + 2;
						end = netrc.indexOf(SPACE, start);

						if (end == -1) {
							password = netrc.substring(start);
						} else {
							password = netrc.substring(start, end);
						}
					}
				}
			}
		}
	}

	private void readNetrc(File home) {
		if (home == null) {
			home = new File(System.getProperty("user.home"));

			// HOME is used only when user.home is not a directory.
			if (!home.isDirectory() && (System.getenv("HOME") != null)) {
				home = new File(System.getenv("HOME"));
			}
		}
		if (home.isDirectory()) {
			File netrcfile = new File(home, ".netrc");

			if (!netrcfile.isFile())
				netrcfile = new File(home, "_netrc");

			if (netrcfile.isFile()) {
				try {
					netrc = new String(Files.readAllBytes(netrcfile.toPath()));
					// Collapsing whitespace lets the parser step over single spaces by fixed
					// offsets.
					netrc = netrc.replaceAll("\\s+", SPACE);

					return;
				} catch (Exception e) {
				}
			}
		}
		// Null when there is no file or it could not be read, so parsing finds nothing.
		netrc = null;
	}
}
