/*
 * Tests KcbpBex against the KCBP client, with each test registering a program under its lbm name
 * through KCBPClient.register. setUp builds a factory with two pooled nodes, A and B (max 1, min
 * 0, reconnect 3), public parameters for A only, and the login-info key "login". call wraps
 * parameters with a bexproperty whose id is "q", and run passes them to doKcbpBex and returns the
 * Result. The program callback records the parameter map the bex wrote in written, counts calls,
 * and returns the given result sets and code. The static helpers are also used by
 * ConnectionPoolTest.
 */
package com.garbefen.esb.plugins.kcbp;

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
import com.garbefen.utils.JsonUtil;
import com.szkingdom.kcbpcli.KCBPClient;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponseWrapper;

import org.junit.Before;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * KcbpBex over the stand-in middleware, with programs registered per test.
 */
public class KcbpBexTest {
	/**
	 * These bytes are sent as a stream and as a byte array to check that they arrive unchanged.
	 * They are also returned in byte fields to check GBK decoding.
	 */
	static final byte[] GBK_TEXT = {(byte) 0xD6, (byte) 0xD0, 0, (byte) 0xCE, (byte) 0xC4};

	private ConnectionFactory factory;
	private KcbpBex bex;
	private WsHttpServletRequest request;
	private MockHttpServletResponse mock;
	/**
	 * Counts program invocations, so retry tests can see how many attempts reached the middleware;
	 * tests reset it between cases.
	 */
	private final AtomicInteger calls = new AtomicInteger();
	/**
	 * Holds the last parameter map a registered program received, i.e. what the bex wrote before
	 * calling.
	 */
	private Map<String, Object> written;

	/**
	 * Takes arguments as key, value, key, value. An odd count throws
	 * ArrayIndexOutOfBoundsException on the last key. A LinkedHashMap keeps the arguments' order.
	 */
	static HashMap map(Object... kv) {
		HashMap m = new LinkedHashMap();
		for (int i = 0; i < kv.length; i += 2) {
			m.put(kv[i], kv[i + 1]);
		}
		return m;
	}

	/**
	 * All values go in as strings because the factory reads them as Properties; pool, sizes and
	 * reconnect come from the arguments.
	 */
	static Properties node(boolean pool, int max, int min, int reconnect) {
		Properties p = new Properties();
		p.putAll(map("server", "s", "protocal", "0", "address", "127.0.0.1", "port", "21000", "send", "req",
				"receive", "ans", "usepool", "" + pool, "maxpoolsize", "" + max, "minpoolsize", "" + min,
				"timeout", "30", "reconnect", "" + reconnect, "sleeptime", "0"));
		return p;
	}

	static Properties props(Object... kv) {
		Properties p = new Properties();
		p.putAll(map(kv));
		return p;
	}

	/**
	 * Builds the first result set of a reply: a header row, then one row holding the status code
	 * and message the bex reads.
	 */
	static Object[][] status(int code, String msg) {
		return new Object[][] {{"level", "code", "msg"}, {"0", "" + code, msg}};
	}

	/**
	 * A handle counts as open when KCBPCLI_BeginWrite on it returns 0.
	 */
	static boolean isOpen(int handle) {
		return new KCBPClient().KCBPCLI_BeginWrite(handle) == 0;
	}

	@Before
	public void setUp() {
		factory = new ConnectionFactory();
		// Two nodes with a pool of one each let the retry tests see the default node switch from A
		// to B, and see a blocked getConnection if a connection is not returned.
		factory.setKcbpNode(map("A", node(true, 1, 0, 3), "B", node(true, 1, 0, 3)));
		factory.setDefaultNode("A");
		bex = new KcbpBex();
		bex.setFactory(factory);
		// Only node A has public parameters; its g_funcid K_PROCS is the program loadProcParam
		// calls.
		bex.setPublicParam(map("A", props("g_funcid", "K_PROCS", "g_branch", "01")));
		// The progress test stores its login map under this same session key and expects its
		// g_operid to be written.
		bex.setLoginInfo("login");
		request = new WsHttpServletRequest(new MockHttpServletRequest());
		mock = new MockHttpServletResponse();
	}

