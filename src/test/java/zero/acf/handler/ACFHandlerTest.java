/*
 * Drives ACFHandler.onRequestBegin with event settings in GlobalContext and checks what it
 * filters: request parameters, JSON request bodies, and HTML or JSON responses. begin stores the
 * target, content types, encode flag, output stream and writer, then starts the handler, so
 * parameters and request input must be in the context before it runs. respond acts as the
 * application: it sets the response content type after begin and then writes through the wrapped
 * writer, and closing that writer sends the result on. Each test checks where the output landed,
 * in out or in writer, and whether headers and streams were replaced.
 */
package zero.acf.handler;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import zero.core.context.GlobalContext;
import zero.json.Json;

class ACFHandlerTest {

	/**
	 * Default filtering turns the 48 characters of this page into the 9 of "<p>hi</p>", which the
	 * Content-Length test checks.
	 */
	private static final String PAGE = "<p onclick=\"x()\">hi</p><script>alert(1)</script>";
	/**
	 * The string holding a script tag must come back empty, the ampersand string must be left
	 * unescaped, and the number must be kept.
	 */
	private static final String JSON = "{\"a\":\"<script>\",\"b\":\"x & y\",\"n\":1}";

	/**
	 * out stands for the response's byte stream and writer for its character writer; depending on
	 * the case, the tests find the output in one or the other.
	 */
	private final ByteArrayOutputStream out = new ByteArrayOutputStream();
	private final StringWriter writer = new StringWriter();

	@AfterEach
	void clearContext() {
		for (String key : GlobalContext.zlist("")) {
			GlobalContext.zput(key, null);
		}
	}

	private void begin(String target, boolean filterJsonDuringEncode, String... contentTypes) {
		GlobalContext.zput("/event/target", target);
		GlobalContext.zput("/event/contentType", new ArrayList<String>(Arrays.asList(contentTypes)));
		GlobalContext.zput("/event/filterJsonDuringEncode", filterJsonDuringEncode);
		GlobalContext.zput("/request/outputStream", out);
		GlobalContext.zput("/request/writer", writer);
		new ACFHandler().onRequestBegin();
	}

