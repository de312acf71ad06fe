package com.garbefen.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.garbefen.esb.plugins.kcbp.ConnectionFactory;
import com.garbefen.esb.plugins.kcbp.Connection;
import com.garbefen.esb.repository.Bexs;
import com.garbefen.esb.repository.GlobalForward;
import com.garbefen.utils.JsonUtil;
import com.szkingdom.kcbpcli.KCBPClient;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.util.List;
import java.util.Map;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * One short test for each thing the program does, through the whole web app: its web.xml, applicationContext.xml
 * and WEB-INF files, served by an embedded Jetty on this machine.
 */
public class WebAppTest {

	private static Server server;
	private static int nPort;
	private static WebApplicationContext context;

	@BeforeClass
	public static void start() throws Exception {
		// Port 0 lets the operating system pick a free port, and the socket is closed so that
		// Jetty can bind the same port.
		ServerSocket socket = new ServerSocket(0);
		nPort = socket.getLocalPort();
		socket.close();
		// The chosen port is set as the system property peer.port before the server starts, so
		// settings the web app resolves at start can use it.
		System.setProperty("peer.port", String.valueOf(nPort));
		server = new Server(new InetSocketAddress("127.0.0.1", nPort));
		WebAppContext webapp = new WebAppContext("src/main/webapp", "/");
		// With parent loader priority, classes on the test classpath win over those under WEB-INF.
		// The web app and the test then share classes and static state, such as the KCBPClient
		// registration in kcbpAndKesbBexes.
		webapp.setParentLoaderPriority(true);
		server.setHandler(webapp);
		server.start();
		// Read only after start, because the web app builds its Spring context while starting.
		context = WebApplicationContextUtils.getWebApplicationContext(webapp.getServletContext());
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
	}

	static String post(String sBody, Map<String, List<String>> mapHeaders) throws Exception {
		// Enabling output makes HttpURLConnection send a POST; the body is raw UTF-8 XML.
		HttpURLConnection conn = (HttpURLConnection)new URL("http://127.0.0.1:" + nPort + "/bex").openConnection();
		conn.setDoOutput(true);
		OutputStream out = conn.getOutputStream();
		out.write(sBody.getBytes("UTF-8"));
		out.close();
		// getInputStream throws IOException on an HTTP error status, so a server error fails the
		// calling test.
		InputStream in = conn.getInputStream();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buff = new byte[1024];
		for(int n; (n = in.read(buff)) != -1;)
			bytes.write(buff, 0, n);
		// The caller passes a map only when it needs response headers such as Content-Disposition.
		if(mapHeaders != null)
			mapHeaders.putAll(conn.getHeaderFields());
		return bytes.toString("UTF-8");
	}

	/** The result of one bex run alone. */
	static Map bex(String sBex) throws Exception {
		// The answer holds one entry per bex, keyed by bex id as mapResults.get("S1000") shows.
		// With a single bex, the first value is that bex's result.
		return (Map)JsonUtil.jsonToMap(post("<bexs>" + sBex + "</bexs>", null)).values().iterator().next();
	}

	static Map row(Map mapResult, int iRow) {
		return (Map)((List)mapResult.get("data")).get(iRow);
	}

	@Test
	public void startLoadsHandlesBexFilesAndSubFolders() {
		Bexs bexs = (Bexs)context.getBean("bexs");
		assertEquals("mybatis-bex", bexs.getType("Q1001"));
		assertEquals("kesb-java-bex", bexs.getType("E1004"));
		assertEquals("com.garbefen.esb.plugins.kesb.KesbBex", bexs.getPropValue("E1004", "class"));
		assertTrue(context.getBean("scheduler") != null && context.getBean("heartBeatThread") != null);
	}

	@Test
	public void oneBexWithTypesConstantFormulaAndExtras() throws Exception {
		Map mapResult = bex("<bex id=\"M1001\"><param name=\"custid\">10</param><param name=\"name\">Ann</param>"
			+ "<param name=\"city\">wh</param><param name=\"birthday\">2001-02-03</param><param name=\"balance\">5</param>"
			+ "<extra name=\"note\">x</extra></bex>");
		assertEquals("1", mapResult.get("flag"));
		// The query with city WH finds the customer written with city wh. Its status "A" was never
		// sent, and its birthday comes back in a different date format.
		Map mapRow = row(bex("<bex id=\"Q1001\"><param name=\"city\">WH</param></bex>"), 0);
		assertEquals("A", mapRow.get("status"));
		assertEquals("2001/02/03", mapRow.get("birthday"));
		// A value that does not parse as the declared double fails the whole request with flag
		// "0". The answer is then this single object, not a map keyed by bex id.
		assertEquals("{\"flag\":\"0\",\"prompt\":\"param [balance] value [x] is not of type double\"}",
			post("<bexs><bex id=\"M1001\"><param name=\"custid\">11</param><param name=\"balance\">x</param></bex></bexs>", null));
	}

