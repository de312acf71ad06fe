/*
 * Checks how ThreadBex groups rows, through the t.run bex in the shared test context, and checks
 * that getExeBex falls back to a row column.
 */
package com.garbefen.esb.concurrent;

import static com.garbefen.esb.EchoBean.bex;
import static org.junit.Assert.assertEquals;

import com.garbefen.esb.EchoBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;

public class ThreadBexTest {

	@Test
	public void groupsRowsByBothFieldsAndRunsEachGroupAsOneBatch() {
		EchoBean.listCalls.clear();
		// t.qry answers rows (a,b,v): (1,x,1) (1,y,2) (1,x,3) (2,x,4); groups (1,x) (1,y) (2,x)
		EchoBean.core().doBex(bex("t.run"));
		Map<Object, Object> mapTasks = new TreeMap<Object, Object>();
		Map<Object, Object> mapPools = new TreeMap<Object, Object>();
		for(HashMap mapCall : new ArrayList<HashMap>(EchoBean.listCalls)) {
			if("t.exe".equals(mapCall.get("bexno"))) {
				mapTasks.put(mapCall.get("realbexno"), mapCall.get("v"));
				// each doBexs batch runs on a pool of its own: "pool-N-thread-M"
				mapPools.put(mapCall.get("realbexno"), ((String)mapCall.get("thread")).replaceFirst("-thread-.*", ""));
			}
		}
		// Rows of group (1,x), v=1 and v=3, become t.exe-0 and t.exe-1, so numbering follows the
		// groups in first-seen order.
		assertEquals("{t.exe-0=1, t.exe-1=3, t.exe-2=2, t.exe-3=4}", mapTasks.toString());
		assertEquals(mapPools.get("t.exe-0"), mapPools.get("t.exe-1"));
		// Both tasks of (1,x) share one pool, and the three groups use three pools.
		assertEquals(3, new HashSet<Object>(mapPools.values()).size());
	}

	@Test
	public void takesBexFromBexcolWhenExebexIsEmpty() {
		HashMap mapRow = new HashMap();
		mapRow.put("b", "t.exe");
		// An empty exebex makes getExeBex read the bex name from the row's column b.
		assertEquals("t.exe", new ThreadBex().getExeBex("", "b", mapRow));
	}
}
