/*
 * Signals a repository authentication or authorization failure with an HTTP status code, 401 by
 * default.
 */
package repository;

import java.net.HttpURLConnection;

/**
 * exception for repository associated with authentication/authorization
 *
 */
public class ExternalRepositoryAuthorizationException extends ExternalRepositoryException {
	/**
	 * Hides the superclass field; both constructors give both fields the same value.
	 */
	public int code;

	private static final long serialVersionUID = 2164326393956230454L;
	
	public ExternalRepositoryAuthorizationException(String s) {
		super(s, HttpURLConnection.HTTP_UNAUTHORIZED);
		code = HttpURLConnection.HTTP_UNAUTHORIZED;
	}
	
	public ExternalRepositoryAuthorizationException(String s, int code) {
		super (s, code);
		this.code = code;
	}
	
}
