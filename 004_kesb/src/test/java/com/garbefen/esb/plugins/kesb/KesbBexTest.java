/*
 * Tests KesbBex and the KESB ConnectionFactory with the same scheme as KcbpBexTest: programs
 * registered through KCBPClient.register record what was written and return given sets and codes.
 * Handles here are longs checked with KESBClient. Unlike the KCBP bex, failed calls come back as a
 * Result with error code "0" instead of an exception. servicelogininfo fills login fields, a java
 * bex sends one XML parameter and reads JSON back, and assertReleased checks that a failed write
 * gave back both cursor and connection. The last test repeats the pool checks for this factory.
 */
package com.garbefen.esb.plugins.kesb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.garbefen.core.exception.WsException;
import com.garbefen.core.request.WsHttpServletRequest;
import com.garbefen.core.response.Result;
import com.garbefen.core.response.WsHttpServletResponse;
import com.garbefen.esb.plugins.kcbp.KcbpResult;
import com.garbefen.utils.JsonUtil;
import com.szkingdom.kcbpcli.KCBPClient;
import com.szkingdom.kesbcli.KESBClient;
import com.szkingdom.kesbcli.KESBInt;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.ServletOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * KesbBex and the KESB pool over the stand-in middleware, with programs registered per test.
 */
public class KesbBexTest {
	static final byte[] GBK_TEXT = {(byte) 0xD6, (byte) 0xD0, 0, (byte) 0xCE, (byte) 0xC4};

	private ConnectionFactory factory;
	private KesbBex bex;
	private WsHttpServletRequest request;
	private MockHttpServletResponse mock;
	private final AtomicInteger calls = new AtomicInteger();
	private Map<String, Object> written;

	/** A value the java bex sends field by field (each field a bean property). */
	public static class Item {
		/**
		 * code starts as "c1" and qty stays null, so the expected XML shows code but no qty
		 * element.
		 */
		private String code = "c1";
		private Integer qty;

		public String getCode() {
			return code;
		}

		public void setCode(String code) {
			this.code = code;
		}

		public Integer getQty() {
			return qty;
		}

		public void setQty(Integer qty) {
			this.qty = qty;
		}
	}

	static HashMap map(Object... kv) {
		HashMap m = new LinkedHashMap();
		for (int i = 0; i < kv.length; i += 2) {
			m.put(kv[i], kv[i + 1]);
		}
		return m;
	}

	static Properties props(Object... kv) {
		Properties p = new Properties();
		p.putAll(map(kv));
		return p;
	}

	/**
	 * Always pooled, with reconnect 3 and sleeptime 0, so retries are immediate and limited to
	 * three attempts.
	 */
	static Properties node(int max, int min) {
		return props("server", "s", "protocal", "0", "address", "127.0.0.1", "port", "21000", "send", "req",
				"receive", "ans", "usepool", "true", "maxpoolsize", "" + max, "minpoolsize", "" + min,
				"timeout", "30", "reconnect", "3", "sleeptime", "0");
	}

	static Object[][] status(int code, String msg) {
		return new Object[][] {{"level", "code", "msg"}, {"0", "" + code, msg}};
	}

	/**
	 * A handle counts as open when KESBCLI_BeginWrite on it returns 0.
	 */
	static boolean isOpen(long handle) {
		return new KESBClient().KESBCLI_BeginWrite(handle) == 0;
	}

	@Before
	public void setUp() {
		factory = new ConnectionFactory();
		factory.setKcbpNode(map("A", node(1, 0), "B", node(1, 0)));
		factory.setDefaultNode("A");
		bex = new KesbBex();
		bex.setFactory(factory);
		bex.setPublicParam(map("A", props("g_funcid", "E_PROCS", "g_branch", "01")));
		bex.setLoginInfo("login");
		request = new WsHttpServletRequest(new MockHttpServletRequest());
		mock = new MockHttpServletResponse();
	}

