/*
 * Thrown when an unpacked part's path has no supported archive suffix.
 */
package manifest;

public class UnsupportedArchiveException extends Exception {

	public UnsupportedArchiveException(String s){
		super(s);
	}
}
