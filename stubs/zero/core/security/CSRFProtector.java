/*
 * Stand-in for the web framework's CSRF protector: decides which addresses get the token and adds
 * it as the Pzcsrf query parameter.
 */
package zero.core.security;

import java.net.URI;

import zero.core.context.GlobalContext;

public class CSRFProtector {

	private static final String TOKEN_NAME = "Pzcsrf";

	private CSRFProtector() {
	}

	/**
	 * True for an address of this application (no scheme, no host) that carries no token yet.
	 */
	public static boolean doIncludeProtection(URI uri) {
		String query = uri.getRawQuery();
		boolean hasToken = query != null && ("&" + query).contains("&" + TOKEN_NAME + "=");
		return uri.getScheme() == null && uri.getHost() == null && !hasToken;
	}

	public static URI getProtectedUri(URI uri) {
		String address = uri.toString();
		String fragment = uri.getRawFragment();
		if (fragment != null) {
			address = address.substring(0, address.length() - fragment.length() - 1);
		}
		address += (uri.getRawQuery() == null ? "?" : "&") + TOKEN_NAME + "="
				+ CSRFProtectorInternals.getAuthenticator(uri);
		return URI.create(fragment == null ? address : address + "#" + fragment);
	}

	public static String getProtectedUri(String uri) {
		return getProtectedUri(URI.create(uri)).toString();
	}

	/**
	 * True when the base points to no host or to the request's own host.
	 */
	public static boolean isSecureBASETag(URI base) {
		return base.getHost() == null
				|| base.getAuthority().equalsIgnoreCase((String) GlobalContext.zget("/request/headers/in/Host", ""));
	}
}
