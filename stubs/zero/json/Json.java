/*
 * Stand-in for the web framework's JSON codec. Parsing and writing are handed on to jackson-databind;
 * each string value passes through every registered JsonStringFilter (decodeString while decoding,
 * encodeString while encoding).
 */
package zero.json;

import java.beans.IntrospectionException;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import zero.json.converters.JsonStringFilter;

public class Json {

	private static final ObjectMapper mapper = new ObjectMapper()
			.disable(JsonParser.Feature.AUTO_CLOSE_SOURCE)
			.disable(JsonGenerator.Feature.AUTO_CLOSE_TARGET);

	private static final List<JsonStringFilter> filters = new ArrayList<JsonStringFilter>();

	static {
		for (JsonStringFilter filter : ServiceLoader.load(JsonStringFilter.class)) {
			filters.add(filter);
		}
	}

	private Json() {
	}

	public static Object decode(InputStream in) throws IOException {
		return decode(in, false);
	}

	/**
	 * Decodes a Map, List, String, Number, Boolean or null; malformed JSON gives
	 * IllegalArgumentException.
	 * 
	 * @param ordered whether the members of an object keep their order
	 */
	public static Object decode(InputStream in, boolean ordered) throws IOException {
		Object value;
		try {
			value = mapper.readValue(in, Object.class);
		} catch (JsonProcessingException e) {
			throw new IllegalArgumentException(e.getMessage(), e);
		}
		return filter(value, true, ordered);
	}

	/**
	 * Writes the value as JSON and flushes the writer without closing it.
	 */
	public static void encode(Object value, Writer out)
			throws IOException, IllegalAccessException, IntrospectionException, InvocationTargetException {
		mapper.writeValue(out, filter(mapper.convertValue(value, Object.class), false, true));
		out.flush();
	}

	private static Object filter(Object value, boolean decoding, boolean ordered) {
		if (value instanceof String) {
			String s = (String) value;
			for (JsonStringFilter filter : filters) {
				s = decoding ? filter.decodeString(s) : filter.encodeString(s);
			}
			return s;
		}
		if (value instanceof List) {
			List<Object> list = new ArrayList<Object>();
			for (Object item : (List<?>) value) {
				list.add(filter(item, decoding, ordered));
			}
			return list;
		}
		if (value instanceof Map) {
			Map<Object, Object> map = ordered ? new LinkedHashMap<Object, Object>() : new HashMap<Object, Object>();
			for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
				map.put(entry.getKey(), filter(entry.getValue(), decoding, ordered));
			}
			return map;
		}
		return value;
	}
}
