/*
 * Stand-in for the active content filtering engine: where the processor factory is found.
 */
package com.ibm.trl.acf.lookup;

import com.ibm.trl.acf.api.ActiveContentProcessorFactory;

public class ActiveContentProcessorFactoryHome {

	private static final ActiveContentProcessorFactory factory = new ActiveContentProcessorFactory();

	private ActiveContentProcessorFactoryHome() {
	}

	public static ActiveContentProcessorFactory getActiveContentProcessorFactory() {
		return factory;
	}
}
