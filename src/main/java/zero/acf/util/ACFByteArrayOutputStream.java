/*
 * Growable in-memory byte buffer whose backing array and fill count are public fields, so callers
 * read the written bytes without a copy. Each write grows the array when needed to the larger of
 * double its size and the required length, then appends; close does nothing, so the data stays
 * readable afterwards.
 */
package zero.acf.util;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * 
 * ACF Buffer
 * 
 */
public class ACFByteArrayOutputStream extends OutputStream {

	private static final String CLASS_NAME = ACFByteArrayOutputStream.class
			.getCanonicalName();
	private static final Logger logger = Logger.getLogger(CLASS_NAME,
			ACFConstants.RESOURCE);

	/**
	 * Backing array; only indexes below _length hold written data.
	 */
	public byte _buf[];

	/**
	 * Number of bytes written so far, which is also the position of the next write.
	 */
	public int _length;

	public ACFByteArrayOutputStream() {
		this(32);
	}

	public ACFByteArrayOutputStream(int size) {
		
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLASS_NAME, "Constructor", Integer.valueOf(size));
		}
		
		if (size < 0) {
			throw new IllegalArgumentException("" + size);
		}
		_buf = new byte[size];
		
		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(CLASS_NAME, "Constructor");
		}
	}

	@Override
	public void write(int b) throws IOException {
		int nl = _length + 1;
		if (nl > _buf.length) {
			// Growth example: a full 32-byte buffer receiving one more byte becomes max(64, 33) =
			// 64 bytes.
			byte nb[] = new byte[Math.max((_buf.length << 1), nl)];
			System.arraycopy(_buf, 0, nb, 0, _length);
			_buf = nb;
		}
		_buf[_length] = (byte) b;
		_length = nl;
	}

	@Override
	public void write(byte b[], int off, int len) throws IOException {
		if ((off < 0) || (off > b.length) || (len < 0) || ((off + len) > b.length)
				|| ((off + len) < 0)) {
			throw new IndexOutOfBoundsException();
		}
		if (len == 0) {
			return;
		}

		int nl = _length + len;
		if (nl > _buf.length) {
			// Taking the maximum covers writes larger than the doubled size, e.g. 32 of 32 bytes
			// used plus a 100-byte write gives max(64, 132) = 132; it also lets a zero-size buffer
			// grow.
			byte nb[] = new byte[Math.max((_buf.length << 1), nl)];
			System.arraycopy(_buf, 0, nb, 0, _length);
			_buf = nb;
		}

		System.arraycopy(b, off, _buf, _length, len);
		_length = nl;
	}

	@Override
	public void close() throws IOException {
	}

	@Override
	public String toString() {
		String result = null;
		try {
			// UTF-8 is a charset every Java platform must support, so the catch below is not
			// expected to leave the result null.
			result = new String(_buf, 0, _length, "UTF-8");
		} catch (UnsupportedEncodingException e) {
		}
		return result;
	}

	public String toString(String enc) throws UnsupportedEncodingException {
		return new String(_buf, 0, _length, enc);
	}
}
