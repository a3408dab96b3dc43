/*
 * Checks the ACFUtil helpers that read a charset out of a content type, strip it, and match a
 * content type against a list of allowed types.
 */
package zero.acf.util;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class ACFUtilTest {

	@Test
	void encodingIsWhatFollowsCharset() {
		assertEquals("UTF-8", ACFUtil.getEncoding("application/json; charset=UTF-8"));
		assertEquals("utf-8", ACFUtil.getEncoding("text/html"));
		// With no charset parameter, or with a bare charset= that has no semicolon before it, the
		// default utf-8 comes back.
		assertEquals("utf-8", ACFUtil.getEncoding("charset=latin1"));
		assertThrows(NullPointerException.class, () -> ACFUtil.getEncoding(null));
	}

	@Test
	void contentTypeDropsTheCharsetParameter() {
		assertEquals("application/json", ACFUtil.getContentType("application/json;charset=utf-8"));
		// Only the charset parameter is removed; other parameters stay.
		assertEquals("text/html; level=1", ACFUtil.getContentType("text/html; level=1"));
	}

	@Test
	void contentTypeIsCheckedByCaseSensitivePrefix() {
		ArrayList<String> types = new ArrayList<String>(List.of("text/html", "application/json"));
		assertTrue(ACFUtil.checkContentType("application/json; charset=utf-8", types));
		// Matching is a case-sensitive prefix test, so an upper-case type fails.
		assertFalse(ACFUtil.checkContentType("Application/JSON", types));
		assertFalse(ACFUtil.checkContentType("text/plain", types));
		// An empty list matches nothing.
		assertFalse(ACFUtil.checkContentType("text/html", new ArrayList<String>()));
	}
}
