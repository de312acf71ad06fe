/*
 * Unchecked exception for request-wide errors, such as an unreadable body or bad JSON.
 */
package com.garbefen.core.exception;

public class WsRuntimeException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public WsRuntimeException(String sMessage) {
		super(sMessage);
	}
}
