/*
 * Runs whole responses through ACFHandler with the csrf-rules.xml rule file and checks how
 * CSRFProtectedUriRewriter changes a page for a signed-in user. The expected page carries the
 * token from CSRFProtectorInternals.getAuthenticator(null) as a Pzcsrf parameter on same-host URLs
 * and in a hidden form field, and gains two helper scripts in the head. request() sets the
 * handler's event settings in GlobalContext before each test; the user is set only by the tests
 * that need one. Further tests check that unusable rule files are refused, and what a later filter
 * in the chain sees.
 */
package zero.acf.csrf;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.xml.sax.Attributes;

import com.ibm.trl.acf.api.ActiveContentException;
import com.ibm.trl.acf.api.html.AbstractFilter;
import com.ibm.trl.acf.api.html.Filter;
import com.ibm.trl.acf.api.html.FilterRule;

import zero.acf.ACFException;
import zero.acf.ACFFactory;
import zero.acf.handler.ACFHandler;
import zero.core.context.GlobalContext;
import zero.core.security.CSRFProtectorInternals;

class CSRFProtectedUriRewriterTest {

	/**
	 * The page mixes targets: a base pointing to another host and one to the request host, a
	 * root-relative script, a relative link with a query and a fragment, an absolute link to
	 * another host, and a form.
	 */
	private static final String PAGE = "<html><head><base href=\"http://evil.example/\"><base href=\"http://myhost:8080/app/\">"
			+ "<script src=\"/lib/dojo/dojo.js\"></script></head><body><a href=\"list.html?x=1#top\">list</a>"
			+ "<a href=\"http://other.example/\">out</a><form action=\"/save\"><input name=\"q\"></form></body></html>";

	/**
	 * This is the application's original writer; the handler wraps it, and the filtered page ends
	 * up here.
	 */
	private final StringWriter writer = new StringWriter();

	@BeforeEach
	void request() {
		GlobalContext.zput("/event/target", "RESPONSE");
		GlobalContext.zput("/event/contentType", new ArrayList<String>(List.of("text/html")));
		// A bare name, so the rule file is read from the config folder of the working directory
		// set just below.
		GlobalContext.zput("/event/filterRuleFile", "csrf-rules.xml");
		GlobalContext.zput("/event/filterJsonDuringEncode", false);
		GlobalContext.zput("/config/root", System.getProperty("user.dir"));
		GlobalContext.zput("/request/uri", "/app/page.html");
		// Together with the base href, this Host value decides which URLs count as same-host and
		// receive the token.
		GlobalContext.zput("/request/headers/in/Host", "myhost:8080");
		GlobalContext.zput("/request/outputStream", new ByteArrayOutputStream());
		GlobalContext.zput("/request/writer", writer);
	}

	@AfterEach
	void clearContext() {
		for (String key : GlobalContext.zlist("")) {
			GlobalContext.zput(key, null);
		}
	}

	/**
	 * onRequestBegin must run first, because it swaps in the wrapping writer that the application
	 * then fetches from /request/writer.
	 */
	private String respond() {
		new ACFHandler().onRequestBegin();
		GlobalContext.zput("/request/headers/out/Content-Type#0", "text/html");
		PrintWriter app = (PrintWriter) GlobalContext.zget("/request/writer");
		app.print(PAGE);
		// Closing the wrapper runs the filter over the buffered page and writes the result to the
		// original writer, so the string is read only afterwards.
		app.close();
		return writer.toString();
	}

	@Test
	void signedInUsersPageGetsTheToken() {
		// A remote user in the context is what makes the rewriter act; the expected token is
		// computed with the same null argument.
		GlobalContext.zput("/request/subject/remoteUser", "alice");
		String t = CSRFProtectorInternals.getAuthenticator(null);
		// The base to the other host is dropped, the token is inserted before the #top fragment
		// with an escaped ampersand, the two helper scripts are added before the head closes, the
		// other-host link stays as it was, and the hidden INPUT goes first in the form.
		assertEquals("<html><head><base href=\"http://myhost:8080/app/\">"
				+ "<script src=\"/lib/dojo/dojo.js?Pzcsrf=" + t + "\"></script>"
				+ "<script type=\"text/javascript\" src=\"../zero/js/csrfBasic.js?Pzcsrf=" + t + "\"></script>"
				+ "<script type=\"text/javascript\" src=\"../zero/js/csrfDojo.js?Pzcsrf=" + t + "\"></script></head>"
				+ "<body><a href=\"list.html?x=1&amp;Pzcsrf=" + t + "#top\">list</a><a href=\"http://other.example/\">out</a>"
				+ "<form action=\"/save\"><INPUT type=\"hidden\" name=\"Pzcsrf\" value=\"" + t + "\"><input name=\"q\"></form>"
				+ "</body></html>", respond());
	}

