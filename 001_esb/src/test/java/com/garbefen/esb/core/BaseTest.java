/*
 * Drives Entry.doBex and doJob on the shared context from EchoBean.core(). Through the rows the
 * echo bean returns and the calls it records, it checks how params are built and filtered, how
 * dictionaries are translated, how execution jobs are routed, and how cached results are reused
 * and flushed. calls() lists only the current test's runs because clearCalls empties the record
 * first, while the context and its caches live on across tests.
 */
package com.garbefen.esb.core;

import static com.garbefen.esb.EchoBean.bex;
import static com.garbefen.esb.EchoBean.calls;
import static com.garbefen.esb.EchoBean.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import com.garbefen.core.exception.WsRuntimeException;
import com.garbefen.core.request.WsHttpServletRequest;
import com.garbefen.core.request.XMLBex;
import com.garbefen.core.response.IResult;
import com.garbefen.core.response.Result;
import com.garbefen.esb.EchoBean;
import com.garbefen.utils.JsonUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;

public class BaseTest {

	private Entry core = EchoBean.core();

	@Before
	public void clearCalls() {
		EchoBean.listCalls.clear();
	}

	@Test
	public void buildsParamsFromRequestConstantSessionAndLogin() {
		MockHttpServletRequest request = new MockHttpServletRequest();
		request.getSession().setAttribute("sid", "S9");
		HashMap mapLogin = new HashMap();
		mapLogin.put("uid", "U7");
		request.getSession().setAttribute("splogininfo", mapLogin);
		// num 42 arrives as n, the number 42; c is the constant K, s comes from session attribute
		// sid, and u from the uid of the splogininfo map.
		HashMap mapRow = row(core.doBex(new WsHttpServletRequest(request), null, bex("p.src", "num", "42")));
		assertEquals(42, mapRow.get("n"));
		assertEquals("K", mapRow.get("c"));
		assertEquals("S9", mapRow.get("s"));
		assertEquals("U7", mapRow.get("u"));
	}

	@Test
	public void copiesAllRequestParamsOnlyWhenLparamIsFalse() {
		assertEquals("x", row(core.doBex(bex("p.all", "other", "x"))).get("other"));
		assertFalse(row(core.doBex(bex("p.src", "other", "x"))).containsKey("other"));
	}

	@Test
	public void passesSortAndOrderOnlyAsPair() {
		HashMap mapRow = row(core.doBex(bex("p.src", "sort", "n", "order", "desc")));
		assertEquals("n desc", mapRow.get("sort") + " " + mapRow.get("order"));
		// sort without order is dropped.
		assertFalse(row(core.doBex(bex("p.src", "sort", "n"))).containsKey("sort"));
	}

	@Test
	public void refusesExtraWhoseUpperCaseNameIsAParam() {
		XMLBex xmlBex = bex("p.all", "ACCT", "1");
		xmlBex.addExtra("k", "v");
		assertEquals("v", row(core.doBex(xmlBex)).get("k"));
		// Extra acct clashes with param ACCT once upper-cased, so the second call fails before
		// reaching the bean, leaving one recorded call.
		xmlBex.addExtra("acct", "2");
		try {
			core.doBex(xmlBex);
			fail("extra acct beside param ACCT");
		} catch(WsRuntimeException e) {
		}
		assertEquals(1, EchoBean.listCalls.size());
	}

	@Test
	public void translatesDictWithoutOwnBexThroughSharedDictitemBex() {
		IResult rs = core.doBex(bex("p.dict", "sex", "1", "color", "r", "lv", "2"));
		Map mapRow = (Map)((List)JsonUtil.jsonToMap(rs.toJson()).get("data")).get(0);
		assertEquals("Male", mapRow.get("sex"));
		assertEquals("Red", mapRow.get("colorname"));
		assertEquals("High", mapRow.get("lv"));
		// the shared dictionary bex runs once for both dictionaries without a bex of their own
		assertEquals(Arrays.asList("d.multi", "d.level", "p.dict"), calls());
	}

	@Test
	public void runsExecutionJobWithRoutesFromRequestConstantAndResult() {
		core.doBex(bex("p.job", "a", "1", "b", "2"));
		assertEquals(Arrays.asList("p.job", "p.jobdone"), calls());
		// p.jobdone gets a from the request, c as a constant and answer from p.job's result row,
		// while b is not routed.
		HashMap mapCall = EchoBean.listCalls.get(1);
		assertEquals("1", mapCall.get("a"));
		assertEquals("C", mapCall.get("c"));
		assertEquals("ok-p.job", mapCall.get("answer"));
		assertFalse(mapCall.containsKey("b"));
	}

	@Test
	public void runsExecutionJobWithoutResultRouteWhenResultHasNoRows() {
		Result rs = new Result();
		rs.setResult(new ArrayList());
		// With an empty result only p.jobdone runs, and no answer is routed.
		core.doJob(null, null, "p.job", new HashMap<String, Object>(), rs);
		assertEquals(Arrays.asList("p.jobdone"), calls());
		assertFalse(EchoBean.listCalls.get(0).containsKey("answer"));
	}

	@Test
	public void answersCachedBexFromCacheUntilItsFlushingBexRuns() {
		IResult rs = core.doBex(bex("c.get", "k", "1"));
		// The second call returns the same cached instance without running c.get; c.set flushes
		// it, so the third call runs c.get again.
		assertSame(rs, core.doBex(bex("c.get", "k", "1")));
		core.doBex(bex("c.set"));
		assertNotSame(rs, core.doBex(bex("c.get", "k", "1")));
		assertEquals(Arrays.asList("c.get", "c.set", "c.get"), calls());
	}
}