	private static InputStream bytes(String s) {
		return new ByteArrayInputStream(s.getBytes(StandardCharsets.UTF_8));
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> decode(String json) throws Exception {
		return (Map<String, Object>) Json.decode(bytes(json));
	}

	private static void respond(String contentType, String body) {
		GlobalContext.zput("/request/headers/out/Content-Type#0", contentType);
		PrintWriter app = (PrintWriter) GlobalContext.zget("/request/writer");
		app.print(body);
		app.close();
	}

	@Test
	void requestParametersAreFilteredInPlace() {
		GlobalContext.zput("/request/params/comment", "<b onmouseover=\"x()\">ok</b>");
		GlobalContext.zput("/request/params/name", "Tom & Jerry");
		// The parameters are filtered even though the content type list names only JSON, and a
		// plain ampersand is left alone.
		begin("REQUEST", false, "application/json");
		assertEquals("<b>ok</b>", GlobalContext.zget("/request/params/comment"));
		assertEquals("Tom & Jerry", GlobalContext.zget("/request/params/name"));
	}

	@Test
	void jsonRequestBodyIsReadBackFiltered() throws Exception {
		// The charset parameter does not stop the match; afterwards /request/input holds a new
		// stream of the filtered, re-encoded body.
		GlobalContext.zput("/request/headers/in/Content-Type", "application/json; charset=utf-8");
		GlobalContext.zput("/request/input", bytes(JSON));
		begin("REQUEST", false, "application/json");
		Map<String, Object> body = decode(new String(((InputStream) GlobalContext.zget("/request/input")).readAllBytes(),
				StandardCharsets.UTF_8));
		assertEquals("", body.get("a"));
		assertEquals("x & y", body.get("b"));
		assertEquals(1, body.get("n"));
	}

	@Test
	void jsonRequestBodyIsLeftToTheCodecWhenFilteringDuringEncode() throws Exception {
		InputStream original = bytes(JSON);
		GlobalContext.zput("/request/headers/in/Content-Type", "application/json");
		GlobalContext.zput("/request/input", original);
		// With filterJsonDuringEncode true, the handler keeps the original stream, and the
		// filtering happens inside Json.decode instead.
		begin("REQUEST", true, "application/json");
		InputStream input = (InputStream) GlobalContext.zget("/request/input");
		assertSame(original, input);
		assertEquals("", ((Map<?, ?>) Json.decode(input)).get("a"));
	}

	@Test
	void requestBodyOfAnotherTypePassesUnchanged() {
		// text/plain is not in the list, so the original input stream object stays in place.
		InputStream original = bytes(PAGE);
		GlobalContext.zput("/request/headers/in/Content-Type", "text/plain");
		GlobalContext.zput("/request/input", original);
		begin("REQUEST", false, "application/json");
		assertSame(original, GlobalContext.zget("/request/input"));
	}

	@Test
	void htmlResponseWithContentLengthIsFilteredAndTheHeaderRewritten() {
		// With Content-Length preset to 48, the filtered bytes go to out and the header is
		// rewritten to their count, 9.
		GlobalContext.zput("/request/headers/out/Content-Length#0", Integer.toString(PAGE.length()));
		begin("RESPONSE", false, "text/html");
		respond("text/html; charset=utf-8", PAGE);
		assertEquals("<p>hi</p>", out.toString(StandardCharsets.UTF_8));
		assertEquals("9", GlobalContext.zget("/request/headers/out/Content-Length#0"));
		assertEquals("", writer.toString());
	}

	@Test
	void htmlResponseWithoutContentLengthIsFilteredThroughTheOriginalWriter() {
		// REQUEST_RESPONSE covers responses too; with no Content-Length, the filtered page goes to
		// the original writer.
		begin("REQUEST_RESPONSE", false, "text/html", "application/json");
		respond("text/html", PAGE);
		assertEquals("<p>hi</p>", writer.toString());
	}

	@Test
	void jsonResponseIsFilteredAsJson() throws Exception {
		begin("RESPONSE", false, "text/html", "application/json");
		respond("application/json; charset=utf-8", JSON);
		Map<String, Object> body = decode(writer.toString());
		assertEquals("", body.get("a"));
		assertEquals("x & y", body.get("b"));
	}

	@Test
	void jsonResponseIsLeftToTheCodecWhenFilteringDuringEncode() throws Exception {
		// With the flag on, raw JSON written to the wrapper passes unchanged, while the
		// Json.encode output that follows is filtered by the codec itself.
		begin("RESPONSE", true, "application/json");
		GlobalContext.zput("/request/headers/out/Content-Type#0", "application/json");
		Writer app = (Writer) GlobalContext.zget("/request/writer");
		app.write(JSON);
		Json.encode(decode(JSON), app);
		app.close();
		String sent = out.toString(StandardCharsets.UTF_8);
		assertTrue(sent.startsWith(JSON));
		assertEquals("", decode(sent.substring(JSON.length())).get("a"));
	}

	@Test
	void responseOfAnotherTypePassesUnchanged() {
		begin("RESPONSE", false, "text/html");
		// text/plain is not a listed type, so the page reaches out unfiltered.
		respond("text/plain", PAGE);
		assertEquals(PAGE, out.toString(StandardCharsets.UTF_8));
	}

	@Test
	void fileIsSentThroughTheFilter(@TempDir Path dir) throws Exception {
		Path page = Files.writeString(dir.resolve("page.html"), PAGE);
		begin("RESPONSE", false, "text/html");
		GlobalContext.zput("/request/headers/out/Content-Type#0", "text/html");
		// The handler places an ACFOutputStreamFacade at /request/outputStream, and a file written
		// through it is filtered like any other body.
		ACFOutputStreamFacade stream = (ACFOutputStreamFacade) GlobalContext.zget("/request/outputStream");
		stream.write(page.toFile(), false);
		stream.close();
		assertEquals("<p>hi</p>", writer.toString());
	}
}