	private static HashMap call(String lbm, Object... params) {
		HashMap mapParam = map(params);
		mapParam.put("bexproperty", map("id", "q", "lbm", lbm));
		return mapParam;
	}

	/**
	 * Adds extra bexproperty entries such as pagination, readbytefield or target to a map built by
	 * call.
	 */
	private static HashMap prop(HashMap mapParam, Object... kv) {
		((Map) mapParam.get("bexproperty")).putAll(map(kv));
		return mapParam;
	}

	/**
	 * req may be null; the first call in the values test runs without a request and takes login
	 * values from servicelogininfo.
	 */
	private Result run(WsHttpServletRequest req, HashMap mapParam) throws Exception {
		Result rs = new Result();
		bex.doKesbBex(req, new WsHttpServletResponse(mock), mapParam, rs);
		return rs;
	}

	private void program(String lbm, final int code, final Object[][]... sets) {
		KCBPClient.register(lbm, (in, out, msg) -> {
			calls.incrementAndGet();
			written = in;
			out.addAll(Arrays.asList(sets));
			msg.append("msg ").append(code);
			return code;
		});
	}

	@Test
	public void checksRefuseDuplicateIdAndMissingLbmTargetOrService() {
		HashMap bexs = map("dup", "x");
		HashMap ok = map("id", "q", "lbm", "L", "target", "t", "service", "s");
		// Unlike checkKcbpBex, parameters named lbm and kesb are accepted here.
		assertTrue(bex.checkKesbBex(bexs, map("id", "q", "lbm", "L"), map("lbm", "x", "kesb", "y")));
		assertFalse(bex.checkKesbBex(bexs, map("id", "dup", "lbm", "L"), map()));
		assertFalse(bex.checkKesbBex(bexs, map("id", "q", "lbm", ""), map()));
		assertTrue(bex.checkKesbJavaBex(bexs, ok, map()));
		// Each of lbm, target and service is refused both when empty and when absent.
		for (String key : new String[] {"lbm", "target", "service"}) {
			HashMap mapProp = new HashMap(ok);
			mapProp.put(key, "");
			assertFalse(key, bex.checkKesbJavaBex(bexs, mapProp, map()));
			mapProp.remove(key);
			assertFalse(key, bex.checkKesbJavaBex(bexs, mapProp, map()));
		}
		// Even with all three present, an id already in bexs is refused.
		ok.put("id", "dup");
		assertFalse(bex.checkKesbJavaBex(bexs, ok, map()));
	}

	@Test(timeout = 10000)
	public void writesParamsAndReadsSetsPagesAndBytesBack() throws Exception {
		program("E_VALS", 0, status(0, "done"), new Object[][] {{"ID", " Name "}, {"1", "a"}}, new Object[][] {{"x"}});
		Result rs = run(null, call("E_VALS", "xmlbex", "<bex/>", "g_branch", "99", "raw", GBK_TEXT, "none", null,
				"servicelogininfo", map("custid", "c7", "ipaddress", null)));
		assertEquals("g_funcid", written.keySet().iterator().next());
		assertEquals("01", written.get("g_branch"));
		assertEquals("c7", written.get("g_userid"));
		assertEquals("c7", written.get("g_operid"));
		assertEquals("0", written.get("g_stationaddr"));
		assertArrayEquals(GBK_TEXT, (byte[]) written.get("raw"));
		assertFalse(written.containsKey("xmlbex") || written.containsKey("bexproperty") || written.containsKey("none"));
		assertEquals("done", rs.getErrorMessage());
		// As in the KCBP bex, headers are trimmed and lower-cased, the status set is dropped and a
		// header-only set gives an empty list.
		assertEquals(Arrays.asList(Arrays.asList(map("id", "1", "name", "a")), new ArrayList()), rs.getResult());

		program("E_PAGE", 0, status(0, "OK"), new Object[][] {{"n", "photo"}, {"0", "x"}, {"1", "x"},
				{"2", GBK_TEXT}, {"3", GBK_TEXT}, {"4", "x"}});
		request.getSession().setAttribute("kcbplogininfo", map("g_operid", "8"));
		rs = run(request, prop(call("E_PAGE", "pageNumber", "2", "pageSize", "2"), "pagination", "java",
				"readbytefield", "photo"));
		// With a request present, g_operid comes from the session's kcbplogininfo map.
		assertEquals("8", written.get("g_operid"));
		String photo = new String(GBK_TEXT, "GBK");
		assertEquals(Arrays.asList(map("n", "2", "photo", photo, "row_count", 5), map("n", "3", "photo", photo)),
				rs.getResult());
		assertFalse(bex.checkPagination(map("pageNumber", "1", "pageSize", "2"), map()));
		bex.setPagination("java");
		assertTrue(bex.checkPagination(map("pageNumber", "1", "pageSize", "2"), map()));
		// A missing pageNumber is refused just as a missing pageSize is.
		assertFalse(bex.checkPagination(map("pageSize", "2"), map()));
		assertFalse(bex.checkPagination(map("pageNumber", "1", "pageSize", "2"), map("pagination", "sql")));
	}

