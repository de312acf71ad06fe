/*
 * Wraps the request and response so the entry can tell whether a bex wrote output itself, then
 * either returns without writing or writes one JSON body. Request-wide errors become a short
 * failure object.
 */
package com.garbefen.core.servlet;

import com.garbefen.core.IEntry;
import com.garbefen.core.context.SpringContextHelper;
import com.garbefen.core.exception.WsRuntimeException;
import com.garbefen.core.request.WsHttpServletRequest;
import com.garbefen.core.request.XMLBexs;
import com.garbefen.core.response.Results;
import com.garbefen.core.response.WsHttpServletResponse;
import com.garbefen.utils.JsonUtil;
import com.garbefen.utils.LogUtil;

import java.io.IOException;
import java.util.LinkedHashMap;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Takes a posted &lt;bexs&gt; body, runs it through bean "core" and answers the results as JSON,
 * unless a bex wrote the response itself.
 */
public class BexServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
		WsHttpServletRequest wsRequest = new WsHttpServletRequest(request);
		WsHttpServletResponse wsResponse = new WsHttpServletResponse(response);
		String sJson;
		try {
			XMLBexs xmlBexs = XMLBexs.read(request.getInputStream());
			// Looked up on each request through the static helper, so the Spring context must be
			// up before the first post.
			IEntry entry = (IEntry)SpringContextHelper.getBean("core");
			Results rss = entry.doBexs(wsRequest, wsResponse, xmlBexs);
			// A bex has already opened the response stream or writer, and adding JSON would mix
			// with its output.
			if(wsResponse.isWritten())
				return;
			sJson = rss.toJson();
		} catch(WsRuntimeException e) {
			LogUtil.error(e.getMessage());
			// The failure answer has only flag 0 and the message, unlike a normal result.
			LinkedHashMap<String, String> mapFailed = new LinkedHashMap<String, String>();
			mapFailed.put("flag", "0");
			mapFailed.put("prompt", e.getMessage());
			sJson = JsonUtil.toJson(mapFailed);
		}
		response.setContentType("application/json;charset=UTF-8");
		// Written to the unwrapped response, so it does not mark the wrapper as written.
		response.getOutputStream().write(sJson.getBytes("UTF-8"));
	}
}
