/*
 * Stand-in for the active content filtering engine: the error of a processor or of its rule file.
 */
package com.ibm.trl.acf.api;

public class ActiveContentProcessorException extends Exception {

	private static final long serialVersionUID = 1L;

	public ActiveContentProcessorException(String message, Throwable cause) {
		super(message, cause);
	}
}