	@Test(timeout = 10000)
	public void byteFieldIsReadAsGbkInTheMapForm() throws Exception {
		program("E_BYTES", 0, status(0, "OK"), new Object[][] {{"photo"}, {GBK_TEXT}});
		KcbpResult kcbpResult = new KcbpResult();
		bex.doKesbBex(prop(call("E_BYTES"), "readbytefield", "photo"), kcbpResult);
		// The map form returns a list of sets without the status set, with the byte field decoded
		// as GBK.
		assertEquals(Arrays.asList(Arrays.asList(map("photo", new String(GBK_TEXT, "GBK")))), kcbpResult.getResult());
	}

	@Test(timeout = 10000)
	public void statusZeroSucceedsTwoToNineAreKeptAndOthersFail() throws Exception {
		KCBPClient.register("E_STAT", (in, out, msg) -> {
			out.add(status(Integer.parseInt((String) in.get("code")), "m" + in.get("code")));
			return 0;
		});
		for (String code : new String[] {"0", "2", "9", "1", "10", "-1"}) {
			Result rs = run(request, call("E_STAT", "code", code));
			boolean kept = code.equals("2") || code.equals("9");
			// Same mapping as the KCBP bex: "0" gives "1", "2" and "9" are kept, any other code
			// gives "0".
			assertEquals(code, code.equals("0") ? "1" : kept ? code : "0", rs.getErrorCode());
			assertEquals("m" + code, rs.getErrorMessage());
			assertEquals(code, JsonUtil.jsonToMap(rs.toJson()).get("returncode"));
		}
	}

	@Test(timeout = 10000)
	public void brokenLinkIsRetriedOnTheOtherNodeUpToTheLastAttempt() throws Exception {
		KCBPClient.register("E_FLAKY", (in, out, msg) -> {
			written = in;
			if (calls.incrementAndGet() == 1) {
				return 2054;
			}
			out.add(status(0, "OK"));
			return 0;
		});
		Connection first = factory.getConnection("A");
		factory.releaseConnection(first);
		assertEquals("1", run(request, call("E_FLAKY", "blob", new ByteArrayInputStream(GBK_TEXT))).getErrorCode());
		assertEquals(2, calls.get());
		assertArrayEquals(GBK_TEXT, (byte[]) written.get("blob"));
		// The failed attempt moved the default node to B and closed its connection, so a new
		// handle is opened on A.
		assertEquals("B", factory.getDefaultNode());
		assertFalse(isOpen(first.getHandle()));
		Connection second = factory.getConnection("A");
		assertNotEquals(first.getHandle(), second.getHandle());
		factory.releaseConnection(second);

		calls.set(0);
		// 2055 is retried like 2054, up to all 3 attempts, but the failure ends in a Result with
		// error code "0" instead of an exception.
		program("E_DOWN", 2055);
		assertEquals("0", run(request, call("E_DOWN")).getErrorCode());
		assertEquals(3, calls.get());

		calls.set(0);
		program("E_BAD", 1234);
		// Other codes get one attempt, and the program's message ends the Result's error message.
		Result rs = run(request, call("E_BAD"));
		assertEquals(1, calls.get());
		assertEquals("0", rs.getErrorCode());
		assertTrue(rs.getErrorMessage(), rs.getErrorMessage().endsWith("msg 1234"));
		// With a pool of one, this get blocks until the test timeout unless the failed calls
		// returned their connection.
		factory.getConnection(factory.getDefaultNode());
	}