	private HashMap call(String lbm, Object... params) {
		HashMap mapParam = map(params);
		mapParam.put("bexproperty", map("id", "q", "lbm", lbm));
		return mapParam;
	}

	private Result run(HashMap mapParam) throws WsException {
		Result rs = new Result();
		bex.doKcbpBex(request, new WsHttpServletResponse(mock), mapParam, rs);
		return rs;
	}

	/**
	 * Each element of sets becomes one result set of the reply, in order, and the message is "msg
	 * " plus the returned code.
	 */
	private void program(String lbm, final int code, final Object[][]... sets) {
		KCBPClient.register(lbm, (in, out, msg) -> {
			calls.incrementAndGet();
			written = in;
			out.addAll(Arrays.asList(sets));
			msg.append("msg ").append(code);
			return code;
		});
	}

	private static Map json(Result rs) {
		return JsonUtil.jsonToMap(rs.toJson());
	}

	@Test
	public void checkRefusesDuplicateIdMissingLbmAndReservedParams() {
		HashMap bexs = map("dup", "x");
		// Accepted because the id is not yet in bexs, lbm is non-empty, and no parameter is named
		// lbm or kcbp; each case below breaks one of these.
		assertTrue(bex.checkKcbpBex(bexs, map("id", "q", "lbm", "L"), map("a", "1")));
		assertFalse(bex.checkKcbpBex(bexs, map("id", "dup", "lbm", "L"), map()));
		assertFalse(bex.checkKcbpBex(bexs, map("id", "q", "lbm", ""), map()));
		assertFalse(bex.checkKcbpBex(bexs, map("id", "q"), map()));
		assertFalse(bex.checkKcbpBex(bexs, map("id", "q", "lbm", "L"), map("lbm", "x")));
		assertFalse(bex.checkKcbpBex(bexs, map("id", "q", "lbm", "L"), map("kcbp", "x")));
	}

	@Test(timeout = 10000)
	public void writesParamsAndReadsEverySetBack() throws Exception {
		// The reply has three sets: the status, a data set whose headers "ID" and " Name " must
		// come back trimmed and lower-cased, and a header-only set.
		program("K_VALS", 0, status(0, "done"), new Object[][] {{"ID", " Name "}, {"1", "a"}, {"2", "b"}},
				new Object[][] {{"x"}});
		request.getSession().setAttribute("kcbplogininfo", map("g_operid", "7", "name", "login"));
		// Public and login values win over request values: "99" becomes "01" and "Tom" becomes
		// "login". Stream values are read into byte arrays, and null values and the bex control
		// keys are not written.
		HashMap mapParam = call("K_VALS", "bexno", "q", "realbexno", "q-1", "xmlbex", "<bex/>", "name", "Tom",
				"none", null, "g_branch", "99", "blob", new ByteArrayInputStream(GBK_TEXT), "raw", GBK_TEXT);
		((Map) mapParam.get("bexproperty")).putAll(map("package", "PKG", "procedure", "Proc"));
		Result rs = run(mapParam);

		assertEquals("g_funcid", written.keySet().iterator().next());
		assertEquals("login", written.get("name"));
		assertEquals("01", written.get("g_branch"));
		assertEquals("7", written.get("g_operid"));
		// Package and procedure names are written lower-cased. procparam is empty because no
		// procedure parameters were loaded.
		assertEquals("pkg", written.get("package"));
		assertEquals("proc", written.get("procedure"));
		assertEquals("", written.get("procparam"));
		assertArrayEquals(GBK_TEXT, (byte[]) written.get("blob"));
		assertArrayEquals(GBK_TEXT, (byte[]) written.get("raw"));
		for (String key : new String[] {"bexno", "realbexno", "xmlbex", "bexproperty", "none"}) {
			assertFalse(key, written.containsKey(key));
		}
		// Status code 0 maps to error code "1", and the status row's message becomes the error
		// message.
		assertEquals("1", rs.getErrorCode());
		assertEquals("done", rs.getErrorMessage());
		// With several sets the result is a list of sets without the status set; the header-only
		// set gives an empty list.
		assertEquals(Arrays.asList(Arrays.asList(map("id", "1", "name", "a"), map("id", "2", "name", "b")),
				new ArrayList()), rs.getResult());

		// one set: the rows themselves; with no program the middleware echoes the values
		rs = run(call("K_ECHO", "city", "x"));
		// Values come from the request, public parameters and the session login map.
		assertEquals(Arrays.asList(map("city", "x", "g_branch", "01", "g_operid", "7", "name", "login")),
				rs.getResult());
	}

