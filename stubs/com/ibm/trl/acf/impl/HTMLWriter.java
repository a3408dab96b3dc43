/*
 * Stand-in for the active content filtering engine: the end of the filter chain, which writes the
 * events it gets as HTML again.
 */
package com.ibm.trl.acf.impl;

import java.util.Set;

import org.xml.sax.Attributes;

import com.ibm.trl.acf.api.html.AbstractFilter;

public class HTMLWriter extends AbstractFilter {

	private static final Set<String> VOID_ELEMENTS = Set.of("area", "base", "br", "col", "embed", "hr", "img",
			"input", "link", "meta", "param", "source", "track", "wbr");
	private static final Set<String> RAW_TEXT_ELEMENTS = Set.of("script", "style");

	private final StringBuilder out = new StringBuilder();
	/** The element last started and not yet ended, lower case; raw text elements hold no elements. */
	private String current;

	public HTMLWriter() {
		super(null);
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attrs) {
		out.append('<').append(name(localName, qName));
		for (int i = 0; attrs != null && i < attrs.getLength(); i++) {
			out.append(' ').append(name(attrs.getLocalName(i), attrs.getQName(i))).append("=\"");
			escape(attrs.getValue(i), true);
			out.append('"');
		}
		out.append('>');
		current = localName.toLowerCase();
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		current = null;
		if (!VOID_ELEMENTS.contains(localName.toLowerCase())) {
			out.append("</").append(name(localName, qName)).append('>');
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		if (current != null && RAW_TEXT_ELEMENTS.contains(current)) {
			out.append(ch, start, length);
		} else {
			escape(new String(ch, start, length), false);
		}
	}

	@Override
	public void comment(char[] ch, int start, int length) {
		out.append("<!--").append(ch, start, length).append("-->");
	}

	public void raw(String html) {
		out.append(html);
	}

	private static String name(String localName, String qName) {
		return qName == null || qName.isEmpty() ? localName : qName;
	}

	private void escape(String text, boolean attribute) {
		for (char c : text.toCharArray()) {
			switch (c) {
			case '&': out.append("&amp;"); break;
			case '<': out.append("&lt;"); break;
			case '>': out.append("&gt;"); break;
			case '"': out.append(attribute ? "&quot;" : "\""); break;
			default: out.append(c);
			}
		}
	}

	@Override
	public String toString() {
		return out.toString();
	}
}
