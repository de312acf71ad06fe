package com.garbefen.esb;

import com.garbefen.core.request.WsHttpServletRequest;
import com.garbefen.core.request.XMLBex;
import com.garbefen.core.response.IResult;
import com.garbefen.core.response.WsHttpServletResponse;
import com.garbefen.esb.core.Entry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.springframework.mock.web.MockServletContext;
import org.springframework.web.context.support.XmlWebApplicationContext;

/**
 * The esb tests' java-bex bean (bean echoBean), and the context they share: test resources esb/
 * as the servlet context root, WEB-INF/applicationContext.xml, bexes in WEB-INF/config/bexs.
 */
public class EchoBean {

	/** Every call's params less xmlbex and bexproperty, plus the thread it ran on. */
	public static final List<HashMap> listCalls = Collections.synchronizedList(new ArrayList<HashMap>());

	private static XmlWebApplicationContext context;

	public static synchronized Entry core() {
		if(context == null) {
			context = new XmlWebApplicationContext();
			context.setServletContext(new MockServletContext("classpath:esb"));
			context.setConfigLocation("/WEB-INF/applicationContext.xml");
			context.refresh();
		}
		return (Entry)context.getBean("core");
	}

	/** One row: the params, and answer "ok-" + bexno. Error code from param code. */
	public void doEcho(WsHttpServletRequest request, WsHttpServletResponse response, HashMap mapParam, IResult rs) {
		HashMap mapRow = record(mapParam, rs);
		mapRow.put("answer", "ok-" + mapParam.get("bexno"));
		List listRows = new ArrayList();
		listRows.add(mapRow);
		rs.setResult(listRows);
	}

	/** The rows of param rows ("k=v,k=v;k=v"), or else the text of param text. */
	public void doRows(WsHttpServletRequest request, WsHttpServletResponse response, HashMap mapParam, IResult rs) {
		record(mapParam, rs);
		if(mapParam.get("rows") == null) {
			rs.setResult(mapParam.get("text"));
			return;
		}
		List listRows = new ArrayList();
		for(String sRow : ((String)mapParam.get("rows")).split(";")) {
			HashMap mapRow = new HashMap();
			for(String sPair : sRow.split(","))
				mapRow.put(sPair.split("=")[0], sPair.split("=")[1]);
			listRows.add(mapRow);
		}
		rs.setResult(listRows);
	}

	private static HashMap record(HashMap mapParam, IResult rs) {
		if(mapParam.get("code") != null)
			rs.setErrorCode((String)mapParam.get("code"));
		HashMap mapCall = new HashMap(mapParam);
		mapCall.remove("xmlbex");
		mapCall.remove("bexproperty");
		HashMap mapRow = new HashMap(mapCall);
		mapCall.put("thread", Thread.currentThread().getName());
		listCalls.add(mapCall);
		return mapRow;
	}

	/** The realbexno of each call, in call order. */
	public static List<Object> calls() {
		List<Object> listBexs = new ArrayList<Object>();
		synchronized(listCalls) {
			for(HashMap mapCall : listCalls)
				listBexs.add(mapCall.get("realbexno"));
		}
		return listBexs;
	}

	public static XMLBex bex(String sBex, String... arrParams) {
		XMLBex xmlBex = new XMLBex();
		xmlBex.putBex(sBex);
		for(int i=0;i+1<arrParams.length;i+=2)
			xmlBex.addParam(arrParams[i], arrParams[i+1]);
		return xmlBex;
	}

	public static HashMap row(IResult rs) {
		return (HashMap)((List)rs.getResult()).get(0);
	}
}