	@Test
	public void severalBexesOneByOneOrOnThreads() throws Exception {
		String sBexs = "<bex id=\"S1000\"/><bex id=\"Q1002\"><param name=\"pageNumber\">1</param><param name=\"pageSize\">1</param></bex>";
		assertEquals(2, JsonUtil.jsonToMap(post("<bexs>" + sBexs + "</bexs>", null)).size());
		// thread="2" runs the bexes on threads, and the answer is still keyed by bex id.
		Map mapResults = JsonUtil.jsonToMap(post("<bexs thread=\"2\">" + sBexs + "</bexs>", null));
		assertEquals("1", ((Map)mapResults.get("S1000")).get("flag"));
		assertEquals("1", ((Map)mapResults.get("Q1002")).get("flag"));
	}

	@Test
	public void dictionariesResponseFieldsAndSpellCodes() throws Exception {
		Map mapRow = row(bex("<bex id=\"Q1001\"><param name=\"city\">SZ</param></bex>"), 0);
		assertEquals("男", mapRow.get("sex_name"));
		assertEquals("正常", mapRow.get("status_name"));
		assertEquals("VIP,新客", mapRow.get("tag_names"));
		assertEquals("1990/05/01", mapRow.get("birthday"));
		assertEquals("ZS", mapRow.get("name_py"));
	}

	@Test
	public void cacheFlushAndExecutionJob() throws Exception {
		String sQuery = "<bex id=\"Q1001\"><param name=\"city\">GZ</param></bex>";
		// Q1001 answers come from a cache: after M1001 adds a second customer in gz the count
		// stays 1, and only after M1002 does it become 2. M1002 also starts an execution job that
		// writes an audit row with action balance; since map toString order varies, both key
		// orders are accepted.
		assertEquals(1, bex(sQuery).get("lengths"));
		bex("<bex id=\"M1001\"><param name=\"custid\">20</param><param name=\"name\">Bo</param><param name=\"city\">gz</param></bex>");
		assertEquals(1, bex(sQuery).get("lengths"));
		bex("<bex id=\"M1002\"><param name=\"custid\">20</param><param name=\"balance\">7</param></bex>");
		assertEquals(2, bex(sQuery).get("lengths"));
		String sAudits = bex("<bex id=\"Q1003\"/>").get("data").toString();
		assertTrue(sAudits, sAudits.contains("{action=balance, cust_id=20}") || sAudits.contains("{cust_id=20, action=balance}"));
	}

	@Test
	public void schedulerRunsJobAndListener() throws Exception {
		// Polls S1000 up to 30 times at 200 ms, about six seconds, until the second row's n is no
		// longer "0", so the scheduler has time to run. String.valueOf copes with either a number
		// or null.
		for(int i=0;i<30 && "0".equals(String.valueOf(row(bex("<bex id=\"S1000\"/>"), 1).get("n")));i++)
			Thread.sleep(200);
		Map mapResult = bex("<bex id=\"S1000\"/>");
		assertTrue((Integer)row(mapResult, 0).get("n") > 0 && (Integer)row(mapResult, 1).get("n") > 0);
	}

	@Test
	public void threadBexRunsEachGroup() throws Exception {
		// The answer is ignored; only the audit rows for customers 1, 2 and 3 show that every
		// group ran, with either key order accepted.
		post("<bexs><bex id=\"T1001\"/></bexs>", null);
		String sAudits = bex("<bex id=\"Q1003\"/>").get("data").toString();
		for(int i=1;i<=3;i++)
			assertTrue(sAudits, sAudits.matches(".*(cust_id=" + i + ", action=batch|action=batch, cust_id=" + i + ")\\}.*"));
	}

	@Test
	public void httpBexThroughThePeer() throws Exception {
		Map mapResult = bex("<bex id=\"H1001\"><param name=\"name\">Tom</param><param name=\"city\">SZ</param></bex>");
		assertEquals("OK", mapResult.get("prompt"));
		assertEquals("Tom", row(mapResult, 0).get("name"));
	}

	@Test
	public void kcbpAndKesbBexes() throws Exception {
		assertEquals("7", row(bex("<bex id=\"K1001\"><param name=\"custid\">7</param></bex>"), 0).get("custid"));
		assertEquals("7", row(bex("<bex id=\"E1001\"><param name=\"custid\">7</param></bex>"), 0).get("custid"));
		// Registers a canned KCBP answer for L1001, which the K1001 call below receives. Its
		// second row has code "3" and msg "busy", and these come back as the flag and the prompt.
		// Registering null in finally keeps the canned answer away from other tests.
		KCBPClient.register("L1001", (mapValues, listSets, sbMsg) -> {
			listSets.add(new Object[][] {{"a", "code", "msg"}, {"", "3", "busy"}});
			return 0;
		});
		try {
			Map mapResult = bex("<bex id=\"K1001\"><param name=\"custid\">7</param></bex>");
			assertEquals("3", mapResult.get("flag"));
			assertEquals("busy", mapResult.get("prompt"));
		} finally {
			KCBPClient.register("L1001", null);
		}
	}