	@Test(timeout = 10000)
	public void progressRowsAreSentAsTheyCome() throws Exception {
		program("E_PROG", 0, status(0, "OK"), new Object[][] {{"type", "code", "color", "percent", "msg"},
				{"0", "c0", "red", "0", "hidden"}, {"1", "c1", "red", "50", "half"}, {"10", "c2", "blue", "100", "x"}});
		request.getSession().setAttribute("login", map("g_operid", "8"));
		// The progress form is shared with the KCBP bex: type "0" rows are skipped and each other
		// row is sent as its own JSON line.
		bex.doKcbpProgressBex(request, new WsHttpServletResponse(mock), call("E_PROG"), new Result());
		assertEquals("8", written.get("g_operid"));
		assertEquals("[{\"returncode\":\"2\",\"type\":\"1\",\"code\":\"c1\",\"color\":\"red\",\"percent\":\"50\","
				+ "\"returnmsg\":\"half\"}]\n[{\"returncode\":\"2\",\"type\":\"10\",\"code\":\"c2\",\"color\":\"blue\","
				+ "\"percent\":\"100\"}]\n", mock.getContentAsString());

		program("E_PROG_NO", 0, status(5, "stop"));
		mock = new MockHttpServletResponse();
		bex.doKcbpProgressBex(request, new WsHttpServletResponse(mock), call("E_PROG_NO"), new Result());
		assertEquals("[{\"returncode\":\"1\",\"returnmsg\":\"stop\"}]\n", mock.getContentAsString());
	}

	@Test(timeout = 10000)
	public void blobIsSentWithItsHeaders() throws Exception {
		Object[][] file = {{"name", "type", "size", "data"}, {"a.txt", "text/plain", "5", "hello".getBytes()}};
		program("E_BLOB", 0, status(0, "OK"), new Object[][] {{"name", "type", "size", "data"}}, file);
		bex.doKesbBlobBex(request, new WsHttpServletResponse(mock), call("E_BLOB"), new Result());
		assertEquals("attachment;filename=a.txt", mock.getHeader("Content-Disposition"));
		assertEquals("text/plain", mock.getContentType());
		assertEquals(5, mock.getContentLength());
		assertEquals("hello", mock.getContentAsString());

		program("E_BLOB_NO", 0, status(3, "none"), file);
		mock = new MockHttpServletResponse();
		bex.doKesbBlobBex(request, new WsHttpServletResponse(mock), call("E_BLOB_NO"), new Result());
		assertNull(mock.getHeader("Content-Disposition"));
		assertEquals(0, mock.getContentAsByteArray().length);

		// A size that is not a number fails with the NumberFormatException message, and
		// assertReleased checks cleanup.
		program("E_BLOB_SIZE", 0, status(0, "OK"), new Object[][] {{"name", "type", "size", "data"}, {"a", "t", "5 bytes", "x"}});
		try {
			bex.doKesbBlobBex(request, new WsHttpServletResponse(mock), call("E_BLOB_SIZE"), new Result());
			fail();
		} catch (WsException e) {
			assertEquals("For input string: \"5 bytes\"", e.getMessage());
		}
		assertReleased();
	}

