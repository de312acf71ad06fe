/*
 * Checked exception for bex errors, such as a param that fails type conversion.
 */
package com.garbefen.core.exception;

public class WsException extends Exception {

	private static final long serialVersionUID = 1L;

	public WsException() {
		super();
	}

	public WsException(String sMessage) {
		super(sMessage);
	}
}
