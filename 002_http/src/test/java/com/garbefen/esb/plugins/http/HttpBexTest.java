/*
 * Runs HttpBex against a loopback HttpServer peer that echoes the request path and body in a fixed
 * answer. It checks four things: the answer's flag, prompt, data and lengths reach a Result or
 * PluginResult, and the server name is chosen from param, property, session and default in that
 * order. A refused connection is retried according to the server's reconnect and sleeptime, and
 * checkHttpBex refuses duplicate ids and reserved params. One peer serves the whole class, and the
 * retry test starts its own on a freed port.
 */
package com.garbefen.esb.plugins.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.garbefen.core.request.WsHttpServletRequest;
import com.garbefen.core.response.Result;
import com.garbefen.esb.response.PluginResult;
import com.garbefen.utils.JsonUtil;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.util.StreamUtils;

public class HttpBexTest {

	private static HttpServer peer;

	@BeforeClass
	public static void startPeer() throws IOException {
		// Port 0 lets the system pick a free port, which is read back later through
		// getAddress().getPort().
		peer = peer(0);
	}

	@AfterClass
	public static void stopPeer() {
		peer.stop(0);
	}

	/**
	 * An HTTP peer on loopback: flag "2", prompt "peer " + path, one row with the path and the
	 * decoded body, lengths 9.
	 */
	private static HttpServer peer(int nPort) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), nPort), 0);
		server.createContext("/", exchange -> {
			String sPath = exchange.getRequestURI().getPath();
			Map<String, Object> mapRow = new LinkedHashMap<String, Object>();
			mapRow.put("path", sPath);
			// The body is URL-decoded before echoing, so tests see the XML text HttpBex sent.
			mapRow.put("body", URLDecoder.decode(StreamUtils.copyToString(exchange.getRequestBody(), Charset.forName("UTF-8")), "UTF-8"));
			Map<String, Object> mapAnswer = new LinkedHashMap<String, Object>();
			mapAnswer.put("flag", "2");
			mapAnswer.put("prompt", "peer " + sPath);
			mapAnswer.put("data", Arrays.asList(mapRow));
			mapAnswer.put("lengths", 9);
			byte[] arrAnswer = JsonUtil.toJson(mapAnswer).getBytes("UTF-8");
			// The length sent is the byte count of the UTF-8 answer, not its character count.
			exchange.sendResponseHeaders(200, arrAnswer.length);
			exchange.getResponseBody().write(arrAnswer);
			exchange.close();
		});
		server.start();
		return server;
	}

	private static Properties server(int nPort, String sUri, int nReConnect, int nSleepTime) {
		Properties props = new Properties();
		props.put("protocal", "http");
		props.put("server", "127.0.0.1");
		props.put("port", String.valueOf(nPort));
		props.put("uri", sUri);
		props.put("connecttimeout", "2000");
		props.put("readtimeout", "5000");
		// reconnect is the number of attempts and sleeptime the wait between them, as
		// triesAgainAfterRefusedConnection shows with 2 and 1000.
		props.put("reconnect", String.valueOf(nReConnect));
		props.put("sleeptime", String.valueOf(nSleepTime));
		return props;
	}

	/** An HttpBex with servers a, b, c, d on the peer (uri = name), or the given ones. */
	private static HttpBex httpBex(String sDefault, Map mapServers) {
		if(mapServers == null) {
			mapServers = new HashMap();
			for(String sName : new String[] {"a", "b", "c", "d"})
				mapServers.put(sName, server(peer.getAddress().getPort(), sName, 1, 0));
		}
		ConnectionFactory factory = new ConnectionFactory();
		factory.setHttpServers(mapServers);
		factory.setDefaultServer(sDefault);
		HttpBex httpBex = new HttpBex();
		httpBex.setFactory(factory);
		return httpBex;
	}

	/**
	 * Builds the param map HttpBex receives: bexproperty holds the id, and httpserver may be set
	 * on the param map, on the property map, or on neither.
	 */
	private static HashMap params(String sParamServer, String sPropServer) {
		HashMap mapProp = new LinkedHashMap();
		mapProp.put("id", "h1");
		if(sPropServer != null)
			mapProp.put("httpserver", sPropServer);
		HashMap mapParam = new LinkedHashMap();
		mapParam.put("bexno", "h1");
		mapParam.put("realbexno", "h1");
		mapParam.put("bexproperty", mapProp);
		mapParam.put("name", "Tom");
		if(sParamServer != null)
			mapParam.put("httpserver", sParamServer);
		return mapParam;
	}

	private static Map firstRow(Result rs) {
		return (Map)((List)JsonUtil.jsonToMap(rs.toJson()).get("data")).get(0);
	}

	private static Object path(HashMap mapParam, WsHttpServletRequest request) throws Exception {
		Result rs = new Result();
		httpBex("d", null).doHttpBex(request, null, mapParam, rs);
		return firstRow(rs).get("path");
	}

	@Test
	public void readsFlagPromptDataAndLengthsOfPeer() throws Exception {
		Result rs = new Result();
		httpBex("a", null).doHttpBex(null, null, params(null, null), rs);
		Map mapAnswer = JsonUtil.jsonToMap(rs.toJson());
		assertEquals("2", mapAnswer.get("flag"));
		assertEquals("peer /a", mapAnswer.get("prompt"));
		assertEquals(9, mapAnswer.get("lengths"));
		Map mapRow = firstRow(rs);
		assertEquals("/a", mapRow.get("path"));
		String sBody = (String)mapRow.get("body");
		assertTrue(sBody, sBody.startsWith("<http><bexproperty><id><![CDATA[h1]]></id></bexproperty>"));
		// bexparam opens just before name and closes just after it, so name, with its Java class
		// in clazz, is the only param sent there.
		assertTrue(sBody, sBody.endsWith("<bexparam><name clazz=\"java.lang.String\"><![CDATA[Tom]]></name></bexparam></http>"));

		// the form without request and response fills a plugin result the same way
		PluginResult prs = new PluginResult();
		httpBex("b", null).doHttpBex(params(null, null), prs);
		assertEquals("2", prs.getErrorCode());
		assertEquals("peer /b", prs.getErrorMessage());
		assertEquals(9, prs.getLengths());
		assertEquals("/b", ((Map)((List)prs.getResult()).get(0)).get("path"));
	}

	@Test
	public void choosesServerFromParamPropertySessionThenDefault() throws Exception {
		MockHttpServletRequest mockRequest = new MockHttpServletRequest();
		mockRequest.getSession().setAttribute("httpserver", "c");
		WsHttpServletRequest request = new WsHttpServletRequest(mockRequest);
		// Param a beats property b, property b beats session c, and session c beats default d.
		assertEquals("/a", path(params("a", "b"), request));
		assertEquals("/b", path(params(null, "b"), request));
		assertEquals("/c", path(params(null, null), request));
		assertEquals("/d", path(params(null, null), new WsHttpServletRequest(new MockHttpServletRequest())));
	}

	@Test
	public void triesAgainAfterRefusedConnection() throws Exception {
		// Binding port 0 and closing again yields a port with nothing listening, so connections
		// are refused until a peer binds it.
		ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		int nPort = socket.getLocalPort();
		socket.close();
		Map mapServers = new HashMap();
		mapServers.put("once", server(nPort, "once", 1, 0));
		mapServers.put("twice", server(nPort, "twice", 2, 1000));
		final HttpBex httpBex = httpBex("once", mapServers);
		Result rs = new Result();
		httpBex.doHttpBex(null, null, params(null, null), rs);
		// With reconnect 1 the single refused attempt answers flag 0 and a connection-failure
		// message.
		assertEquals("0", rs.getErrorCode());
		assertTrue(rs.getErrorMessage(), rs.getErrorMessage().startsWith("连接失败"));

		final Result rsTwice = new Result();
		FutureTask<Object> task = new FutureTask<Object>(() -> {
			httpBex.doHttpBex(null, null, params("twice", null), rsTwice);
			return null;
		});
		long lStart = System.currentTimeMillis();
		Thread thread = new Thread(task);
		thread.start();
		// the first attempt is refused; the peer comes up while HttpBex waits to try again
		for(int i=0;i<500 && thread.getState() != Thread.State.TIMED_WAITING && !task.isDone();i++)
			Thread.sleep(10);
		// Still running means the first attempt failed and the worker is waiting to retry.
		assertFalse(task.isDone());
		// Starting a peer on the freed port lets the second attempt succeed.
		HttpServer late = peer(nPort);
		try {
			task.get(10, TimeUnit.SECONDS);
		} finally {
			late.stop(0);
		}
		// At least the 1000 ms sleeptime passed between the attempts.
		assertTrue(System.currentTimeMillis() - lStart >= 1000);
		assertEquals("2", rsTwice.getErrorCode());
		assertEquals("/twice", firstRow(rsTwice).get("path"));
	}

	@Test
	public void checkHttpBexRefusesDuplicateIdAndReservedParams() {
		HttpBex httpBex = new HttpBex();
		HashMap mapBexs = new HashMap();
		mapBexs.put("h0", new Object());
		HashMap mapProp = new HashMap();
		mapProp.put("id", "h1");
		HashMap mapParam = new HashMap();
		mapParam.put("name", "string");
		// A new id with an ordinary param passes.
		assertTrue(httpBex.checkHttpBex(mapBexs, mapProp, mapParam));
		for(String sReserved : new String[] {"httpserver", "transaction"}) {
			HashMap mapReserved = new HashMap(mapParam);
			mapReserved.put(sReserved, "string");
			// httpserver and transaction are reserved param names and make the check fail.
			assertFalse(sReserved, httpBex.checkHttpBex(mapBexs, mapProp, mapReserved));
		}
		mapProp.put("id", "h0");
		// An id already in mapBexs fails the check.
		assertFalse(httpBex.checkHttpBex(mapBexs, mapProp, mapParam));
	}
}
