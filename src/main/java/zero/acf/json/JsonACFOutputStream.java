/*
 * Buffers every byte written to the stream in memory, then on close decodes the buffered bytes as
 * JSON and encodes the result again as output. The first write (other than a zero-length ranged
 * write) calls initializeOutputStream, which sizes the buffer from the outgoing Content-Length
 * request value and records whether one was present. close then takes one of two paths on that
 * flag. With a length, the re-encoded JSON goes into a second buffer so the Content-Length value
 * can be reset to its new size before the bytes reach the wrapped stream; without one, encoding
 * goes straight to the writer sink. close also stores the configured content types and rule file
 * in the global context before decoding, and does nothing on a second call.
 */
package zero.acf.json;

import java.beans.IntrospectionException;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.acf.handler.ACFOutputStream;
import zero.acf.util.ACFByteArrayOutputStream;
import zero.acf.util.ACFConstants;
import zero.acf.util.ACFUtil;
import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;
import zero.json.Json;

/**
 * Content Filter OutputStream for JSON
 *
 */
public class JsonACFOutputStream extends ACFOutputStream {

	private static final String CLASS_NAME = JsonACFOutputStream.class.getCanonicalName();
	private static final Logger logger = Logger.getLogger(CLASS_NAME, ACFConstants.RESOURCE);

	/**
	 * Holds every written byte until close; it is null until initializeOutputStream runs, which is
	 * why each write path initializes first.
	 */
	private ACFByteArrayOutputStream _baos;

	/**
	 * Set once the buffer exists; close uses it to skip JSON processing entirely when nothing was
	 * ever written.
	 */
	private boolean _osInitialized;
	/**
	 * Makes a repeated close return at once, so the JSON is never decoded or written twice.
	 */
	private boolean _osClosed;
	/**
	 * True when a Content-Length value existed at the first write; it selects the path in close
	 * that measures the re-encoded output and corrects that value.
	 */
	private boolean _existContentLength;

	public JsonACFOutputStream(OutputStream os, Writer sink, String contentType,
			ArrayList<String> contentTypesInConfig, String configFile) {
		super(os, sink, contentType, contentTypesInConfig, configFile);
	}

