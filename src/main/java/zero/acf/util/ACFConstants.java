/*
 * Holds the string keys shared by the content filter classes: the message resource bundle name,
 * config event paths, request context paths for filter settings and outgoing headers, charset
 * defaults, and message keys for logged errors.
 */
package zero.acf.util;

/**
 * 
 * Defines constants that can be used with Content Filters (ACF)
 * 
 */
public class ACFConstants {

	public static final String RESOURCE = "zero.acf.resource.messages";

	public static final String CONFIG = "config";

	public static final String CONFIGKEY_ACF_TARGET = "/event/target"; // inbound
																		// or
																		// outbound
	public static final String CONFIGKEY_ACF_FILTERRULE_FILE = "/event/filterRuleFile";

	public static final String CONFIGKEY_ACF_CONTENT_TYPE = "/event/contentType";
	public static final String CONFIGKEY_ACF_FILTER_JSON_DURING_ENCODE = "/event/filterJsonDuringEncode";

	public static final String REQUESTKEY_ACF_INBOUND_CONTENT_TYPE = "/request/acf/inbound/contentType";
	public static final String REQUESTKEY_ACF_INBOUND_FILTERRULR_FILE = "/request/acf/inbound/filterRuleFile";

	public static final String REQUESTKEY_ACF_OUTBOUND_CONTENT_TYPE = "/request/acf/outbound/contentType";
	public static final String REQUESTKEY_ACF_OUTBOUND_FILTERRULR_FILE = "/request/acf/outbound/filterRuleFile";

	public static final String REQUESTKEY_IN_CONTENT_TYPE = "/request/headers/in/Content-Type";
	public static final String REQUESTKEY_OUT_CONTENT_TYPE = "/request/headers/out/Content-Type#0";
	/**
	 * JsonACFOutputStream reads this to size its buffer and, when it is present, rewrites it with
	 * the length of the filtered output.
	 */
	public static final String REQUESTKEY_OUT_CONTENT_LENGTH = "/request/headers/out/Content-Length#0";

	/**
	 * ACFUtil searches a Content-Type value for this word to locate and strip the charset
	 * parameter.
	 */
	public static final String CHARSET = "charset";
	/**
	 * Returned by ACFUtil.getEncoding when a content type names no charset.
	 */
	public static final String DEFAULT_CHARACTER_SET = "utf-8";
	public static final String DEFAULT_HTML_CONTENT_TYPE = "text/html";

	// Resource Keys
	public static final String RESOURCE_KEY_CONFIG_FILE_NOT_FOUND = "CONFIG_FILE_NOT_FOUND";
	public static final String RESOURCE_KEY_FAILED_ACF_REGISTRATION = "FAILED_ACF_REGISTRATION";
	public static final String RESOURCE_KEY_FAILED_ACF_INSTANTIATION = "FAILED_ACF_INSTANTIATIATION";
	public static final String RESOURCE_KEY_NO_ACTIVE_CONTENT = "NO_ACTIVE_CONTENT";
	/**
	 * Used both as the logged message key and as the IOException message when JSON filtering
	 * fails.
	 */
	public static final String RESOURCE_KEY_FAILED_ACF_PROCESS = "FAILED_ACF_PROCESS";

	/**
	 * Private constructor, so the class is only a holder of constants.
	 */
	private ACFConstants() {
	}
}