	@Test
	void pageIsUnchangedWithoutAUser() {
		// Without a remote user, the page passes through byte for byte.
		assertEquals(PAGE, respond());
	}

	@Test
	void basicAuthorizationSignsTheUserIn() {
		// onRequestBegin decodes the Basic header and stores its user name as the remote user,
		// which then enables the token.
		GlobalContext.zput("/request/headers/in/Authorization",
				"Basic " + Base64.getEncoder().encodeToString("bob:pw".getBytes(StandardCharsets.UTF_8)));
		String page = respond();
		assertEquals("bob", GlobalContext.zget("/request/subject/remoteUser"));
		assertTrue(page.contains("list.html?x=1&amp;Pzcsrf=" + CSRFProtectorInternals.getAuthenticator(null) + "#top"), page);
	}

	@Test
	void ruleFileWithoutAttributeOrWithAnotherScopeIsRefused(@TempDir Path root) throws Exception {
		Files.createDirectories(root.resolve("config"));
		GlobalContext.zput("/config/root", root.toString());
		String filter = "<filter-rules><filter class=\"" + CSRFProtectedUriRewriter.class.getName() + "\">";
		Files.writeString(root.resolve("config/no-attribute.xml"),
				filter + "<target scope=\"default\"><rule tag=\"a\"/></target></filter></filter-rules>");
		Files.writeString(root.resolve("config/other-scope.xml"),
				filter + "<target scope=\"body\"><rule tag=\"a\" attribute=\"href\"/></target></filter></filter-rules>");
		for (String name : new String[] { "no-attribute.xml", "other-scope.xml" }) {
			ACFException e = assertThrows(ACFException.class, () -> ACFFactory.getActiveContentProcessor("text/html", name));
			assertEquals("FAILED_ACF_INSTANTIATIATION", e.getMessage());
		}
	}

	/** A filter after the rewriter that reads an attribute by name. */
	public static class TitleReader extends Filter {
		/**
		 * The list is static, so it collects values across instances, and the test reads it after
		 * processing.
		 */
		static final List<String> titles = new ArrayList<String>();

		public TitleReader(AbstractFilter next, FilterRule rule, Boolean isProcess, String encoding)
				throws ActiveContentException {
			super(next, rule, isProcess, encoding);
		}

		@Override
		@SuppressWarnings("rawtypes")
		public void startElement2(String uri, String localName, String qName, Attributes attrs, List rules) {
			// The same attribute is looked up once by qualified name and once by namespace plus
			// local name.
			titles.add(attrs.getValue("title"));
			titles.add(attrs.getValue("", "title"));
		}
	}

	@Test
	void aFilterAfterTheRewriterGetsNullForAnAttributeTheElementLacks(@TempDir Path root) throws Exception {
		Files.createDirectories(root.resolve("config"));
		GlobalContext.zput("/config/root", root.toString());
		GlobalContext.zput("/request/subject/remoteUser", "alice");
		Files.writeString(root.resolve("config/reader.xml"), "<filter-rules><filter class=\""
				+ CSRFProtectedUriRewriter.class.getName() + "\"><target scope=\"default\"><rule tag=\"a\" attribute=\"href\"/>"
				+ "</target></filter><filter class=\"" + TitleReader.class.getName() + "\"/></filter-rules>");
		// The rewriter changes this link's href, and the reader after it asks for a title the link
		// lacks; both lookups must answer null.
		ACFFactory.getActiveContentProcessor("text/html", "reader.xml").process("<a href=\"list.html\">list</a>");
		assertEquals(Arrays.asList(null, null), TitleReader.titles);
	}
}