	@Test(timeout = 10000)
	public void aClientThatGoesAwayGivesTheCursorAndConnectionBack() throws Exception {
		// The response itself refuses its output stream, so the failure comes while the bex is
		// writing rows.
		WsHttpServletResponse gone = new WsHttpServletResponse(mock) {
			@Override
			public ServletOutputStream getOutputStream() throws IOException {
				throw new IOException("gone");
			}
		};
		// Two progress rows leave reply rows unread when writing fails.
		program("E_GONE", 0, status(0, "OK"), new Object[][] {{"type"}, {"1"}, {"1"}});
		try {
			bex.doKcbpProgressBex(request, gone, call("E_GONE"), new Result());
			fail();
		} catch (WsException e) {
			assertEquals("gone", e.getMessage());
		}
		assertReleased();
		// Two file rows leave reply rows unread when writing fails.
		program("E_GONE_BLOB", 0, status(0, "OK"), new Object[][] {{"name", "type", "size", "data"},
				{"a", "t", "1", "x"}, {"b", "t", "1", "y"}});
		try {
			bex.doKesbBlobBex(request, gone, call("E_GONE_BLOB"), new Result());
			fail();
		} catch (WsException e) {
			assertEquals("gone", e.getMessage());
		}
		assertReleased();
	}

	/**
	 * With a pool of one, getConnection returns the handle the failed call used. The cursor counts
	 * as given back when KESBCLI_SQLFetch on that handle returns 100.
	 */
	private void assertReleased() throws Exception {
		Connection conn = factory.getConnection("A");
		assertEquals(100, new KESBClient().KESBCLI_SQLFetch(conn.getHandle()));
		factory.releaseConnection(conn);
	}

	@Test(timeout = 10000)
	public void javaBexSendsXmlAndReadsJsonInBothForms() throws Exception {
		// The result column holds GBK-encoded JSON. flag becomes the error code and prompt the
		// error message, data[0].records becomes the rows, and the string "7" in lengths comes
		// back as the number 7.
		String json = "{\"flag\":\"0\",\"prompt\":\"denied\",\"data\":[{\"records\":[{\"a\":1},{\"a\":\"x\"}],"
				+ "\"lengths\":\"7\"}]}";
		program("E_JAVA", 0, status(0, "OK"), new Object[][] {{"id", "result"}, {"1", json.getBytes("GBK")}});
		Result rs = new Result();
		bex.doKesbJavaBex(request, new WsHttpServletResponse(mock), prop(call("E_JAVA", "bexno", "j", "age", 30,
				"name", "a]]>b", "item", new Item()), "target", "t"), rs);
		// "]]>" inside a value is split across two CDATA sections, here "a]]" and ">b", so the
		// value cannot end its section early.
		assertEquals("<kesb><bexproperty><id><![CDATA[q]]></id><name><![CDATA[E_JAVA]]></name>"
				+ "<target><![CDATA[t]]></target></bexproperty><bexparam>"
				+ "<age clazz=\"java.lang.Integer\"><![CDATA[30]]></age>"
				+ "<name clazz=\"java.lang.String\"><![CDATA[a]]]]><![CDATA[>b]]></name>"
				+ "<item clazz=\"" + Item.class.getName() + "\"><code clazz=\"java.lang.String\"><![CDATA[c1]]></code>"
				+ "</item></bexparam></kesb>", new String((byte[]) written.get("param")));
		// The java bex writes only this one XML parameter.
		assertEquals(Arrays.asList("param"), new ArrayList(written.keySet()));
		List rows = Arrays.asList(map("a", 1), map("a", "x"));
		assertEquals("0", rs.getErrorCode());
		assertEquals("denied", rs.getErrorMessage());
		assertEquals(rows, rs.getResult());
		assertEquals(7, JsonUtil.jsonToMap(rs.toJson()).get("lengths"));

		KcbpResult kcbpResult = new KcbpResult();
		// The map form works without target and fills KcbpResult with an int error code 0, a
		// return code "0" and the same rows.
		bex.doKesbJavaBex(call("E_JAVA"), kcbpResult);
		assertEquals(0, kcbpResult.getErrorCode());
		assertEquals("denied", kcbpResult.getErrorMessage());
		assertEquals("0", kcbpResult.getReturnCode());
		assertEquals(rows, kcbpResult.getResult());
	}

