/*
 * Static helpers that parse a Content-Type value: one extracts the charset, one returns the media
 * type without parameters, and one tests whether a type begins with any configured type. All three
 * call methods on their string argument, so they require a non-null value.
 */
package zero.acf.util;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * 
 * Util
 * 
 */
public class ACFUtil {

	private static final String CLASS_NAME = ACFUtil.class.getCanonicalName();
	private static final Logger logger = Logger.getLogger(CLASS_NAME, ACFConstants.RESOURCE);

	private ACFUtil() {
	}

	public static final String getEncoding(final String contentType) {

		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLASS_NAME, "getEncoding", new Object[] { contentType });
		}

		// Takes everything after "charset=": for "application/json; charset=UTF-8", pos is 18 and
		// start is 26, giving "UTF-8"; a value with no charset yields utf-8.
		int pos = contentType.indexOf(ACFConstants.CHARSET);
		String charset;
		if (pos > 0) {
			int start = pos + ACFConstants.CHARSET.length() + 1;
			charset = contentType.substring(start);
		} else {
			charset = ACFConstants.DEFAULT_CHARACTER_SET;
		}

		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(CLASS_NAME, "getEncoding", charset);
		}
		
		return charset;
	}

	public static final String getContentType(final String contentType) {

		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLASS_NAME, "getContentType", new Object[] { contentType });
		}

		int pos = contentType.indexOf(ACFConstants.CHARSET);
		String type;
		if (pos > 0) {
			// Cuts at the first semicolon, so "application/json; charset=UTF-8" gives
			// "application/json".
			pos = contentType.indexOf(';');
			type = contentType.substring(0, pos);
		} else {
			type = contentType;
		}
		
		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(CLASS_NAME, "getContentType", type);
		}
		
		return type;
	}

	public static final boolean checkContentType(final String ct, final ArrayList<String> contentTypes) {

		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLASS_NAME, "checkContentType", new Object[] { ct, contentTypes });
		}

		boolean included = false;
		for (String contentType : contentTypes) {
			// This is a prefix match, so a configured "application/json" also accepts
			// "application/json; charset=UTF-8"; an empty list returns false.
			included = (ct.startsWith(contentType));
			if (included) {
				break;
			}

		}

		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(CLASS_NAME, "checkContentType", Boolean.valueOf(included));
		}
		
		return included;
	}

}