	@Test(timeout = 10000)
	public void statusZeroSucceedsTwoToNineAreKeptAndOthersFail() throws Exception {
		KCBPClient.register("K_STAT", (in, out, msg) -> {
			// The program echoes the requested code back as the status row, so one program covers
			// every case in the loop.
			out.add(status(Integer.parseInt((String) in.get("code")), "m" + in.get("code")));
			return 0;
		});
		for (String code : new String[] {"0", "2", "9", "1", "10", "-1"}) {
			Result rs = run(call("K_STAT", "code", code));
			boolean kept = code.equals("2") || code.equals("9");
			// Code "0" maps to "1", "2" and "9" keep their own value, and everything else maps to
			// "0": for example "10" and "-1" both give "0". The returncode in the JSON always
			// keeps the original code.
			String flag = code.equals("0") ? "1" : kept ? code : "0";
			assertEquals(code, flag, rs.getErrorCode());
			assertEquals("m" + code, rs.getErrorMessage());
			assertEquals(code, json(rs).get("returncode"));
		}
	}

	@Test(timeout = 10000)
	public void javaPaginationKeepsThePageAndCountsEveryRow() throws Exception {
		// Five data rows with page 2 of size 2 keep rows n=2 and n=3. The first row of the page
		// carries row_count 5, the count of all rows.
		program("K_PAGE", 0, status(0, "OK"), new Object[][] {{"n"}, {"0"}, {"1"}, {"2"}, {"3"}, {"4"}});
		HashMap mapParam = call("K_PAGE", "pageNumber", "2", "pageSize", "2");
		((Map) mapParam.get("bexproperty")).put("pagination", "java");
		assertEquals(Arrays.asList(map("n", "2", "row_count", 5), map("n", "3")), run(mapParam).getResult());

		HashMap mapProp = map();
		// Java pagination is off by default, so checkPagination refuses until
		// setPagination("java").
		assertFalse(bex.checkPagination(map("pageNumber", "1", "pageSize", "2"), mapProp));
		bex.setPagination("java");
		assertTrue(bex.checkPagination(map("pageNumber", "1", "pageSize", "2"), mapProp));
		// A missing pageSize is refused, and a bexproperty pagination of "sql" overrides the
		// bex-wide setting.
		assertFalse(bex.checkPagination(map("pageNumber", "1"), mapProp));
		assertFalse(bex.checkPagination(map("pageNumber", "1", "pageSize", "2"), map("pagination", "sql")));
	}

	@Test(timeout = 10000)
	public void readByteFieldReadsWholeBytesAsGbk() throws Exception {
		program("K_BYTES", 0, status(0, "OK"), new Object[][] {{"id", "photo"}, {"1", GBK_TEXT}});
		HashMap mapParam = call("K_BYTES");
		((Map) mapParam.get("bexproperty")).put("readbytefield", "photo");
		Map row = ((List<Map>) run(mapParam).getResult()).get(0);
		assertEquals(new String(GBK_TEXT, "GBK"), row.get("photo"));
		assertEquals("1", row.get("id"));
		KcbpResult krs = new KcbpResult();
		// The map form of doKcbpBex returns a list of sets, so its first row must equal the row
		// returned through the servlet form.
		bex.doKcbpBex(mapParam, krs);
		assertEquals(row, ((List<List<Map>>) krs.getResult()).get(0).get(0));
	}

