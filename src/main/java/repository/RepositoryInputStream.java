/*
 * Wraps a stream, counting the bytes read and feeding each one into a SHA-1 digest, so callers can
 * get the content's size and checksum after reading it.
 */
package repository;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.xml.bind.DatatypeConverter;

public class RepositoryInputStream extends InputStream {

	private final InputStream is;
	private final MessageDigest sha1;
	private long byteCount = 0;
	/**
	 * Result of the last read; close uses it to tell whether the end was reached.
	 */
	private int rc;

	public RepositoryInputStream(InputStream source) throws ExternalRepositoryException {

		try {
			sha1 = MessageDigest.getInstance("sha1");
		} catch (NoSuchAlgorithmException e) {
			throw new ExternalRepositoryException(e.getMessage());
		}
		is = source;
	}

	@Override
	public int read() throws IOException {
		rc = is.read();

		if (rc != -1) {
			byteCount++;
			sha1.update((byte) rc);
		}

		return rc;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		rc = is.read(b, off, len);

		if (rc != -1) {
			byteCount += rc;
			sha1.update(b, off, rc);
		}

		return rc;
	}

	@Override
	public void close() throws IOException {
		// A partly read stream is read to its end before closing.
		if ((byteCount > 0) && (rc != -1)) {
			final byte[] buffer = new byte[512];
			while (read(buffer, 0, buffer.length) != -1) {
			}
		}
	}

	public String getChecksum() {
		// digest() also resets the digest; the result is uppercase hex.
		return DatatypeConverter.printHexBinary(sha1.digest());
	}

	public long getByteCount() {
		return byteCount;
	}
}
