package com.garbefen.core;

import com.garbefen.core.request.WsHttpServletRequest;
import com.garbefen.core.request.XMLBex;
import com.garbefen.core.request.XMLBexs;
import com.garbefen.core.response.IResult;
import com.garbefen.core.response.Results;
import com.garbefen.core.response.WsHttpServletResponse;

/**
 * The core entry: runs one bex, or several in one request.
 */
public interface IEntry {

	public IResult doBex(WsHttpServletRequest request, WsHttpServletResponse response, XMLBex xmlBex);

	public Results doBexs(WsHttpServletRequest request, WsHttpServletResponse response, XMLBexs xmlBexs);
}
