/*
 * Buffers everything written to it and, on close, runs the buffered bytes through an
 * active-content processor before passing them on. Each write overload calls
 * initializeOutputStream on first use, which sizes the buffer from the outgoing Content-Length
 * value in GlobalContext, works out the encoding and creates the processor. The bytes then collect
 * in _baos. close decodes that buffer as text. When a length was known, it rewrites the text into
 * a second buffer, resets Content-Length to the new length and writes that buffer to the wrapped
 * stream; otherwise the processor writes straight to the sink.
 */
package zero.acf.html;

import static java.util.logging.Level.FINER;
import static java.util.logging.Level.SEVERE;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.logging.Logger;

import zero.acf.ACFException;
import zero.acf.ACFFactory;
import zero.acf.ACFProcessor;
import zero.acf.handler.ACFOutputStream;
import zero.acf.util.ACFByteArrayOutputStream;
import zero.acf.util.ACFUtil;
import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;

/**
 * Process content from buffer and write to original output stream. We know the
 * content length of the body (thru "Content-Length" header) from the
 * application. However, we must include the "Content-Length" header in our
 * response with the "Content-Length" header equal to the cleansed output values
 * (which may not be equal to the original "Content-Length" values from the
 * application).
 * 
 */
public class HTMLACFOutputStream extends ACFOutputStream {
	private static final String CLASS_NAME = HTMLACFOutputStream.class
			.getCanonicalName();

	private static final Logger logger = Logger.getLogger(CLASS_NAME,
			"zero.acf.resource.messages");

	/**
	 * Created on the first write and still null before it, so close must not reach it while
	 * _osInitialized is false.
	 */
	private ACFProcessor _processor;

	private String _encoding;

	/**
	 * Holds every byte written since initialization; close reads its _buf and _length fields
	 * directly, and only the first _length bytes of _buf are content.
	 */
	private ACFByteArrayOutputStream _baos;

	private boolean _osInitialized;

	/**
	 * Set once the wrapped stream is closed, so a second close returns without touching it.
	 */
	private boolean _osClosed;

	/**
	 * True when the application had set a Content-Length; it selects the branch in close that
	 * buffers the result and recalculates the header.
	 */
	private boolean _existContentLength;

