/*
 * Stand-in for the web framework's CSRF token source: the token of the signed-in user
 * (/request/subject/remoteUser) is a keyed hash of the user name with a secret made when the
 * class loads.
 */
package zero.core.security;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import zero.core.context.GlobalContext;

public class CSRFProtectorInternals {

	private static final byte[] secret = new byte[32];

	static {
		new SecureRandom().nextBytes(secret);
	}

	private CSRFProtectorInternals() {
	}

	public static String getAuthenticator(URI uri) {
		String user = (String) GlobalContext.zget("/request/subject/remoteUser");
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(secret, "HmacSHA256"));
			StringBuilder token = new StringBuilder();
			for (byte b : mac.doFinal(user.getBytes(StandardCharsets.UTF_8))) {
				token.append(String.format("%02x", b));
			}
			return token.toString();
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}
}