	@Test(timeout = 10000)
	public void brokenLinkIsRetriedOnTheOtherNode() throws Exception {
		// The first attempt answers 2054 and the second succeeds, so exactly one retry is
		// expected.
		KCBPClient.register("K_FLAKY", (in, out, msg) -> {
			written = in;
			if (calls.incrementAndGet() == 1) {
				return 2054;
			}
			out.add(status(0, "OK"));
			return 0;
		});
		// Opening and releasing a connection on A first puts a known handle in the pool for the
		// failing attempt.
		Connection first = factory.getConnection("A");
		factory.releaseConnection(first);
		Result rs = run(call("K_FLAKY", "blob", new ByteArrayInputStream(GBK_TEXT)));
		assertEquals("1", rs.getErrorCode());
		assertEquals(2, calls.get());
		// The retry still writes the whole blob, so the stream's bytes are not lost with the
		// failed first attempt.
		assertArrayEquals(GBK_TEXT, (byte[]) written.get("blob"));
		// After the failure the factory's default node has moved from A to B.
		assertEquals("B", factory.getDefaultNode());
		assertFalse(isOpen(first.getHandle()));
		// the removed connection freed its slot: a pool of one opens a new one instead of waiting
		assertNotEquals(first.getHandle(), factory.getConnection("A").getHandle());
	}

	@Test(timeout = 10000)
	public void failsAfterTheLastAttemptAndDoesNotRetryOtherCodes() throws Exception {
		// The program always answers 2054, so every one of the node's 3 reconnect attempts is made
		// before WsException.
		program("K_DOWN", 2054);
		try {
			run(call("K_DOWN"));
			fail();
		} catch (WsException e) {
			assertEquals(3, calls.get());
		}
		calls.set(0);
		// A code other than 2054 fails on the first attempt, with the program's message appended
		// to the call name.
		program("K_BAD", 1234);
		try {
			run(call("K_BAD"));
			fail();
		} catch (WsException e) {
			assertEquals(1, calls.get());
			assertEquals("KCBPCLI_CallProgramAndCommit error : msg 1234", e.getMessage());
		}
		// With a pool of one, this get would block until the test timeout if the failed calls had
		// not returned their connection.
		factory.getConnection(factory.getDefaultNode());
	}

	@Test(timeout = 10000)
	public void progressRowsAreSentAsTheyCome() throws Exception {
		// Rows of type "0" are not sent. Each other row is written as its own one-element JSON
		// array line with returncode "2", and the msg column is sent as returnmsg.
		program("K_PROG", 0, status(0, "OK"), new Object[][] {{"type", "code", "color", "percent", "msg"},
				{"0", "c0", "red", "0", "hidden"}, {"1", "c1", "red", "50", "half"}, {"10", "c2", "blue", "100", "x"}});
		request.getSession().setAttribute("login", map("g_operid", "8"));
		bex.doKcbpProgressBex(request, new WsHttpServletResponse(mock), call("K_PROG"), new Result());
		assertEquals("8", written.get("g_operid"));
		assertEquals("[{\"returncode\":\"2\",\"type\":\"1\",\"code\":\"c1\",\"color\":\"red\",\"percent\":\"50\","
				+ "\"returnmsg\":\"half\"}]\n[{\"returncode\":\"2\",\"type\":\"10\",\"code\":\"c2\",\"color\":\"blue\","
				+ "\"percent\":\"100\"}]\n", mock.getContentAsString());

		// A status of 5 sends a single line with returncode "1" and the status message, and no
		// progress rows.
		program("K_PROG_NO", 0, status(5, "stop"));
		mock = new MockHttpServletResponse();
		bex.doKcbpProgressBex(request, new WsHttpServletResponse(mock), call("K_PROG_NO"), new Result());
		assertEquals("[{\"returncode\":\"1\",\"returnmsg\":\"stop\"}]\n", mock.getContentAsString());

		// the client has gone: the bex fails and the connection goes back to the pool
		HttpServletResponseWrapper gone = new HttpServletResponseWrapper(mock) {
			@Override
			public ServletOutputStream getOutputStream() throws IOException {
				throw new IOException("gone");
			}
		};
		try {
			bex.doKcbpProgressBex(request, new WsHttpServletResponse(gone), call("K_PROG"), new Result());
			fail();
		} catch (WsException e) {
			assertEquals("gone", e.getMessage());
		}
		// A pool of one hands back an open handle here only if the failed progress call returned
		// its connection instead of holding it.
		assertTrue(isOpen(factory.getConnection("A").getHandle()));
	}

