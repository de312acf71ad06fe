package com.garbefen.core.request;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * The servlet request as the bexes see it.
 */
public class WsHttpServletRequest extends HttpServletRequestWrapper {

	public WsHttpServletRequest(HttpServletRequest request) {
		super(request);
	}
}