	@Test
	public void progressBexesStreamRows() throws Exception {
		String sParams = "<param name=\"type\">1</param><param name=\"code\">c</param><param name=\"color\">red</param>"
			+ "<param name=\"percent\">50</param><param name=\"msg\">half</param>";
		// Progress bexes write each row as a JSON array line ending in a newline instead of the
		// usual result object; the request's msg comes back as returnmsg, alongside returncode
		// "2".
		String sRow = "[{\"returncode\":\"2\",\"type\":\"1\",\"code\":\"c\",\"color\":\"red\",\"percent\":\"50\",\"returnmsg\":\"half\"}]\n";
		assertEquals(sRow, post("<bexs><bex id=\"K1002\">" + sParams + "</bex></bexs>", null));
		assertEquals(sRow, post("<bexs><bex id=\"E1002\">" + sParams + "</bex></bexs>", null));
	}

	@Test
	public void blobBexesSendAFile() throws Exception {
		for(String sBex : new String[] {"K1003", "E1003"}) {
			Map<String, List<String>> mapHeaders = new java.util.HashMap<String, List<String>>();
			assertEquals("hello", post("<bexs><bex id=\"" + sBex + "\"><param name=\"filename\">a.txt</param>"
				+ "<param name=\"contenttype\">text/plain</param><param name=\"size\">5</param>"
				+ "<param name=\"content\">hello</param></bex></bexs>", mapHeaders));
			// Blob bexes answer with the file content itself and an attachment header that names
			// the file. getHeaderFields gives a list per header, which explains the brackets.
			assertEquals("[attachment;filename=a.txt]", String.valueOf(mapHeaders.get("Content-Disposition")));
		}
	}

	@Test
	public void kesbJavaBexReadsJsonAnswer() throws Exception {
		Map mapResult = bex("<bex id=\"E1004\"><param name=\"custid\">9</param></bex>");
		assertEquals("OK", mapResult.get("prompt"));
		assertEquals("9", row(mapResult, 0).get("custid"));
	}

	@Test
	public void procedureParamsLoadedAtStartAndSent() throws Exception {
		// The procedure's parameters, as name,type pairs separated by semicolons, are loaded at
		// start and sent with each K1004 and E1005 call.
		String sProcParam = "custid,VARCHAR2;amount,NUMBER";
		assertEquals(sProcParam, row(bex("<bex id=\"K1004\"><param name=\"custid\">1</param></bex>"), 0).get("procparam"));
		assertEquals(sProcParam, row(bex("<bex id=\"E1005\"><param name=\"custid\">1</param></bex>"), 0).get("procparam"));
	}

	@Test
	public void poolsHandOutConnections() throws Exception {
		ConnectionFactory factory = (ConnectionFactory)context.getBean("kcbpFactory");
		Connection conn = factory.getConnection("kcbp1");
		// A handle of -1 would mean no real connection; the connection is released back to the
		// pool so that later tests can still take it.
		assertTrue(conn.getHandle() != -1);
		factory.releaseConnection(conn);
		assertTrue(((Thread)context.getBean("heartBeatThread")).isAlive());
	}

	@Test
	public void mybatisBexWritesReadsPagesAndRefusesDuplicates() throws Exception {
		bex("<bex id=\"M1001\"><param name=\"custid\">30</param><param name=\"name\">Cy</param></bex>");
		bex("<bex id=\"M1002\"><param name=\"custid\">30</param><param name=\"balance\">3</param></bex>");
		Map mapResult = bex("<bex id=\"Q1002\"><param name=\"pageNumber\">1</param><param name=\"pageSize\">2</param></bex>");
		assertEquals(2, ((List)mapResult.get("data")).size());
		// row_count on the first row is the total over all customers, at least 4 here because
		// other tests may have added rows. The repeated M1001 for customer 30 is then refused with
		// flag "0", while M1004 still succeeds.
		assertTrue((Integer)row(mapResult, 0).get("row_count") >= 4);
		assertTrue(post("<bexs><bex id=\"M1001\"><param name=\"custid\">30</param><param name=\"name\">Cy</param></bex></bexs>", null)
			.startsWith("{\"flag\":\"0\""));
		assertEquals("1", bex("<bex id=\"M1004\"><param name=\"custid\">30</param></bex>").get("flag"));
	}

	@Test
	public void mybatisGroupBexRunsEverySelect() throws Exception {
		List listData = (List)bex("<bex id=\"G1001\"/>").get("data");
		// G1001 holds two selects, so "data" is a list of two row lists.
		assertEquals(2, listData.size());
		assertTrue(((List)listData.get(0)).size() >= 3);
	}

	@Test
	public void globalForwardsByCodeOrDefault() {
		GlobalForward forward = (GlobalForward)context.getBean("globalForward");
		// These values differ from BexsTest because the web app reads its own forward file.
		assertEquals("/login.html", forward.getGlobalForward("login"));
		assertEquals("/index.html", forward.getGlobalForward("none"));
	}
}