	@Test(timeout = 10000)
	public void blobIsSentWithItsHeaders() throws Exception {
		Object[][] file = {{"name", "type", "size", "data"}, {"a.txt", "text/plain", "5", "hello".getBytes()}};
		// The reply has the status, a header-only set, then the file set; the sent headers and
		// body come from the file row.
		program("K_BLOB", 0, status(0, "OK"), new Object[][] {{"name", "type", "size", "data"}}, file);
		bex.doKcbpBlobBex(request, new WsHttpServletResponse(mock), call("K_BLOB"), new Result());
		assertEquals("attachment;filename=a.txt", mock.getHeader("Content-Disposition"));
		assertEquals("text/plain", mock.getContentType());
		assertEquals(5, mock.getContentLength());
		assertEquals("hello", mock.getContentAsString());

		// With status 3, nothing is written to the response, the error code is "0" and the status
		// message is kept.
		program("K_BLOB_NO", 0, status(3, "none"), file);
		mock = new MockHttpServletResponse();
		Result rs = new Result();
		bex.doKcbpBlobBex(request, new WsHttpServletResponse(mock), call("K_BLOB_NO"), rs);
		assertNull(mock.getHeader("Content-Disposition"));
		assertEquals(0, mock.getContentAsByteArray().length);
		assertEquals("0", rs.getErrorCode());
		assertEquals("none", rs.getErrorMessage());

		// A size that is not a number fails with the NumberFormatException message wrapped in
		// WsException, and the connection is still returned.
		file[1][2] = "5 bytes";
		program("K_BLOB_SIZE", 0, status(0, "OK"), file);
		try {
			bex.doKcbpBlobBex(request, new WsHttpServletResponse(mock), call("K_BLOB_SIZE"), new Result());
			fail();
		} catch (WsException e) {
			assertEquals("For input string: \"5 bytes\"", e.getMessage());
		}
		assertTrue(isOpen(factory.getConnection("A").getHandle()));
	}

	@Test(timeout = 10000)
	public void loadProcParamFillsProcparam() throws Exception {
		Object[] cols = {"package_name", "object_name", "argument_name", "data_type", "data_length",
				"data_precision", "radix"};
		// Rows for PKG.P1 and Pkg.p1 both match the later Pkg/P1 call regardless of case, while
		// pkg.p2 does not.
		program("K_PROCS", 0, status(0, "OK"), new Object[][] {cols, {"PKG", "P1", "A", "NUMBER", "22", "10", "10"},
				{"pkg", "p2", "c", "DATE", "7", "", ""}, {"Pkg", "p1", "B", "VARCHAR2", "20", "", ""}});
		// loadProcParam calls the g_funcid from node A's public parameters, which is why K_PROCS
		// is checked below.
		bex.loadProcParam();
		assertEquals("K_PROCS", written.get("g_funcid"));
		program("K_USE", 0, status(0, "OK"));
		HashMap mapParam = call("K_USE");
		((Map) mapParam.get("bexproperty")).putAll(map("package", "Pkg", "procedure", "P1"));
		run(mapParam);
		// Argument names are lower-cased, types kept, each written as name,type and joined with
		// ';' in row order.
		assertEquals("a,NUMBER;b,VARCHAR2", written.get("procparam"));
	}
}
