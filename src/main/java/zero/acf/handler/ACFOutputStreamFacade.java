/*
 * Stands in for the response output stream and postpones choosing its real target until the first
 * write, flush or close, when the outgoing Content-Type is known. It then delegates to an HTML
 * filter stream, a JSON filter stream, or the original stream, and keeps that choice for every
 * later call. Files sent through write(File, boolean) go through the same chosen stream via
 * FileServer.
 */
package zero.acf.handler;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.acf.html.HTMLACFOutputStream;
import zero.acf.json.JsonACFOutputStream;
import zero.acf.util.ACFUtil;
import zero.core.cfadapter.ZeroOutputStream;
import zero.core.context.GlobalContext;
import zero.core.fileserver.FileServer;

public class ACFOutputStreamFacade extends OutputStream implements ZeroOutputStream {
    private static final String CLASS_NAME = ACFOutputStreamFacade.class.getCanonicalName();
    private static final Logger logger = Logger.getLogger(CLASS_NAME);
    private OutputStream parent;
    private Writer sink;
    /**
     * Null until the first write, flush or close; once set, it is never replaced.
     */
    private OutputStream delegatedStream;
    
    private boolean filterJsonDuringEncodeInConfig;
    private ArrayList<String> contentTypesInConfig;
    private String configFileInConfig;
    
    public ACFOutputStreamFacade(OutputStream parent, Writer sink, boolean filterJsonDuringEncode, 
            ArrayList<String> contentTypesInConfig, String configFileInConfig) {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS_NAME, "<init>", "parent[" + parent + "] " +
                            "filterJsonDuringEncode[" + filterJsonDuringEncode+ "] " +
                            "contentTypesInConfig[" + contentTypesInConfig + "] " +
                            "configFileInConfig ["+ configFileInConfig + "]");
        }
        this.parent = parent;
        this.sink = sink;
        this.filterJsonDuringEncodeInConfig = filterJsonDuringEncode;
        this.contentTypesInConfig = contentTypesInConfig;
        this.configFileInConfig = configFileInConfig;
        if (logger.isLoggable(Level.FINER)) {
            logger.exiting(CLASS_NAME, "<init>");
        }
    }
    
    @Override
    public void close() throws IOException {
        // OutputStream's own close does nothing, so the real close happens on the delegate, which
        // is chosen here if nothing was written before.
        super.close();
        initOutputStream();
        delegatedStream.close();
    }
    
    @Override
    public void flush() throws IOException {
        super.flush();
        initOutputStream();
        delegatedStream.flush();
    }
    
    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        initOutputStream();
        delegatedStream.write(b, off , len);
    }

    @Override
    public void write(byte[] b) throws IOException {
        initOutputStream();
        delegatedStream.write(b);
    }

    @Override
    public void write(int b) throws IOException {
        initOutputStream();
        delegatedStream.write(b);
    }

    @Override
    public void write(File file, boolean included) throws IOException {
        // Files are streamed onto the chosen delegate, so served file content passes through the
        // same filter as other output.
        initOutputStream();
        FileServer.sendFile(delegatedStream, file, included);
    }
    
    private void initOutputStream() {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS_NAME, "initOutputStream", "init ouput stream");
        }
        if (delegatedStream != null) {
            return;
        }

        // Only the first outgoing Content-Type value at the time of first use counts, so headers
        // set afterwards do not change the choice. When unset, the default "text/html;
        // charset=utf-8" is used.
        String contentType = (String) GlobalContext.zget("/request/headers/out/Content-Type#0", "text/html; charset=utf-8");
        boolean acfRequired = ACFUtil.checkContentType(contentType, contentTypesInConfig);
        
        if (logger.isLoggable(Level.FINER)) {
            logger.logp(Level.FINER, CLASS_NAME, "initOutputStream", "content type->" + contentType + " acf required->" + acfRequired );
        }
        
        if (acfRequired) {
            // A prefix match sends "text/html; charset=utf-8" to the HTML filter; any other
            // configured type, such as "application/json", takes the JSON branch.
            if (contentType.startsWith("text/html")) {
                delegatedStream = new HTMLACFOutputStream(
                        parent, sink, contentType, contentTypesInConfig, configFileInConfig);
            }
            else{
                // JSON Stream filter
                if (filterJsonDuringEncodeInConfig) {
                    // With JSON filtered during encoding, bytes pass through unchanged, relying on
                    // the outbound properties recorded by ACFHandler.setResponseFilter.
                    delegatedStream = parent;
                }
                else {
                    delegatedStream = new JsonACFOutputStream(
                                        parent, sink, contentType, contentTypesInConfig, configFileInConfig);
                }
            }
        }
        else {
            // Content types not in the configured list are written straight to the original
            // stream.
            delegatedStream = parent;
        }
        
        if (logger.isLoggable(Level.FINER)) {
            logger.exiting(CLASS_NAME, "initOutputStream", "delegatedStream->" + delegatedStream);
        }
    }
}
