/*
 * Stand-in for the active content filtering engine: the rule a filter of a rule file is made with.
 */
package com.ibm.trl.acf.api.html;

import java.util.List;

public class FilterRule {

	private final List<Target> targets;

	public FilterRule(List<Target> targets) {
		this.targets = targets;
	}

	public List<Target> getTarget() {
		return targets;
	}
}
