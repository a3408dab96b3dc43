/*
 * Tests the filter processors that ACFFactory hands out, by content type alone or with a rule
 * file, against one page full of active content and one page with none. Each processor form
 * (String, Reader, InputStream, and Reader to Writer) must agree on the result, and a null or
 * false result means nothing was removed. Rule files are looked up under the config folder of
 * /config/root and cached, so tests that set that key share GlobalContext state. clearContext
 * nulls every key after each test so that state does not reach the next test.
 */
package zero.acf;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import zero.core.context.GlobalContext;

class ACFProcessorTest {

	/**
	 * Three kinds of active content sit in the page: an onclick handler, an href whose value
	 * starts with a space and a mixed-case JavaScript scheme, and a script element; the expected
	 * results drop all three but keep the text and the b element.
	 */
	private static final String PAGE = "<p onclick=\"steal()\">Hi <a href=\" JavaScript:go()\">there</a></p>"
			+ "<script>alert(1)</script><b>bye</b>";
	/**
	 * The class attribute, the entity and the comment all survive the default rules, so this page
	 * yields the "nothing removed" results.
	 */
	private static final String CLEAN = "<p class=\"x\">Fish &amp; chips <!-- note --></p>";

	/**
	 * JUnit gives each test a fresh directory, used as the application root whose config folder
	 * holds the rule files.
	 */
	@TempDir
	Path root;

	@AfterEach
	void clearContext() {
		// zlist("") is used to reach every key, and writing null to each one empties the shared
		// context.
		for (String key : GlobalContext.zlist("")) {
			GlobalContext.zput(key, null);
		}
	}

	@Test
	void defaultRulesRemoveActiveContentInEachForm() throws Exception {
		ACFProcessor processor = ACFFactory.getActiveContentProcessor("text/html");
		String expected = "<p>Hi <a>there</a></p><b>bye</b>";
		assertEquals(expected, processor.process(PAGE));
		assertEquals(expected, processor.process(new StringReader(PAGE)));
		// A null encoding is accepted here; the page is plain ASCII, so it reads the same as
		// through the String and Reader forms.
		assertEquals(expected, processor.process(new ByteArrayInputStream(PAGE.getBytes(StandardCharsets.UTF_8)), null));

		StringWriter sink = new StringWriter();
		// The Reader-to-Writer form reports through its boolean whether anything was removed, and
		// writes the filtered text to the sink.
		assertTrue(processor.process(new StringReader(PAGE), sink, null));
		assertEquals(expected, sink.toString());
	}

	@Test
	void cleanContentIsLeftAsItWas() throws Exception {
		ACFProcessor processor = ACFFactory.getActiveContentProcessor("text/html");
		// Null from process(String) means "unchanged", not an empty result, so callers keep their
		// own copy.
		assertNull(processor.process(CLEAN));
		StringWriter sink = new StringWriter();
		// False still comes with a full copy: the sink receives the input exactly as it was.
		assertFalse(processor.process(new StringReader(CLEAN), sink, "utf-8"));
		assertEquals(CLEAN, sink.toString());
	}

	@Test
	void unsupportedEncodingOfAStreamFails() throws Exception {
		ACFProcessor processor = ACFFactory.getActiveContentProcessor("text/html");
		// An unknown charset name is not raised as the JDK exception; it arrives wrapped in
		// ACFException with the key FAILED_ACF_PROCESS, from process and validate alike.
		ACFException e = assertThrows(ACFException.class,
				() -> processor.process(new ByteArrayInputStream(new byte[0]), "no-such-charset"));
		assertEquals("FAILED_ACF_PROCESS", e.getMessage());
		assertThrows(ACFException.class, () -> processor.validate(new ByteArrayInputStream(new byte[0]), "no-such-charset"));
	}

	@Test
	void validateNamesWhatItFound() throws Exception {
		ACFProcessor processor = ACFFactory.getActiveContentProcessor("text/html");
		// validate names each removed item, comma-and-space joined in document order: the onclick
		// attribute, the href attribute, then the script element.
		assertEquals("onclick, href, script", processor.validate(PAGE));
		assertEquals("onclick, href, script", processor.validate(new StringReader(PAGE)));
		assertEquals("onclick, href, script",
				processor.validate(new ByteArrayInputStream(PAGE.getBytes(StandardCharsets.UTF_8)), "utf-8"));
		assertNull(processor.validate(CLEAN));
	}