	@Override
	public void write(int b) throws IOException {

		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLASS_NAME, "write", new Object[] { Integer.valueOf(b) });
		}

		if (!_osInitialized) {
			initializeOutputStream();
		}

		// Buffering
		_baos.write(b);

		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(CLASS_NAME, "write");
		}

	}

	@Override
	public void write(byte b[]) throws IOException {

		if (logger.isLoggable(Level.FINER)) {
			int len = (b == null) ? 0 : b.length;
			logger.entering(CLASS_NAME, "write", new Object[] { b, Integer.valueOf(len) });
		}

		// Null is rejected before initialization, so a null array never allocates the buffer.
		if (b == null) {
			throw new NullPointerException();
		}
		if (!_osInitialized) {
			initializeOutputStream();
		}

		// Buffering
		_baos.write(b);

		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(CLASS_NAME, "write");
		}

	}

	@Override
	public void write(byte b[], int off, int len) throws IOException {

		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLASS_NAME, "write",
					new Object[] { b, Integer.valueOf(off), Integer.valueOf(len) });
		}

		if (b == null) {
			throw new NullPointerException();
		}
		// These are the OutputStream range checks; the (off + len) < 0 test catches int overflow,
		// e.g. off = 10 with len = Integer.MAX_VALUE wraps to a negative sum.
		if ((off < 0) || (off > b.length) || (len < 0) || ((off + len) > b.length)
				|| ((off + len) < 0)) {
			throw new IndexOutOfBoundsException();
		}

		// A zero-length write returns before initialization, so it neither allocates the buffer
		// nor reads the Content-Length value.
		if (len == 0) {
			if (logger.isLoggable(Level.FINER)) {
				logger.exiting(CLASS_NAME, "write");
			}
			return;
		}

		if (!_osInitialized) {
			initializeOutputStream();
		}

		// Buffering
		_baos.write(b, off, len);

		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(CLASS_NAME, "write");
		}

	}

	@Override
	public void close() throws IOException {

		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLASS_NAME, "close");
		}

		// if already closed, return
		if (_osClosed) {
			if (logger.isLoggable(Level.FINER)) {
				LogHelper.log(logger, Level.FINER, CLASS_NAME, "close",
						"skipping close since outputstream has already closed");
				logger.exiting(CLASS_NAME, "close");
			}
			return;
		}

		// if not initialized, simply close
		if (!_osInitialized) {
			if (logger.isLoggable(Level.FINER)) {
				LogHelper.log(logger, Level.FINER, CLASS_NAME, "close",
						"skipping close since outputstream has not be initialized");
				logger.exiting(CLASS_NAME, "close");
			}

			// Nothing was written, so there is no JSON to decode and the wrapped stream is only
			// closed.
			_os.close();
			_osClosed = true;
			return;
		}

		Object jsonObj;
		// These are stored before decoding so they are in the request context while Json.decode
		// and Json.encode run.
		GlobalContext.zput(ACFConstants.REQUESTKEY_ACF_OUTBOUND_CONTENT_TYPE,
				_contentTypesInConfig);
		GlobalContext.zput(ACFConstants.REQUESTKEY_ACF_OUTBOUND_FILTERRULR_FILE, _configFile);

		// The buffer fields are read directly; only the first _length bytes are data, the rest of
		// _buf is spare capacity.
		byte[] bytes = _baos._buf;
		int byteslen = _baos._length;
		String encoding = ACFUtil.getEncoding(_contentType);

		ByteArrayInputStream is = new ByteArrayInputStream(bytes, 0, byteslen);
		try {

			// -----------------------------------------------------------------------------
			// Filtering Json
			// -----------------------------------------------------------------------------

			if (_existContentLength) {
				// Re-encoded JSON can differ in length from the input, so it is built in a
				// separate buffer sized like the input, and the Content-Length value is replaced
				// with its actual size before the bytes are written.
				ACFByteArrayOutputStream os = new ACFByteArrayOutputStream(byteslen);
				Writer sink = new OutputStreamWriter(os, encoding);
				jsonObj = Json.decode(is, true);
				Json.encode(jsonObj, sink);
				byte[] res = os._buf;
				int resLen = os._length;
				GlobalContext.zput(ACFConstants.REQUESTKEY_OUT_CONTENT_LENGTH,
						Integer.toString(resLen));
				_os.write(res, 0, resLen);
			} else {
				// Without a Content-Length there is no header to correct, so the encoded output
				// goes straight to the writer sink given to the constructor.
				jsonObj = Json.decode(is, true);
				Json.encode(jsonObj, _sink);
			}
		} catch (IllegalArgumentException e) {
			LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "close",
					ACFConstants.RESOURCE_KEY_FAILED_ACF_PROCESS, e);
			IOException ioe = new IOException(ACFConstants.RESOURCE_KEY_FAILED_ACF_PROCESS);
			ioe.initCause(e);
			throw ioe;
		} catch (IllegalAccessException e) {
			LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "close",
					ACFConstants.RESOURCE_KEY_FAILED_ACF_PROCESS, e);
			IOException ioe = new IOException(ACFConstants.RESOURCE_KEY_FAILED_ACF_PROCESS);
			ioe.initCause(e);
			throw ioe;
		} catch (IntrospectionException e) {
			LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "close",
					ACFConstants.RESOURCE_KEY_FAILED_ACF_PROCESS, e);
			IOException ioe = new IOException(ACFConstants.RESOURCE_KEY_FAILED_ACF_PROCESS);
			ioe.initCause(e);
			throw ioe;
		} catch (InvocationTargetException e) {
			LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "close",
					ACFConstants.RESOURCE_KEY_FAILED_ACF_PROCESS, e);
			IOException ioe = new IOException(ACFConstants.RESOURCE_KEY_FAILED_ACF_PROCESS);
			ioe.initCause(e);
			throw ioe;
		} finally {
			// The wrapped stream is closed and the stream marked closed whether filtering
			// succeeded or threw.
			_os.close();
			_osClosed = true;
		}

		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(CLASS_NAME, "close");
		}
	}

	@Override
	protected final void initializeOutputStream() throws IOException {

		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLASS_NAME, "initializeOutputStream");
		}

		// An empty string default means no Content-Length was set; the buffer then starts at 32
		// bytes and grows on demand, otherwise it matches the announced length, e.g. "1024" gives
		// a 1024-byte buffer.
		String contentLengthStr = (String) GlobalContext
				.zget(ACFConstants.REQUESTKEY_OUT_CONTENT_LENGTH, "");
		if ("".equals(contentLengthStr)) {
			contentLengthStr = "32"; // default buffer size if no content-length
		} else {
			_existContentLength = true;
		}
		int contentLength = Integer.parseInt(contentLengthStr);
		_baos = new ACFByteArrayOutputStream(contentLength);
		_osInitialized = true;

		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(CLASS_NAME, "initializeOutputStream");
		}
	}

}
