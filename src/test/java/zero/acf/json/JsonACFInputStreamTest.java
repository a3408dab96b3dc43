/*
 * Checks that JsonACFInputStream decodes, filters and re-encodes the wrapped JSON, then serves the
 * new bytes through all three read forms. A failure to parse surfaces on the first read, not when
 * the stream is built. Close must reach the wrapped stream exactly once, read or not.
 */
package zero.acf.json;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import zero.core.context.GlobalContext;

class JsonACFInputStreamTest {

	private int closed;

	@AfterEach
	void clearContext() {
		for (String key : GlobalContext.zlist("")) {
			GlobalContext.zput(key, null);
		}
	}

	private JsonACFInputStream stream(String json) {
		ByteArrayInputStream in = new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8)) {
			@Override
			public void close() {
				closed++;
			}
		};
		return new JsonACFInputStream(in, "application/json", new ArrayList<String>(List.of("application/json")), null);
	}

	@Test
	void theThreeReadFormsServeTheReencodedBody() throws Exception {
		// Re-encoding drops the spaces, so the body becomes six bytes: bracket, quote, 0xC3 and
		// 0xA9 for the accented letter in UTF-8, quote, bracket.
		JsonACFInputStream in = stream("[ \"\u00e9\" ]");
		assertEquals('[', in.read());
		assertEquals('"', in.read());
		assertEquals(0xc3, in.read());
		byte[] two = new byte[2];
		assertEquals(2, in.read(two));
		assertArrayEquals(new byte[] { (byte) 0xa9, '"' }, two);
		byte[] rest = new byte[10];
		// A zero-length read returns 0, not -1, while bytes remain.
		assertEquals(0, in.read(rest, 0, 0));
		// Eight bytes are asked for at offset 2, but only the closing bracket is left, so 1 is
		// returned.
		assertEquals(1, in.read(rest, 2, 8));
		assertEquals(']', rest[2]);
		assertEquals(-1, in.read());
		assertEquals(-1, in.read(rest));
		assertEquals(-1, in.read(rest, 0, 1));
		// An offset of 8 plus a length of 3 overruns the 10-byte array and throws, even at end of
		// stream.
		assertThrows(IndexOutOfBoundsException.class, () -> in.read(rest, 8, 3));
	}

	@Test
	void closeClosesTheWrappedStreamOnce() throws Exception {
		JsonACFInputStream unread = stream("{}");
		unread.close();
		unread.close();
		assertEquals(1, closed);

		JsonACFInputStream read = stream("{}");
		read.read();
		read.close();
		read.close();
		assertEquals(2, closed);
	}

	@Test
	void malformedJsonFailsTheRead() {
		// The object is cut off after its key, and the parse error surfaces as an IOException with
		// the codec's IllegalArgumentException as its cause.
		JsonACFInputStream in = stream("{\"a\":");
		IOException e = assertThrows(IOException.class, () -> in.read());
		assertEquals("FAILED_ACF_PROCESS", e.getMessage());
		assertInstanceOf(IllegalArgumentException.class, e.getCause());
	}
}
