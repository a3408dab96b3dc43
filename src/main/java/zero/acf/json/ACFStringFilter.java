/*
 * Runs single JSON string values through an active-content processor when the request's content
 * type is one configured for filtering. decodeString uses the inbound settings and the request
 * Content-Type. encodeString uses the outbound settings and the first response Content-Type. Both
 * methods read their settings from GlobalContext, so they act only after those keys are set for
 * the request. Each call looks up a processor and returns the processed text, or the value
 * unchanged when no filtering is needed or none was done.
 */
package zero.acf.json;

import static java.util.logging.Level.FINER;
import static java.util.logging.Level.SEVERE;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.logging.Logger;

import zero.acf.ACFException;
import zero.acf.ACFFactory;
import zero.acf.ACFProcessor;
import zero.acf.util.ACFUtil;
import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;
import zero.json.converters.JsonStringFilter;

/**
 * JSON string filter that invokes the ACF processor on string values during
 * decode and encode.
 * 
 *         Context Variables: /request/headers/in/Content-Type
 *         /request/headers/out/Content-Type#0
 */
public class ACFStringFilter implements JsonStringFilter {
	private static final String CLASS_NAME = ACFStringFilter.class
			.getCanonicalName();

	private static final Logger logger = Logger.getLogger(CLASS_NAME,
			"zero.acf.resource.messages");

	/*
	 * (non-Javadoc)
	 * 
	 * @see zero.json.converters.JsonStringFilter#decodeString(java.lang.String)
	 */
	public String decodeString(String value) {
		if (logger.isLoggable(FINER))
			logger.entering(CLASS_NAME, "decodeString", new Object[] { value });

		String ret = value;

		// Blank and whitespace-only values are returned unchanged without a processor lookup; a
		// null value fails at trim with a NullPointerException.
		if (!"".equals(value.trim())) {

			ArrayList<String> contentTypesInConfig = (ArrayList<String>) GlobalContext
					.zget("/request/acf/inbound/contentType");
			// A missing list means inbound filtering is not configured for this request, so the
			// value passes through unchanged.
			if (contentTypesInConfig != null) {
				// With no request Content-Type, the value is handled as UTF-8 HTML.
				String contentType = (String) GlobalContext
						.zget("/request/headers/in/Content-Type",
								"text/html; charset=utf-8");
				boolean acfRequired = ACFUtil.checkContentType(contentType,
						contentTypesInConfig);

				if (acfRequired) {
					String encoding = ACFUtil.getEncoding(contentType);
					String configFile = (String) GlobalContext
							.zget("/request/acf/inbound/filterRuleFile");

					StringReader reader = new StringReader(value);
					StringWriter sink = new StringWriter();

					try {
						// The full content type, parameters included, is passed to the factory.
						ACFProcessor processor = ACFFactory
								.getActiveContentProcessor(contentType,
										configFile);
						boolean processed = processor.process(reader, sink,
								encoding);
						// A false result keeps the original string rather than the sink's
						// contents.
						if (processed) {
							ret = sink.toString();
						}
					} catch (ACFException e) {
						LogHelper.log(logger, SEVERE, CLASS_NAME, "decodeString",
								"FAILED_ACF_PROCESS", e);

						// Only the cause of the ACFException is kept, wrapped in an unchecked
						// exception because the filter methods declare no checked exceptions.
						throw new RuntimeException("FAILED_ACF_PROCESS",
								e.getCause());
					}
				}
			}
		}

		if (logger.isLoggable(FINER))
			logger.exiting(CLASS_NAME, "decodeString", ret);

		return ret;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see zero.json.converters.JsonStringFilter#encodeString(java.lang.String)
	 */
	public String encodeString(String value) {
		if (logger.isLoggable(FINER))
			logger.entering(CLASS_NAME, "encodeString", new Object[] { value });

		String ret = value;

		if (!"".equals(value.trim())) {

			// Mirrors decodeString, but uses the outbound list, the outbound rule file and the
			// first outgoing Content-Type value.
			ArrayList<String> contentTypesInConfig = (ArrayList<String>) GlobalContext
					.zget("/request/acf/outbound/contentType");
			if (contentTypesInConfig != null) {
				String contentType = (String) GlobalContext
						.zget("/request/headers/out/Content-Type#0",
								"text/html; charset=utf-8");
				boolean acfRequired = ACFUtil.checkContentType(contentType,
						contentTypesInConfig);

				if (acfRequired) {
					String encoding = ACFUtil.getEncoding(contentType);
					String configFile = (String) GlobalContext
							.zget("/request/acf/outbound/filterRuleFile");

					StringReader reader = new StringReader(value);
					StringWriter sink = new StringWriter();

					try {
						ACFProcessor processor = ACFFactory
								.getActiveContentProcessor(contentType,
										configFile);
						boolean processed = processor.process(reader, sink,
								encoding);
						if (processed) {
							ret = sink.toString();
						}
					} catch (ACFException e) {
						LogHelper.log(logger, SEVERE, CLASS_NAME, "encodeString",
								"FAILED_ACF_PROCESS", e);

						throw new RuntimeException("FAILED_ACF_PROCESS",
								e.getCause());
					}
				}
			}
		}

		if (logger.isLoggable(FINER))
			logger.exiting(CLASS_NAME, "encodeString", ret);

		return ret;
	}
}