	public HTMLACFOutputStream(OutputStream os, Writer sink, String contentType,
			ArrayList<String> contentTypesInConfig, String configFile) {
		super(os, sink, contentType, contentTypesInConfig, configFile);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.io.OutputStream#write(int)
	 */
	public void write(int b) throws IOException {
		if (logger.isLoggable(FINER))
			logger.entering(CLASS_NAME, "write", new Object[] { b });

		// Setup is done here rather than in the constructor, so the Content-Length header is read
		// only once the application starts writing the body.
		if (!_osInitialized)
			initializeOutputStream();

		_baos.write(b);

		if (logger.isLoggable(FINER)) {
			logger.exiting(CLASS_NAME, "write");
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.io.OutputStream#write(byte[])
	 */
	public void write(byte[] b) throws IOException {
		if (logger.isLoggable(FINER)) {
			int len = (b == null) ? 0 : b.length;
			logger.entering(CLASS_NAME, "write", new Object[] { b, len });
		}
		if (b == null) {
			throw new NullPointerException();
		}

		if (!_osInitialized)
			initializeOutputStream();

		_baos.write(b);

		if (logger.isLoggable(FINER)) {
			logger.exiting(CLASS_NAME, "write");
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.io.OutputStream#write(byte[], int, int)
	 */
	public void write(byte[] b, int off, int len) throws IOException {
		if (logger.isLoggable(FINER))
			logger.entering(CLASS_NAME, "write", new Object[] { b, off, len });

		// The checks follow the OutputStream contract; the (off + len) < 0 test catches int
		// overflow, e.g. off 1 and len Integer.MAX_VALUE add up to a negative number.
		if (b == null) {
			throw new NullPointerException();
		} else if ((off < 0) || (off > b.length) || (len < 0) ||
				((off + len) > b.length) || ((off + len) < 0)) {
			throw new IndexOutOfBoundsException();
		} else if (len == 0) {
			// A zero-length write returns before lazy setup, so it creates neither a buffer nor a
			// processor.
			if (logger.isLoggable(FINER)) {
				logger.exiting(CLASS_NAME, "write");
			}
		    return;
		}
		
		if (!_osInitialized)
			initializeOutputStream();

		_baos.write(b, off, len);
		
		if (logger.isLoggable(FINER)) {
			logger.exiting(CLASS_NAME, "write");
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.io.OutputStream#close()
	 */
	public void close() throws IOException {
		if (logger.isLoggable(FINER)) {
			logger.entering(CLASS_NAME, "close");
		}

		if (_osClosed) {
			if (logger.isLoggable(FINER)) {
				LogHelper.log(logger, FINER, CLASS_NAME, "close", "skipping close since outputstream has already closed");
				
				logger.exiting(CLASS_NAME, "close");
			}
			return;
		}
		
		// Nothing was ever written, so there is no buffer or processor; the wrapped stream is
		// closed without any content.
		if (!_osInitialized) {
			if (logger.isLoggable(FINER)) {
				LogHelper.log(logger, FINER, CLASS_NAME, "close", "skipping close since outputstream has not be initialized");
				
				logger.exiting(CLASS_NAME, "close");
			}
			_os.close();
			_osClosed = true;
			return;
		}

		byte[] bytes = _baos._buf;
		int byteslen = _baos._length;

		ByteArrayInputStream is = new ByteArrayInputStream(bytes, 0, byteslen);
		Reader reader = new InputStreamReader(is, _encoding);

		try {
			if (_existContentLength) {

				// The output buffer starts at the input size because the cleansed body may differ
				// in length.
				ACFByteArrayOutputStream os = new ACFByteArrayOutputStream(
						byteslen);
				Writer sink = new OutputStreamWriter(os, _encoding);

				boolean ret = _processor.process(reader, sink, _encoding);

				// Defaults to the untouched input and is replaced only when process returns true,
				// e.g. 1500 buffered bytes are sent as they are with Content-Length 1500 when
				// process returns false.
				byte[] res = bytes;
				int resLen = byteslen;

				if (ret) {
					res = os._buf;
					resLen = os._length;
				} else {
					if (logger.isLoggable(FINER)) {
						LogHelper.log(logger, FINER, CLASS_NAME, "close", "NO_ACTIVE_CONTENT");
					}
				}

				// The outgoing Content-Length is overwritten with the length actually written,
				// which can differ from the value read in initializeOutputStream.
				GlobalContext.zput(
						"/request/headers/out/Content-Length#0", Integer
								.toString(resLen));
				_os.write(res, 0, resLen);
				
			} else {
				// With no known length there is no header to update, so the processor writes to
				// the sink directly.
				boolean ret = _processor.process(reader, _sink, _encoding);

				if (!ret) { //no active content
					if (logger.isLoggable(FINER)) {
						LogHelper.log(logger, FINER, CLASS_NAME, "close", "NO_ACTIVE_CONTENT");
					}
				}
			}
		} catch (ACFException e) {
			LogHelper.log(logger, SEVERE, CLASS_NAME, "close",
					"FAILED_ACF_PROCESS", e);

			// The failure is rethrown as an IOException; _os is still closed.
			Throwable t = e.getCause();

			// An IOException underneath the ACF failure is rethrown as it is; any other cause is
			// wrapped, so the method keeps its IOException signature.
			if (t instanceof IOException)
				throw (IOException) t;
			else {
				IOException ioe = new IOException("FAILED_ACF_PROCESS");
		        ioe.initCause(e);
		        throw ioe;
			}
			
		} finally {
			_os.close();
			_osClosed = true;
		}

		if (logger.isLoggable(FINER)) {
			logger.exiting(CLASS_NAME, "close");
		}
	}

	protected final void initializeOutputStream() throws IOException {
		if (logger.isLoggable(FINER))
			logger.entering(CLASS_NAME, "initializeOutputStream");

		// An empty string marks a missing header: no Content-Length gives a 32-byte starting
		// buffer, while "1500" gives a 1500-byte buffer and sets _existContentLength.
		String contentLengthStr = (String) GlobalContext.zget(
				"/request/headers/out/Content-Length#0", "");
		int contentLength;

		/*
		 * When the content length is not known, initialize the buffer to a
		 * small size.
		 */
		if ("".equals(contentLengthStr)) {
			contentLengthStr = "32";
		} else {
			_existContentLength = true;
		}

		contentLength = Integer.parseInt(contentLengthStr);

		_baos = new ACFByteArrayOutputStream(contentLength);

		// The encoding and the bare content type are both derived from the full content type
		// string passed to the constructor.
		_encoding = ACFUtil.getEncoding(_contentType);
		String ct = ACFUtil.getContentType(_contentType);
		try {
			_processor = ACFFactory.getActiveContentProcessor(ct, _configFile);
		} catch (ACFException e) {
			LogHelper.log(logger, SEVERE, CLASS_NAME, "close",
					"FAILED_ACF_INSTANTIATIATION", e);

			IOException ioe = new IOException("FAILED_ACF_INSTANTIATIATION");
	        ioe.initCause(e.getCause());
	        throw ioe;
		}

		// Set only after the processor exists, so a failed lookup leaves the stream uninitialized
		// and the next write runs setup again.
		_osInitialized = true;

		if (logger.isLoggable(FINER))
			logger.exiting(CLASS_NAME, "initializeOutputStream");
	}
}
