package com.garbefen.core.response;

import com.garbefen.utils.JsonUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.List;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * The servlet response as the bexes see it; remembers whether a bex wrote it itself.
 */
public class WsHttpServletResponse extends HttpServletResponseWrapper {

	private boolean bWritten = false;

	public WsHttpServletResponse(HttpServletResponse response) {
		super(response);
	}

	public ServletOutputStream getOutputStream() throws IOException {
		bWritten = true;
		return super.getOutputStream();
	}

	public PrintWriter getWriter() throws IOException {
		bWritten = true;
		return super.getWriter();
	}

	public boolean isWritten() {
		return bWritten;
	}

	/**
	 * Writes the rows as one JSON line and flushes, so the client sees each step as it comes.
	 */
	public synchronized void send(HashMap mapParam, List listRows) throws IOException {
		if(getContentType() == null)
			setContentType("application/json;charset=UTF-8");
		OutputStream out = getOutputStream();
		out.write((JsonUtil.toJson(listRows) + "\n").getBytes("UTF-8"));
		out.flush();
	}
}
