/*
 * At the start of a request, reads the event's target, content types, rule file and JSON flag from
 * the global context, then installs active content filtering on the request, the response, or
 * both. Request parameters are filtered at once and rewritten in place. The request input and the
 * response streams are replaced by wrappers that choose their filter lazily, once the relevant
 * Content-Type is known. When JSON is filtered during encoding, the content types and rule file
 * are stored under /request/acf paths and the raw stream passes through instead of being wrapped.
 */
package zero.acf.handler;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.acf.ACFException;
import zero.acf.ACFFactory;
import zero.acf.ACFProcessor;
import zero.acf.json.JsonACFInputStream;
import zero.acf.util.ACFUtil;
import zero.core.cfadapter.OutputStreamWriter;
import zero.core.context.GlobalContext;
import zero.core.context.types.commands.BaseCommandImpl;
import zero.core.context.uri.ParsedURI;
import zero.core.logging.LogHelper;

/**
 * ACFHandler registers active content filters on the request and/or the response,
 * depending on the targets defined for the current event.
 *
 */
public class ACFHandler {
    private static final String CLASS_NAME = ACFHandler.class.getCanonicalName();
    private static final Logger logger = Logger.getLogger(CLASS_NAME);
    
    /**
     * Invoked at the beginning of a request. Reads the event's target, content types, filter rule file
     * and JSON encode flag from the global context and installs the matching request and response filters.
     * 
     */
    public void onRequestBegin() {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS_NAME, "onRequestBegin");
        }
        
        // The event must define a target; a null value makes the split below throw a
        // NullPointerException, which the ACFException handler does not catch.
        String targets = (String)GlobalContext.zget("/event/target");
        ArrayList <String> contentTypes = (ArrayList<String>)GlobalContext.zget("/event/contentType");
        String configFile = (String)GlobalContext.zget("/event/filterRuleFile");
        // The cast unboxes a Boolean, so a missing filterJsonDuringEncode entry fails with a
        // NullPointerException rather than defaulting to false.
        boolean filterJsonDuringEncode = (Boolean)GlobalContext.zget("/event/filterJsonDuringEncode");

        try{
            // Targets are underscore-separated and matched exactly, so "REQUEST_RESPONSE" enables
            // both branches, "RESPONSE" enables only the response, and "request" in lower case
            // matches neither.
            List<String> targetsList = Arrays.asList(targets.split("_"));

            // If the target includes "REQUEST", filter the request parameters and the request input
            if (targetsList.contains ("REQUEST")){ 
                // Parameters are rewritten now, while the request input is only wrapped here and
                // decided on first read.
                filterHTTPRequestParameters(configFile);
                setRequestFilter(filterJsonDuringEncode, contentTypes, configFile);
            }
            if (targetsList.contains("RESPONSE")){
                setResponseFilter(filterJsonDuringEncode, contentTypes, configFile);
            }
        }
        catch (ACFException ae){
            // The failure is logged and rethrown unchecked, so the caller sees the error instead
            // of continuing with partly installed filters.
            LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "onRequestBegin", "FAILED_ACF_REGISTRATION", ae);
            throw new RuntimeException("FAILED_ACF_REGISTRATION", ae);
        }

        if (logger.isLoggable(Level.FINER)) {
            logger.exiting(CLASS_NAME, "onRequestBegin");
        }
    }

    /**
     * filterHTTPRequestParameters: This method filters the parameters of the Server Request.
     * Each HTTP Request Parameter is passed to the ACF Processor.
     * Filtered contents replace the original values in the Global context.
     * @param configFile: filter rule configuration file
     * @throws ACFException
     */
    private static final void filterHTTPRequestParameters(String configFile)
            throws ACFException {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS_NAME, "filterHTTPRequestParameters",
                    new Object[] { configFile });
        }

        // Only the charset comes from the request header; when the header is absent the default
        // "text/html; charset=utf-8" supplies it.
        String ct = (String) GlobalContext.zget("/request/headers/in/Content-Type", "text/html; charset=utf-8");
        String encoding = ACFUtil.getEncoding(ct);

        // The processor is always built for text/html, so every parameter is filtered as HTML
        // whatever the request's own content type is.
        ct = "text/html";
        ACFProcessor processor = ACFFactory.getActiveContentProcessor(ct, configFile);
        // Each listed entry is used directly as a context key for both reading and writing the
        // parameter value, and each value must be a String for the cast below.
        List<String> paramsList = GlobalContext.zlist("/request/params");
        for (String param : paramsList) {
            String paramValue = (String) GlobalContext.zget(param);
            String filtered = processor.process(paramValue, encoding);
            // A non-null result replaces the stored value; null leaves the original parameter
            // unchanged.
            if (filtered != null) {
                if (logger.isLoggable(Level.FINER)) {
                    LogHelper.log(logger, Level.FINER, 
                            CLASS_NAME, "filterHTTPRequestParameters", 
                            "Found active contents: " + paramValue);
                }
                GlobalContext.zput(param, filtered);
            } else{
                if (logger.isLoggable(Level.FINER)) {
                    LogHelper.log(logger, Level.FINER, 
                            CLASS_NAME, "filterHTTPRequestParameters",
                            "No active content: " + paramValue);
                }
            }
        }
        if (logger.isLoggable(Level.FINER)) {
            logger.exiting(CLASS_NAME, "filterHTTPRequestParameters");
        }
    } //end: filterHTTPRequestParameters

    /**
     * Stores the configured content types and rule file under the inbound paths when request is
     * true, otherwise under the outbound paths; it is called only in place of wrapping a stream,
     * when JSON is filtered during encoding.
     */
    private static final void setProperty4JsonStringFilter(
            boolean request,
            ArrayList<String> contentTypes,
            String configFile) {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS_NAME, "setProperty4JsonStringFilter", 
                    new Object[]{ request, contentTypes, configFile });
        }

        if (request) {
            GlobalContext.zput("/request/acf/inbound/contentType", contentTypes);
            GlobalContext.zput("/request/acf/inbound/filterRuleFile", configFile);
        }else {
            GlobalContext.zput("/request/acf/outbound/contentType", contentTypes);
            GlobalContext.zput("/request/acf/outbound/filterRuleFile", configFile);
        }

        if (logger.isLoggable(Level.FINER)) {
            logger.exiting(CLASS_NAME, "setProperty4JsonStringFilter");
        }
    }

    /**
     * This method sets an ACF Filter on top of the Server Request.
     * The created filter is registered with the Global Context ["/request/input"].
     * @param contentTypes: content type as configured
     * @param configFile
     * @throws ACFException 
     */
    private static final void setRequestFilter(
            final boolean filterJsonDuringEncode,
            final ArrayList<String> contentTypes,
            final String configFile)
            throws ACFException {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS_NAME, "setRequestFilter", 
                    new Object[] { filterJsonDuringEncode, contentTypes, configFile });
        }

        // The original stream is read before the put below; after the put, this path returns the
        // wrapper command rather than the raw stream.
        final InputStream is = (InputStream) GlobalContext.zget("/request/input");
        // The command defers the filtering decision until the first get, so the Content-Type
        // header is checked when the input is first read rather than now.
        GlobalContext.zput("/request/input", new BaseCommandImpl() {
            // Caches the stream chosen on the first get; null means no choice has been made yet.
            Object value = null;
            final InputStream originalIs = is;
            final boolean filterJsonDuringEncodeInConfig = filterJsonDuringEncode;
            final ArrayList <String> contentTypesInConfig = contentTypes;
            final String configFileInConfig = configFile;

            @Override
            public <T> T get(ParsedURI parsedUri) {
                // The choice is made once and then reused. If the original stream is null, value
                // stays null and the check reruns on every get.
                if (value == null) {
                    String contentType = (String) GlobalContext.zget("/request/headers/in/Content-Type", "text/html; charset=utf-8");
                    // The request header, or "text/html; charset=utf-8" when absent, is compared
                    // by ACFUtil.checkContentType with the configured list; no match means the raw
                    // stream is returned unfiltered.
                    boolean acfRequired = ACFUtil.checkContentType(contentType, contentTypesInConfig);
                    if (acfRequired) {
                        // Either leave filtering to the JSON encoder or wrap the input in a filtering stream.
                        if (filterJsonDuringEncodeInConfig) {
                            // Only the inbound properties are recorded, and the raw stream is
                            // returned without filtering.
                            ACFHandler.setProperty4JsonStringFilter(true, contentTypesInConfig, configFileInConfig);
                            value = originalIs;
                        }
                        else {
                            value = new JsonACFInputStream(originalIs, contentType, contentTypesInConfig, configFileInConfig);
                        }
                    } else {
                        value = originalIs;
                    }
                }
                return (T) value;
            }

            @Override
            public <V, X> V put(ParsedURI parsedUri, X newValue) {
                // A put replaces the cached value outright; a later get returns it without any
                // content-type check, unless the new value is null.
                value = newValue;
                return (V) value;
            }

            @Override
            public <T> T dump(ParsedURI parsedUri) {
                // Dump only reports state and never triggers the lazy choice, so before the first
                // get it yields a placeholder string.
                if (value == null) {
                    return (T) "Value not Initialized";
                }
                else {
                    return (T) value;
                }
            }
        });

        if (logger.isLoggable(Level.FINER)) {
            logger.exiting(CLASS_NAME, "setRequestFilter");
        }
    }

    private static final void setResponseFilter(
            boolean filterJsonDuringEncode,
            ArrayList<String> contentTypes,
            String configFile)
            throws ACFException {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS_NAME, "setResponseFilter", new Object[] { filterJsonDuringEncode, contentTypes, configFile });
        }

        // The original stream and writer are captured before being replaced so the facade can
        // write through to them.
        OutputStream os = (OutputStream) GlobalContext.zget("/request/outputStream");
        Writer sink = (Writer) GlobalContext.zget("/request/writer");

        // Unlike the request side, the outbound properties are stored immediately, whatever the
        // response content type turns out to be.
        if (filterJsonDuringEncode) {
            setProperty4JsonStringFilter(false, contentTypes, configFile);
        }

        // Both the output stream and the writer are replaced, and the new writer encodes into the
        // same facade, so text written through either path reaches the same filter.
        OutputStream stream = new ACFOutputStreamFacade(os, sink, filterJsonDuringEncode, contentTypes, configFile);
        GlobalContext.zput("/request/outputStream", stream);
        GlobalContext.zput("/request/writer", new PrintWriter(new OutputStreamWriter(stream)));

        if (logger.isLoggable(Level.FINER)) {
            logger.exiting(CLASS_NAME, "setResponseFilter");
        }
    }
}
