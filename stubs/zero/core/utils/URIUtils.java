/*
 * Stand-in for the web framework's URI utilities.
 */
package zero.core.utils;

import zero.core.context.GlobalContext;

public class URIUtils {

	private URIUtils() {
	}

	/**
	 * Returns the absolute path relative to the directory of the request's /request/uri, e.g.
	 * /zero/js/a.js seen from /app/page.html is ../zero/js/a.js.
	 */
	public static String getRelativeUri(String path) {
		String requestUri = (String) GlobalContext.zget("/request/uri", "/");
		String[] from = requestUri.substring(0, requestUri.lastIndexOf('/') + 1).split("/");
		String[] to = path.split("/", -1);
		int common = 0;
		while (common < from.length && common < to.length - 1 && from[common].equals(to[common])) {
			common++;
		}
		StringBuilder relative = new StringBuilder();
		for (int i = common; i < from.length; i++) {
			relative.append("../");
		}
		for (int i = common; i < to.length; i++) {
			relative.append(to[i]).append(i < to.length - 1 ? "/" : "");
		}
		return relative.toString();
	}
}
