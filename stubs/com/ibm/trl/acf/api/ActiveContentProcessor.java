/*
 * Stand-in for the active content filtering engine: a processor. The content is parsed by jsoup and
 * its nodes go as events through the filter chain into a writer that makes HTML again. Something was
 * filtered when that output differs from what the writer makes of the content with no filter between.
 */
package com.ibm.trl.acf.api;

import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Constructor;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Attribute;
import org.jsoup.nodes.Comment;
import org.jsoup.nodes.DataNode;
import org.jsoup.nodes.DocumentType;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

import com.ibm.trl.acf.api.html.AbstractFilter;
import com.ibm.trl.acf.api.html.FilterRule;
import com.ibm.trl.acf.impl.ActiveContentRemover;
import com.ibm.trl.acf.impl.HTMLWriter;

public class ActiveContentProcessor {

	private static final Pattern DOCUMENT = Pattern.compile("^\\s*(<!--.*?-->\\s*)*<(!doctype|html)",
			Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	/** The filters of the rule file and their rules, or null for the built-in rules. */
	private final List<Constructor<? extends AbstractFilter>> filters;
	private final List<FilterRule> filterRules;

	ActiveContentProcessor(List<Constructor<? extends AbstractFilter>> filters, List<FilterRule> filterRules)
			throws ActiveContentProcessorException {
		this.filters = filters;
		this.filterRules = filterRules;
		// made once now, so that a filter that cannot be made fails here
		chain(new HTMLWriter(), "utf-8", new LinkedHashSet<String>());
	}

	/**
	 * @return the filtered content, or null when nothing was filtered
	 */
	public String process(String source, String encoding) throws IOException, ActiveContentProcessorException {
		return run(source, encoding, new LinkedHashSet<String>());
	}

	/**
	 * Writes the filtered, or else the unchanged, content to the sink and flushes it.
	 * 
	 * @return whether anything was filtered
	 */
	public boolean process(Reader source, Writer sink, String encoding)
			throws IOException, ActiveContentProcessorException {
		String content = read(source);
		String filtered = run(content, encoding, new LinkedHashSet<String>());
		sink.write(filtered == null ? content : filtered);
		sink.flush();
		return filtered != null;
	}

	/**
	 * @return null when nothing would be filtered, else what was found
	 */
	public String validate(String source, String encoding) throws IOException, ActiveContentProcessorException {
		Collection<String> findings = new LinkedHashSet<String>();
		if (run(source, encoding, findings) == null) {
			return null;
		}
		return findings.isEmpty() ? "changed by the filters of the rule file" : String.join(", ", findings);
	}

	public String validate(Reader source, String encoding) throws IOException, ActiveContentProcessorException {
		return validate(read(source), encoding);
	}

	private static String read(Reader source) throws IOException {
		StringWriter content = new StringWriter();
		source.transferTo(content);
		return content.toString();
	}

	private String run(String source, String encoding, Collection<String> findings)
			throws ActiveContentProcessorException {
		Node root = DOCUMENT.matcher(source).find() ? Jsoup.parse(source) : Jsoup.parseBodyFragment(source).body();
		HTMLWriter plain = new HTMLWriter();
		HTMLWriter filtered = new HTMLWriter();
		try {
			walk(root, plain, plain);
			walk(root, chain(filtered, encoding, findings), filtered);
		} catch (SAXException e) {
			throw new ActiveContentProcessorException(e.getMessage(), e);
		}
		return filtered.toString().equals(plain.toString()) ? null : filtered.toString();
	}

	private AbstractFilter chain(HTMLWriter writer, String encoding, Collection<String> findings)
			throws ActiveContentProcessorException {
		if (filters == null) {
			return new ActiveContentRemover(writer, findings);
		}
		AbstractFilter next = writer;
		try {
			for (int i = filters.size() - 1; i >= 0; i--) {
				next = filters.get(i).newInstance(next, filterRules.get(i), Boolean.TRUE, encoding);
			}
		} catch (ReflectiveOperationException e) {
			Throwable cause = e.getCause() == null ? e : e.getCause();
			throw new ActiveContentProcessorException(cause.toString(), cause);
		}
		return next;
	}

	private static void walk(Node parent, AbstractFilter head, HTMLWriter writer) throws SAXException {
		for (Node node : parent.childNodes()) {
			if (node instanceof Element) {
				String name = ((Element) node).tagName();
				AttributesImpl attrs = new AttributesImpl();
				for (Attribute attr : node.attributes()) {
					attrs.addAttribute("", attr.getKey(), attr.getKey(), "CDATA", attr.getValue());
				}
				head.startElement("", name, name, attrs);
				walk(node, head, writer);
				head.endElement("", name, name);
			} else if (node instanceof TextNode) {
				char[] text = ((TextNode) node).getWholeText().toCharArray();
				head.characters(text, 0, text.length);
			} else if (node instanceof DataNode) {
				char[] data = ((DataNode) node).getWholeData().toCharArray();
				head.characters(data, 0, data.length);
			} else if (node instanceof Comment) {
				char[] data = ((Comment) node).getData().toCharArray();
				head.comment(data, 0, data.length);
			} else if (node instanceof DocumentType) {
				writer.raw(node.outerHtml());
			}
		}
	}
}
