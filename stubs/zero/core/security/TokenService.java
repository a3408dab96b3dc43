/*
 * Stand-in for the web framework's sign-in service, a plain one: a Basic Authorization header signs
 * its user in at /request/subject/remoteUser; the password is not checked. Without the header it
 * does nothing.
 */
package zero.core.security;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import zero.core.context.GlobalContext;

public class TokenService {

	private TokenService() {
	}

	public static void validateToken() {
		String header = (String) GlobalContext.zget("/request/headers/in/Authorization");
		if (header == null || !header.regionMatches(true, 0, "Basic ", 0, 6)) {
			return;
		}
		String credentials = new String(Base64.getDecoder().decode(header.substring(6).trim()),
				StandardCharsets.UTF_8);
		int colon = credentials.indexOf(':');
		GlobalContext.zput("/request/subject/remoteUser", colon < 0 ? credentials : credentials.substring(0, colon));
	}
}
