/*
 * Checks Entry.doBexs in four ways. Results are keyed by each bex id in the order added. A
 * threadNum of 1 runs the bexes in turn on the calling thread, and a larger one runs them on a
 * pool of at most threadNum threads. A failing bex is answered with flag 0 while the others still
 * succeed.
 */
package com.garbefen.esb.core;

import static com.garbefen.esb.EchoBean.bex;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.garbefen.core.request.XMLBexs;
import com.garbefen.esb.EchoBean;
import com.garbefen.utils.JsonUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;

public class EntryTest {

	private Entry core = EchoBean.core();

	@Before
	public void clearCalls() {
		EchoBean.listCalls.clear();
	}

	/** Runs p.all-i with param i for each i, and checks that each result is keyed by its own id. */
	private Map runBexs(int nThreadNum, String... arrIndex) {
		XMLBexs xmlBexs = new XMLBexs();
		xmlBexs.setThreadNum(nThreadNum);
		for(String sIndex : arrIndex)
			xmlBexs.addBex(bex("p.all-" + sIndex, "i", sIndex));
		Map mapResults = JsonUtil.jsonToMap(core.doBexs(xmlBexs).toJson());
		for(String sIndex : arrIndex) {
			Map mapResult = (Map)mapResults.get("p.all-" + sIndex);
			assertEquals(sIndex, ((Map)((List)mapResult.get("data")).get(0)).get("i"));
		}
		// The size check also proves each id p.all-i is distinct and none is lost.
		assertEquals(arrIndex.length, mapResults.size());
		return mapResults;
	}

	private Set<Object> threads() {
		Set<Object> setThreads = new HashSet<Object>();
		for(HashMap mapCall : new ArrayList<HashMap>(EchoBean.listCalls))
			setThreads.add(mapCall.get("thread"));
		return setThreads;
	}

	@Test
	public void runsBexsOneByOneOnCallingThread() {
		Map mapResults = runBexs(1, "1", "0");
		// Keys come back in the order added, 1 then 0, not sorted.
		assertEquals(Arrays.asList("p.all-1", "p.all-0"), new ArrayList(mapResults.keySet()));
		assertEquals(Arrays.asList("p.all-1", "p.all-0"), EchoBean.calls());
		// Only one thread name appears: the test thread's.
		assertEquals(new HashSet<Object>(Arrays.asList(Thread.currentThread().getName())), threads());
	}

	@Test
	public void runsBexsOnPoolOfRequestedThreads() {
		runBexs(2, "0", "1", "2", "3", "4", "5");
		Set<Object> setThreads = threads();
		// With threadNum 2 no bex runs on the test thread.
		assertFalse(setThreads.contains(Thread.currentThread().getName()));
		assertTrue(setThreads.size() <= 2);
	}

	/**
	 * The timeout fails the test instead of hanging if the failed task never completes.
	 */
	@Test(timeout = 10000)
	public void answersAFailedTaskOnThePoolAsFailed() {
		XMLBexs xmlBexs = new XMLBexs();
		xmlBexs.setThreadNum(2);
		xmlBexs.addBex(bex("p.all-0", "i", "0"));
		// An unknown bex fails on the pool but must not stop p.all-0's result.
		xmlBexs.addBex(bex("no.such.bex", "i", "1"));
		Map mapResults = JsonUtil.jsonToMap(core.doBexs(xmlBexs).toJson());
		assertEquals("1", ((Map)mapResults.get("p.all-0")).get("flag"));
		assertEquals("0", ((Map)mapResults.get("no.such.bex")).get("flag"));
	}
}
