/*
 * Stand-in for the active content filtering engine: a link of the filter chain. Each event is handed
 * on to the next link unless a subclass does otherwise.
 */
package com.ibm.trl.acf.api.html;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public abstract class AbstractFilter {

	protected AbstractFilter next;

	protected AbstractFilter(AbstractFilter next) {
		this.next = next;
	}

	public void startElement(String uri, String localName, String qName, Attributes attrs) throws SAXException {
		next.startElement(uri, localName, qName, attrs);
	}

	public void endElement(String uri, String localName, String qName) throws SAXException {
		next.endElement(uri, localName, qName);
	}

	public void characters(char[] ch, int start, int length) throws SAXException {
		next.characters(ch, start, length);
	}

	public void comment(char[] ch, int start, int length) throws SAXException {
		next.comment(ch, start, length);
	}
}