	@Test(timeout = 10000)
	public void loadProcParamFillsProcparam() throws Exception {
		Object[] cols = {"package_name", "object_name", "argument_name", "data_type", "data_length",
				"data_precision", "radix"};
		program("E_PROCS", 0, status(0, "OK"), new Object[][] {cols, {"PKG", "P1", "A", "NUMBER", "22", "10", "10"},
				{"pkg", "p2", "c", "DATE", "7", "", ""}, {"Pkg", "p1", "B", "VARCHAR2", "20", "", ""}});
		bex.loadProcParam();
		assertEquals("E_PROCS", written.get("g_funcid"));
		program("E_USE", 0, status(0, "OK"));
		run(request, prop(call("E_USE"), "package", "Pkg", "procedure", "P1"));
		// Package and procedure names are written lower-cased, and procparam is filled as in the
		// KCBP test: a,NUMBER;b,VARCHAR2.
		assertEquals("pkg", written.get("package"));
		assertEquals("p1", written.get("procedure"));
		assertEquals("a,NUMBER;b,VARCHAR2", written.get("procparam"));
	}

	@Test(timeout = 10000)
	public void poolOpensItsMinimumWaitsAtItsMaximumReusesAndRemoves() throws Exception {
		factory = new ConnectionFactory();
		factory.setKcbpNode(map("A", node(2, 2)));
		factory.setDefaultNode("A");
		KESBInt probe = new KESBInt();
		// The probe handle stays open, so with probe.x = 5 initFactory opens 6 and 7, giving 2 * 5
		// + 3 = 13 for the two handles.
		new KESBClient().KESBCLI_Init(probe);
		factory.initFactory();
		Connection first = factory.getConnection(null);
		// Both null and an empty node name select the default node A.
		Connection second = factory.getConnection("");
		assertEquals(2 * probe.x + 3, first.getHandle() + second.getHandle());
		assertTrue(isOpen(first.getHandle()) && isOpen(second.getHandle()));

		FutureTask<Connection> third = new FutureTask<Connection>(() -> factory.getConnection("A"));
		new Thread(third).start();
		try {
			third.get(200, TimeUnit.MILLISECONDS);
			throw new AssertionError("a third connection past the maximum");
		} catch (TimeoutException e) {
			factory.releaseConnection(first);
		}
		assertEquals(first.getHandle(), third.get().getHandle());

		// Removing closes second's handle and frees its slot, so the replacement is a new handle
		// instead of a wait.
		factory.removeConnection(second);
		assertFalse(isOpen(second.getHandle()));
		Connection replacement = factory.getConnection("A");
		assertNotEquals(second.getHandle(), replacement.getHandle());
		// at the maximum again: removing a connection wakes a caller waiting for one
		FutureTask<Connection> fourth = new FutureTask<Connection>(() -> factory.getConnection("A"));
		new Thread(fourth).start();
		try {
			fourth.get(200, TimeUnit.MILLISECONDS);
			throw new AssertionError("a third connection past the maximum");
		} catch (TimeoutException e) {
			// first is the connection the third caller took over, and removing it must wake the
			// caller blocked at the maximum.
			factory.removeConnection(first);
		}
		assertTrue(isOpen(fourth.get().getHandle()));
		factory.releaseConnection(replacement);
		// replacement was released first, so destroyFactory finds it in the pool and closes it.
		factory.destroyFactory();
		assertFalse(isOpen(replacement.getHandle()));
	}
}
