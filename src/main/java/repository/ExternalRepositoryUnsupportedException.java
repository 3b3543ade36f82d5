/*
 * Exception type that carries only a message and adds no fields of its own.
 */
package repository;

public class ExternalRepositoryUnsupportedException extends ExternalRepositoryException {

	private static final long serialVersionUID = 2164326393956230454L;

	public ExternalRepositoryUnsupportedException(String msg) {
		super(msg);
	}
}
