/*
 * Checks that Json.decode and Json.encode filter string values themselves when the inbound or
 * outbound content type lists in GlobalContext match the request or response Content-Type. The
 * list and the matching header must both be present. With no lists, or with a header type missing
 * from the list, strings pass unchanged.
 */
package zero.acf.json;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import zero.core.context.GlobalContext;
import zero.json.Json;

class ACFStringFilterTest {

	/**
	 * a holds an img with an onerror handler; b holds a whitespace-only string and text with a
	 * bare less-than sign.
	 */
	private static final String JSON = "{\"a\":\"<img src=\\\"x.png\\\" onerror=\\\"x()\\\">\",\"b\":[\" \",\"1 < 2\"]}";

	@AfterEach
	void clearContext() {
		for (String key : GlobalContext.zlist("")) {
			GlobalContext.zput(key, null);
		}
	}

	private static Map<?, ?> decode() throws Exception {
		return (Map<?, ?>) Json.decode(new ByteArrayInputStream(JSON.getBytes(StandardCharsets.UTF_8)));
	}

	private static String encode(Object value) throws Exception {
		StringWriter out = new StringWriter();
		Json.encode(value, out);
		return out.toString();
	}

	@Test
	void stringsAreFilteredWhileDecodingAndEncodingWithTheirSettings() throws Exception {
		ArrayList<String> types = new ArrayList<String>(List.of("application/json"));
		GlobalContext.zput("/request/headers/in/Content-Type", "application/json; charset=utf-8");
		GlobalContext.zput("/request/acf/inbound/contentType", types);
		Map<?, ?> decoded = decode();
		// onerror is removed and src kept, while the whitespace string and "1 < 2" survive the
		// filter.
		assertEquals("<img src=\"x.png\">", decoded.get("a"));
		assertEquals(List.of(" ", "1 < 2"), decoded.get("b"));

		GlobalContext.zput("/request/headers/out/Content-Type#0", "application/json");
		GlobalContext.zput("/request/acf/outbound/contentType", types);
		// The script element is dropped along with its content, leaving an empty string, while
		// "ok" is untouched.
		assertEquals("[\"\",\"ok\"]", encode(List.of("<script>x()</script>", "ok")));
	}

	@Test
	void stringsPassUnchangedWithoutSettingsOrForOtherTypes() throws Exception {
		assertEquals("<img src=\"x.png\" onerror=\"x()\">", decode().get("a"));
		assertEquals("[\"<script>x()</script>\"]", encode(List.of("<script>x()</script>")));

		GlobalContext.zput("/request/acf/inbound/contentType", new ArrayList<String>(List.of("application/json")));
		// The inbound list is set, but text/plain is not in it, so decoding leaves the handler in
		// place.
		GlobalContext.zput("/request/headers/in/Content-Type", "text/plain");
		assertEquals("<img src=\"x.png\" onerror=\"x()\">", decode().get("a"));
	}
}
