/*
 * Stand-in for the active content filtering engine: the error a filter raises when it cannot be made.
 */
package com.ibm.trl.acf.api;

public class ActiveContentException extends Exception {

	private static final long serialVersionUID = 1L;

	public ActiveContentException(String message) {
		super(message);
	}
}
