/*
 * Wraps a JSON request body and serves a rewritten copy of it. On the first read call,
 * initializeInputStream stores the inbound content-type list and rule file in GlobalContext, where
 * ACFStringFilter.decodeString looks them up. It then decodes the whole wrapped stream with
 * Json.decode and encodes the result back into an in-memory buffer in the request's encoding.
 * Every later read copies from that buffer, tracking its position with _inputOff against
 * _inputLen, and close closes only the wrapped stream.
 */
package zero.acf.json;

import static java.util.logging.Level.FINER;
import static java.util.logging.Level.SEVERE;

import java.beans.IntrospectionException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.logging.Logger;

import zero.acf.util.ACFByteArrayOutputStream;
import zero.acf.util.ACFUtil;
import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;
import zero.json.Json;

public class JsonACFInputStream extends InputStream {
	private static final String CLASS_NAME = JsonACFInputStream.class
			.getCanonicalName();

	private static final Logger logger = Logger.getLogger(CLASS_NAME,
			"zero.acf.resource.messages");

	private final InputStream _is;

	private final String _contentType;

	private final ArrayList<String> _contentTypesInConfig;

	private final String _configFile;

	/**
	 * Backing array of the re-encoded body; only indices below _inputLen hold content.
	 */
	private byte[] _input;

	/**
	 * Next byte to hand out; reaching _inputLen means end of stream.
	 */
	private int _inputOff;

	private int _inputLen;

	private boolean _isInitialized;

	private boolean _isClosed;

	public JsonACFInputStream(InputStream is, String contentType,
			ArrayList<String> contentTypesInConfig, String configFile) {
		if (logger.isLoggable(FINER)) {
			logger.entering(CLASS_NAME, "Constructor", new Object[] { is,
					contentTypesInConfig, configFile });
		}

		_is = is;
		_isClosed = false;
		_isInitialized = false;
		_contentType = contentType;
		_contentTypesInConfig = contentTypesInConfig;
		_configFile = configFile;

		if (logger.isLoggable(FINER)) {
			logger.exiting(CLASS_NAME, "Constructor");
		}
	}

	public int read() throws IOException {
		if (logger.isLoggable(FINER)) {
			logger.entering(CLASS_NAME, "read");
		}

		if (!_isInitialized)
			initializeInputStream();

		int value = -1;

		// Masking turns the signed byte into 0..255, e.g. byte -1 becomes 255, so a data byte is
		// never confused with the -1 end marker.
		if (_inputOff < _inputLen)
			value = _input[_inputOff++] & 0xFF;

		if (logger.isLoggable(FINER)) {
			logger.exiting(CLASS_NAME, "read", value);
		}

		return value;
	}

	public int read(byte[] b) throws IOException {
		if (logger.isLoggable(FINER)) {
			int len = (b == null) ? 0 : b.length;
			logger.entering(CLASS_NAME, "read", new Object[] { b, len });
		}

		if (b == null) {
			throw new NullPointerException();
		}

		if (!_isInitialized)
			initializeInputStream();

		// Bytes left in the buffer: none left gives -1, otherwise at most b.length are copied,
		// e.g. with 10 left a 4-byte array receives 4 and 6 remain.
		int count = _inputLen - _inputOff;
		if (count == 0)
			count = -1;
		else {
			if (count > b.length)
				count = b.length;

			System.arraycopy(_input, _inputOff, b, 0, count);
			_inputOff += count;
		}

		if (logger.isLoggable(FINER)) {
			logger.exiting(CLASS_NAME, "read", count);
		}

		return count;
	}

	public int read(byte[] b, int off, int len) throws IOException {
		if (logger.isLoggable(FINER)) {
			logger.entering(CLASS_NAME, "read", new Object[] { b, off, len });
		}

		// The argument checks follow the InputStream contract; the (off + len) < 0 test catches
		// int overflow.
		if (b == null) {
			throw new NullPointerException();
		} else if ((off < 0) || (off > b.length) || (len < 0)
				|| ((off + len) > b.length) || ((off + len) < 0)) {
			throw new IndexOutOfBoundsException();
		} else if (len == 0) {
			if (logger.isLoggable(FINER)) {
				logger.exiting(CLASS_NAME, "read", "0");
			}
			// A zero-length request returns 0 before initialization, so it does not trigger
			// decoding of the body.
			return 0;
		}

		if (!_isInitialized)
			initializeInputStream();

		int count = _inputLen - _inputOff;
		if (count == 0)
			count = -1;
		else {
			int limit = len;
			if (len > (b.length - off)) {
				limit = b.length - off;
			}

			if (count > limit)
				count = limit;

			System.arraycopy(_input, _inputOff, b, off, count);
			_inputOff += count;
		}

		if (logger.isLoggable(FINER)) {
			logger.exiting(CLASS_NAME, "read", count);
		}

		return count;
	}

