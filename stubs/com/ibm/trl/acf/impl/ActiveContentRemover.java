/*
 * Stand-in for the active content filtering engine: the built-in rules. Removes script, object, embed,
 * applet and iframe elements with all they hold, every attribute whose name starts with "on", and
 * every attribute whose value starts with javascript: or vbscript:, and records the names it removed.
 */
package com.ibm.trl.acf.impl;

import java.util.Collection;
import java.util.Set;
import java.util.regex.Pattern;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

import com.ibm.trl.acf.api.html.AbstractFilter;

public class ActiveContentRemover extends AbstractFilter {

	private static final Set<String> ELEMENTS = Set.of("script", "object", "embed", "applet", "iframe");
	private static final Pattern SCRIPT_URL = Pattern.compile("^\\s*(javascript|vbscript):", Pattern.CASE_INSENSITIVE);

	private final Collection<String> findings;
	/** The depth inside a removed element; 0 outside. */
	private int removed;

	public ActiveContentRemover(AbstractFilter next, Collection<String> findings) {
		super(next);
		this.findings = findings;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attrs) throws SAXException {
		if (removed > 0 || ELEMENTS.contains(localName.toLowerCase())) {
			if (removed++ == 0) {
				findings.add(localName.toLowerCase());
			}
			return;
		}
		AttributesImpl kept = new AttributesImpl();
		for (int i = 0; i < attrs.getLength(); i++) {
			String name = attrs.getLocalName(i).toLowerCase();
			if (name.startsWith("on") || SCRIPT_URL.matcher(attrs.getValue(i)).find()) {
				findings.add(name);
			} else {
				kept.addAttribute(attrs.getURI(i), attrs.getLocalName(i), attrs.getQName(i), attrs.getType(i),
						attrs.getValue(i));
			}
		}
		next.startElement(uri, localName, qName, kept);
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		if (removed > 0) {
			removed--;
		} else {
			next.endElement(uri, localName, qName);
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		if (removed == 0) {
			next.characters(ch, start, length);
		}
	}

	@Override
	public void comment(char[] ch, int start, int length) throws SAXException {
		if (removed == 0) {
			next.comment(ch, start, length);
		}
	}
}
