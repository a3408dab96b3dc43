/*
 * Stand-in for the active content filtering engine: the base of the filters that a rule file names.
 * While the filter needs to filter, element events go to startElement2 and endElement2.
 */
package com.ibm.trl.acf.api.html;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

import com.ibm.trl.acf.api.ActiveContentException;

public class Filter extends AbstractFilter {

	private final boolean isProcess;
	private final List<Map<String, String>> applicableRules = new ArrayList<Map<String, String>>();

	public Filter(AbstractFilter next, FilterRule filterRule, Boolean isProcess, String defaultEncoding)
			throws ActiveContentException {
		super(next);
		this.isProcess = isProcess.booleanValue();
		for (Target target : filterRule.getTarget()) {
			applicableRules.addAll(target.getRules());
		}
	}

	public boolean needsToBeFiltered() {
		return isProcess;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attrs) throws SAXException {
		if (needsToBeFiltered()) {
			startElement2(uri, localName, qName, attrs, applicableRules);
		} else {
			next.startElement(uri, localName, qName, attrs);
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		if (needsToBeFiltered()) {
			endElement2(uri, localName, qName);
		} else {
			next.endElement(uri, localName, qName);
		}
	}

	@SuppressWarnings("rawtypes")
	public void startElement2(String uri, String localName, String qName, Attributes attrs, List applicableRules)
			throws SAXException {
		next.startElement(uri, localName, qName, attrs);
	}

	public void endElement2(String uri, String localName, String qName) throws SAXException {
		next.endElement(uri, localName, qName);
	}
}
