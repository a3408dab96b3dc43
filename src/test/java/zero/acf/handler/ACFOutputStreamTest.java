/*
 * Checks the close behaviour shared by the HTML and JSON output streams. The wrapped stream must
 * be closed exactly once, however often close is called, whether or not anything was written. A
 * malformed JSON body must fail the close with FAILED_ACF_PROCESS and still close the wrapped
 * stream.
 */
package zero.acf.handler;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import zero.acf.html.HTMLACFOutputStream;
import zero.acf.json.JsonACFOutputStream;
import zero.core.context.GlobalContext;

class ACFOutputStreamTest {

	/**
	 * The anonymous ByteArrayOutputStream overrides close to count calls here and to keep its
	 * contents readable afterwards.
	 */
	private int closed;
	private final ByteArrayOutputStream out = new ByteArrayOutputStream() {
		@Override
		public void close() {
			closed++;
		}
	};
	private final StringWriter sink = new StringWriter();
	private final ArrayList<String> types = new ArrayList<String>(List.of("text/html", "application/json"));

	@AfterEach
	void clearContext() {
		for (String key : GlobalContext.zlist("")) {
			GlobalContext.zput(key, null);
		}
	}

	@Test
	void closeWithoutAWriteClosesTheWrappedStreamOnce() throws IOException {
		for (ACFOutputStream stream : List.of(new HTMLACFOutputStream(out, sink, "text/html", types, null),
				new JsonACFOutputStream(out, sink, "application/json", types, null))) {
			closed = 0;
			// A zero-length write counts as no content: nothing may reach out or sink.
			stream.write(new byte[1], 0, 0);
			stream.close();
			stream.close();
			assertEquals(1, closed);
			assertEquals(0, out.size());
			assertEquals("", sink.toString());
		}
	}

	@Test
	void secondCloseAfterAWriteDoesNothing() throws IOException {
		// The Content-Length header sends output to out, and "[]" passes both filters unchanged,
		// so out must hold exactly those bytes.
		GlobalContext.zput("/request/headers/out/Content-Length#0", "2");
		for (ACFOutputStream stream : List.of(new HTMLACFOutputStream(out, sink, "text/html", types, null),
				new JsonACFOutputStream(out, sink, "application/json", types, null))) {
			closed = 0;
			out.reset();
			stream.write(new byte[] { '[', ']' });
			stream.close();
			stream.close();
			assertEquals(1, closed);
			assertEquals("[]", out.toString());
		}
	}

	@Test
	void malformedJsonResponseFailsTheClose() throws IOException {
		JsonACFOutputStream stream = new JsonACFOutputStream(out, sink, "application/json", types, null);
		// A lone brace is unterminated JSON, which only fails once close processes the body.
		stream.write('{');
		IOException e = assertThrows(IOException.class, stream::close);
		assertEquals("FAILED_ACF_PROCESS", e.getMessage());
		assertEquals(1, closed);
	}
}
