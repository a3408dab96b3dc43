/*
 * Abstract base for filtering output streams, holding the underlying stream, the writer, the
 * response content type, the configured content types and the rule file, all fixed at
 * construction. Subclasses must supply every write variant, close, and an initializeOutputStream
 * hook.
 */
package zero.acf.handler;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class ACFOutputStream extends OutputStream{
    private static final String CLASS_NAME = ACFOutputStream.class.getCanonicalName();
    private static final Logger logger = Logger.getLogger(CLASS_NAME, "zero.acf.resource.messages");
    protected final OutputStream _os;
    protected final Writer _sink;
    protected final String _contentType;
    protected final ArrayList<String> _contentTypesInConfig;
    protected final String _configFile;

    public ACFOutputStream(OutputStream os, Writer sink, 
            String contentType, ArrayList<String> contentTypesInConfig, String configFile) {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS_NAME, "Constructor", new Object[] {os, sink, contentType, contentTypesInConfig, configFile });
        }

        _os = os;
        _sink = sink;
        _contentType = contentType;
        _contentTypesInConfig = contentTypesInConfig;
        _configFile = configFile;

        if (logger.isLoggable(Level.FINER)) {
            logger.exiting(CLASS_NAME, "Constructor");
        }
    }

    /**
     * Redeclaring write(byte[]) as abstract removes OutputStream's default that forwards to the
     * three-argument write, so each subclass must implement all three forms and close itself.
     */
    public abstract void write(int b) throws IOException;
    public abstract void write(byte[] b) throws IOException;
    public abstract void write(byte[] b, int off, int len) throws IOException;
    public abstract void close() throws IOException;
    protected abstract void initializeOutputStream() throws IOException;
}
