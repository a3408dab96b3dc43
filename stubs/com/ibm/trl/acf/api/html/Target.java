/*
 * Stand-in for the active content filtering engine: a target of a filter rule, its scope and its
 * rules, each a map from the rule's attribute names to their values.
 */
package com.ibm.trl.acf.api.html;

import java.util.List;
import java.util.Map;

public class Target {

	private final String scope;
	private final List<Map<String, String>> rules;

	public Target(String scope, List<Map<String, String>> rules) {
		this.scope = scope;
		this.rules = rules;
	}

	public String getScope() {
		return scope;
	}

	public List<Map<String, String>> getRules() {
		return rules;
	}
}