	public void close() throws IOException {
		if (logger.isLoggable(FINER))
			logger.entering(CLASS_NAME, "close");

		// Closing before any read closes the wrapped stream without decoding it.
		if (!_isInitialized && !_isClosed) {
			if (logger.isLoggable(FINER)) {
				LogHelper.log(logger, FINER, CLASS_NAME, "close", "skipping decode since inputstream has not be initialized");
			}
			_is.close();
			_isClosed = true;
		} else if (_isClosed) {
			if (logger.isLoggable(FINER)) {
				LogHelper.log(logger, FINER, CLASS_NAME, "close", "skipping close since inputstream has already closed");
			}
		} else {
			// After initialization only the wrapped stream is closed; the buffer in _input is left
			// as it is.
			_is.close();
			_isClosed = true;
		}

		if (logger.isLoggable(FINER))
			logger.exiting(CLASS_NAME, "close");
	}

	private final void initializeInputStream() throws IOException {
		if (logger.isLoggable(FINER))
			logger.entering(CLASS_NAME, "initializeInputStream");

		// These settings are stored before decoding so they are already present while Json.decode
		// and Json.encode run.
		GlobalContext.zput("/request/acf/inbound/contentType",
				_contentTypesInConfig);
		GlobalContext.zput("/request/acf/inbound/filterRuleFile", _configFile);

		String encoding = ACFUtil.getEncoding(_contentType);

		// Default-sized buffer, since the length of the re-encoded body is not known in advance.
		ACFByteArrayOutputStream os = new ACFByteArrayOutputStream();
		Writer sink = new OutputStreamWriter(os, encoding);

		try {
			// The wrapped stream is decoded as a whole here, so the first read waits for the
			// entire body to be decoded and re-encoded.
			Object jsonObj = Json.decode(_is);

			Json.encode(jsonObj, sink);
		} catch (IllegalArgumentException e) {
			// Each of the four failures from decoding or encoding is logged and rethrown as an
			// IOException carrying the original exception as its cause, so read keeps its
			// IOException signature.
			LogHelper.log(logger, SEVERE, CLASS_NAME, "initializeInputStream",
					"FAILED_ACF_PROCESS", e);
			IOException ioe = new IOException("FAILED_ACF_PROCESS");
			ioe.initCause(e);
			throw ioe;
		} catch (IllegalAccessException e) {
			LogHelper.log(logger, SEVERE, CLASS_NAME, "initializeInputStream",
					"FAILED_ACF_PROCESS", e);
			IOException ioe = new IOException("FAILED_ACF_PROCESS");
			ioe.initCause(e);
			throw ioe;
		} catch (IntrospectionException e) {
			LogHelper.log(logger, SEVERE, CLASS_NAME, "initializeInputStream",
					"FAILED_ACF_PROCESS", e);
			IOException ioe = new IOException("FAILED_ACF_PROCESS");
			ioe.initCause(e);
			throw ioe;
		} catch (InvocationTargetException e) {
			LogHelper.log(logger, SEVERE, CLASS_NAME, "initializeInputStream",
					"FAILED_ACF_PROCESS", e);
			IOException ioe = new IOException("FAILED_ACF_PROCESS");
			ioe.initCause(e);
			throw ioe;
		}

		_input = os._buf;
		_inputOff = 0;
		_inputLen = os._length;

		// Set only on success; after a failure, the next read repeats the decode against whatever
		// remains in the wrapped stream.
		_isInitialized = true;

		if (logger.isLoggable(FINER))
			logger.exiting(CLASS_NAME, "initializeInputStream");
	}
}