	@Test
	void ruleFileIsReadFromTheConfigFolderOfTheAppRootAndCached() throws Exception {
		Files.createDirectories(root.resolve("config"));
		// This chain has one filter with a default target and no rules, so it passes every event
		// on unchanged.
		Path rules = Files.writeString(root.resolve("config/pass-rules.xml"), "<filter-rules><filter class="
				+ "\"com.ibm.trl.acf.api.html.Filter\"><target scope=\"default\"/></filter></filter-rules>");
		// A bare rule file name is resolved under the config folder of /config/root; this points
		// that root at the temporary directory.
		GlobalContext.zput("/config/root", root.toString());

		ACFProcessor processor = ACFFactory.getActiveContentProcessor("text/html", "pass-rules.xml");
		// the rule file's chain only passes events on: nothing is removed
		assertNull(processor.process(PAGE));
		// A second request with the same content type and rule file name gets back the cached
		// instance rather than a new one.
		assertSame(processor, ACFFactory.getActiveContentProcessor("text/html", "pass-rules.xml"));
		// An absolute path to the same file is accepted as well.
		assertNull(ACFFactory.getActiveContentProcessor("text/html", rules.toString()).process(PAGE));
	}

	@Test
	void missingOrBrokenRuleFileFails() throws Exception {
		GlobalContext.zput("/config/root", root.toString());
		// A missing rule file fails in the factory call itself, before any content is processed.
		ACFException missing = assertThrows(ACFException.class,
				() -> ACFFactory.getActiveContentProcessor("text/html", "missing-rules.xml"));
		assertEquals("CONFIG_FILE_NOT_FOUND", missing.getMessage());

		Files.createDirectories(root.resolve("config"));
		// One file is cut off before its closing tag and the other names a class that does not
		// exist; both must fail with the same instantiation key.
		Files.writeString(root.resolve("config/broken-rules.xml"), "<filter-rules><filter class=\"no.Such\"/>");
		Files.writeString(root.resolve("config/unknown-rules.xml"), "<filter-rules><filter class=\"no.Such\"/></filter-rules>");
		for (String name : new String[] { "broken-rules.xml", "unknown-rules.xml" }) {
			ACFException e = assertThrows(ACFException.class, () -> ACFFactory.getActiveContentProcessor("text/html", name));
			assertEquals("FAILED_ACF_INSTANTIATIATION", e.getMessage());
		}
	}

	/**
	 * Eight tasks per round ask for a processor at the same moment, and all of them must receive
	 * one shared instance.
	 */
	@Test
	void threadsAskingAtOnceShareOneCachedProcessor() throws Exception {
		ExecutorService pool = Executors.newFixedThreadPool(8);
		try {
			for (int round = 0; round < 50; round++) {
				// Every round asks with a content type string not used in an earlier round, and
				// the latch holds all eight tasks until countDown releases them together.
				String contentType = "text/html; round=" + round;
				CountDownLatch start = new CountDownLatch(1);
				List<Future<ACFProcessor>> asked = new ArrayList<Future<ACFProcessor>>();
				for (int i = 0; i < 8; i++) {
					asked.add(pool.submit((Callable<ACFProcessor>) () -> {
						start.await();
						return ACFFactory.getActiveContentProcessor(contentType);
					}));
				}
				start.countDown();
				for (Future<ACFProcessor> processor : asked) {
					// Each result is compared with the first task's result by identity, not by
					// equality.
					assertSame(asked.get(0).get(), processor.get());
				}
			}
		} finally {
			// shutdownNow interrupts any task still blocked on the latch if an assertion fails
			// partway through a round.
			pool.shutdownNow();
		}
	}

	@Test
	void annotationsCarryThePrefixAndATokenOfTheAskedLength() {
		// An annotation is an HTML comment made of a prefix, start or end, an expiration number
		// and a word-character token; the default prefix is acf, the two ints set the expiration
		// and the token length, and a string argument replaces the prefix.
		assertTrue(ACFFactory.getStartAnnotation().matches("<!--acf:start expiration=\\d+ token=\\w+-->"));
		assertTrue(ACFFactory.getEndAnnotation().matches("<!--acf:end expiration=\\d+ token=\\w+-->"));
		assertTrue(ACFFactory.getStartAnnotation(60, 8).matches("<!--acf:start expiration=60 token=\\w{8}-->"));
		assertTrue(ACFFactory.getEndAnnotation(60, 8).matches("<!--acf:end expiration=60 token=\\w{8}-->"));
		assertTrue(ACFFactory.getStartAnnotation("my").matches("<!--my:start expiration=\\d+ token=\\w+-->"));
		assertTrue(ACFFactory.getEndAnnotation("my").matches("<!--my:end expiration=\\d+ token=\\w+-->"));
		assertTrue(ACFFactory.getStartAnnotation("my", 5, 12).matches("<!--my:start expiration=5 token=\\w{12}-->"));
		assertTrue(ACFFactory.getEndAnnotation("my", 5, 12).matches("<!--my:end expiration=5 token=\\w{12}-->"));
	}
}
