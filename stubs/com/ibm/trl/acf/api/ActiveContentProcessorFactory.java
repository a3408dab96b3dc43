/*
 * Stand-in for the active content filtering engine: makes processors, with the built-in rules or with
 * the filter chain of a rule file, and makes annotations.
 */
package com.ibm.trl.acf.api;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import com.ibm.trl.acf.api.html.AbstractFilter;
import com.ibm.trl.acf.api.html.FilterRule;
import com.ibm.trl.acf.api.html.Target;

public class ActiveContentProcessorFactory {

	private static final String DEFAULT_PREFIX = "acf";
	private static final int DEFAULT_EXPIRATION = 3600;
	private static final int DEFAULT_LENGTH = 16;
	private static final String TOKEN_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

	private final SecureRandom random = new SecureRandom();

	/**
	 * Makes a processor. Without a rule file the built-in rules remove active content; a rule file,
	 * <code>&lt;filter-rules&gt;&lt;filter class="..."&gt;&lt;target scope="..."&gt;&lt;rule .../&gt;</code>,
	 * names the filters of the chain in order. Every content type is filtered as HTML.
	 * 
	 * @param loader loads the filter classes of the rule file (this class's loader if null)
	 * @param cacheKey the name of the rule file, used in error messages
	 */
	public ActiveContentProcessor getActiveContentProcessor(String contentType, ClassLoader loader, String cacheKey,
			InputStream ruleFile) throws IOException, ActiveContentProcessorException {
		if (ruleFile == null) {
			return new ActiveContentProcessor(null, null);
		}
		List<Constructor<? extends AbstractFilter>> filters = new ArrayList<Constructor<? extends AbstractFilter>>();
		List<FilterRule> filterRules = new ArrayList<FilterRule>();
		try {
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(ruleFile);
			if (!"filter-rules".equals(doc.getDocumentElement().getTagName())) {
				throw new ActiveContentProcessorException(cacheKey + " is no filter rule file", null);
			}
			NodeList filterElements = doc.getElementsByTagName("filter");
			for (int i = 0; i < filterElements.getLength(); i++) {
				Element filter = (Element) filterElements.item(i);
				Class<?> filterClass = Class.forName(filter.getAttribute("class"), true,
						loader == null ? getClass().getClassLoader() : loader);
				filters.add(filterClass.asSubclass(AbstractFilter.class).getConstructor(AbstractFilter.class,
						FilterRule.class, Boolean.class, String.class));
				filterRules.add(new FilterRule(readTargets(filter)));
			}
		} catch (ParserConfigurationException | SAXException | ReflectiveOperationException | ClassCastException e) {
			throw new ActiveContentProcessorException(cacheKey + ": " + e.getMessage(), e);
		}
		return new ActiveContentProcessor(filters, filterRules);
	}

	private static List<Target> readTargets(Element filter) {
		List<Target> targets = new ArrayList<Target>();
		NodeList targetElements = filter.getElementsByTagName("target");
		for (int i = 0; i < targetElements.getLength(); i++) {
			Element target = (Element) targetElements.item(i);
			List<Map<String, String>> rules = new ArrayList<Map<String, String>>();
			NodeList ruleElements = target.getElementsByTagName("rule");
			for (int j = 0; j < ruleElements.getLength(); j++) {
				NamedNodeMap attributes = ruleElements.item(j).getAttributes();
				Map<String, String> rule = new LinkedHashMap<String, String>();
				for (int k = 0; k < attributes.getLength(); k++) {
					rule.put(attributes.item(k).getNodeName(), attributes.item(k).getNodeValue());
				}
				rules.add(rule);
			}
			targets.add(new Target(target.getAttribute("scope"), rules));
		}
		return targets;
	}

	public String getStartAnnotation() {
		return getStartAnnotation(DEFAULT_PREFIX, DEFAULT_EXPIRATION, DEFAULT_LENGTH);
	}

	public String getStartAnnotation(int expiration, int length) {
		return getStartAnnotation(DEFAULT_PREFIX, expiration, length);
	}

	public String getStartAnnotation(String prefix) {
		return getStartAnnotation(prefix, DEFAULT_EXPIRATION, DEFAULT_LENGTH);
	}

	public String getStartAnnotation(String prefix, int expiration, int length) {
		return annotation(prefix, "start", expiration, length);
	}

	public String getEndAnnotation() {
		return getEndAnnotation(DEFAULT_PREFIX, DEFAULT_EXPIRATION, DEFAULT_LENGTH);
	}

	public String getEndAnnotation(int expiration, int length) {
		return getEndAnnotation(DEFAULT_PREFIX, expiration, length);
	}

	public String getEndAnnotation(String prefix) {
		return getEndAnnotation(prefix, DEFAULT_EXPIRATION, DEFAULT_LENGTH);
	}

	public String getEndAnnotation(String prefix, int expiration, int length) {
		return annotation(prefix, "end", expiration, length);
	}

	/**
	 * An HTML comment such as <code>&lt;!--acf:start expiration=3600 token=...--&gt;</code>.
	 */
	private String annotation(String prefix, String kind, int expiration, int length) {
		StringBuilder token = new StringBuilder();
		for (int i = 0; i < length; i++) {
			token.append(TOKEN_CHARS.charAt(random.nextInt(TOKEN_CHARS.length())));
		}
		return "<!--" + prefix + ":" + kind + " expiration=" + expiration + " token=" + token + "-->";
	}
}
