/*
 * Base checked exception for repository failures, holding a message and an integer code that is 0
 * unless given.
 */
package repository;

/**
 * generic exception for repositories
 *
 */
public class ExternalRepositoryException extends Exception {
	public int code;

	private static final long serialVersionUID = 2164326393956230454L;
	
	public ExternalRepositoryException(String s) {
		super(s);
		code = 0;
	}
	
	public ExternalRepositoryException(String s, int code) {
		super (s);
		this.code = code;
	}
}
