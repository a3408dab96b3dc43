/*
 * Stand-in for the web framework's global context: one in-memory tree of values addressed by
 * whole-string keys such as /request/params/name or /request/headers/out/Content-Type#0.
 */
package zero.core.context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import zero.core.context.types.commands.BaseCommandImpl;
import zero.core.context.uri.ParsedURI;

public class GlobalContext {

	private static final Map<String, Object> values = new HashMap<String, Object>();

	private GlobalContext() {
	}

	/**
	 * Returns the value under the key, or null. A command answers for its key itself.
	 */
	public static synchronized Object zget(String key) {
		Object value = values.get(key);
		if (value instanceof BaseCommandImpl) {
			return ((BaseCommandImpl) value).get(new ParsedURI(key));
		}
		return value;
	}

	public static synchronized Object zget(String key, Object defaultValue) {
		return values.containsKey(key) ? zget(key) : defaultValue;
	}

	/**
	 * Stores the value; null removes the key. A command replaces what was there, while a plain value
	 * put onto a command's key is handed to the command.
	 */
	public static synchronized void zput(String key, Object value) {
		Object existing = values.get(key);
		if (value == null) {
			values.remove(key);
		} else if (existing instanceof BaseCommandImpl && !(value instanceof BaseCommandImpl)) {
			((BaseCommandImpl) existing).put(new ParsedURI(key), value);
		} else {
			values.put(key, value);
		}
	}

	/**
	 * Returns the full keys that lie below the prefix.
	 */
	public static synchronized List<String> zlist(String prefix) {
		String below = prefix.endsWith("/") ? prefix : prefix + "/";
		List<String> keys = new ArrayList<String>();
		for (String key : values.keySet()) {
			if (key.startsWith(below)) {
				keys.add(key);
			}
		}
		return keys;
	}

	public static synchronized boolean zcontains(String key) {
		return values.containsKey(key);
	}
}
