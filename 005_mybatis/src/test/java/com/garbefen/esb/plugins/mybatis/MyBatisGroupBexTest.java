/*
 * Tests MyBatisGroupBex, which runs a named group of MyBatis statements, against the group files
 * described in the class comment, with a new Spring context for every test. run() puts the group
 * name under "mybatisgroup" in the bex properties and adds name/value request parameters. row()
 * reads one user back through the DAO's "user.list" statement on the "default" data source, to see
 * what a group wrote. The tests cover the result shape for zero, one and several selects, case
 * handling of group ids, an unknown group and the acceptance rules of checkMyBatisGroupBex.
 */
package com.garbefen.esb.plugins.mybatis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.garbefen.core.response.Result;
import com.garbefen.dao.IBatisDao;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.context.support.GenericXmlApplicationContext;

/**
 * MyBatisGroupBex with groups loaded from WEB-INF/config/mybatis-group.xml (test resources):
 * group-a.xml (a group without id, g_one with a bad tag and a select without id, g_many),
 * a missing file, group-b.xml (g_one again, G_Orgs, g_write).
 */
public class MyBatisGroupBexTest
{
	private GenericXmlApplicationContext context;
	private MyBatisGroupBex mybatisGroupBex;
	private IBatisDao batisDao;

	@Before
	public void setUp()
	{
		context = new GenericXmlApplicationContext("classpath:mybatis/mybatis-test.xml");
		mybatisGroupBex = context.getBean("mybatisGroupBex", MyBatisGroupBex.class);
		batisDao = context.getBean("batisDaoImpl", IBatisDao.class);
	}

	@After
	public void tearDown()
	{
		context.close();
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	private Result run(String sGroup, Object... arrParam)
	{
		HashMap<String, String> mapProp = new HashMap<String, String>();
		mapProp.put("id", "G1");
		mapProp.put("mybatisgroup", sGroup);
		HashMap mapParam = new HashMap();
		mapParam.put("bexproperty", mapProp);
		for (int i = 0; i < arrParam.length; i += 2)
		{
			mapParam.put(arrParam[i], arrParam[i + 1]);
		}
		Result rs = new Result();
		// No request is passed, unlike MyBatisBexTest, so nothing in these runs can come from
		// session login info.
		mybatisGroupBex.doMyBatisGroupBex(null, null, mapParam, rs);
		return rs;
	}

	private Map<?, ?> row(int iId)
	{
		HashMap<String, Object> mapParam = new HashMap<String, Object>();
		mapParam.put("id", iId);
		List<?> listRows = batisDao.queryList("default", "user.list", mapParam);
		// Returns null when no user has the id, so a missing row can be told apart from a row that
		// exists.
		return listRows.isEmpty() ? null : (Map<?, ?>) listRows.get(0);
	}

	@Test
	public void testRunGroups()
	{
		// no select (g_write, from the file after the missing one): the update runs, no result
		Result rs = run("g_write", "id", 1, "name", "renamed");
		assertEquals("1", rs.getErrorCode());
		// A group with no select leaves the result null rather than an empty list.
		assertNull(rs.getResult());
		assertEquals("renamed", row(1).get("name"));

		// one select: its rows directly; the bad entries and the later g_one of group-b.xml are ignored
		rs = run("g_one", "minScore", 90);
		assertEquals("1", rs.getErrorCode());
		List<?> listRows = (List<?>) rs.getResult();
		// Two seeded users have a score of at least 90, and id 5 comes first.
		assertEquals(2, listRows.size());
		assertEquals(5, ((Number) ((Map<?, ?>) listRows.get(0)).get("id")).intValue());

		// several selects: a list of row lists in file order, after the insert listed before them
		rs = run("g_many", "id", 7, "name", "g", "score", 1, "org", "y");
		assertEquals("1", rs.getErrorCode());
		List<?> listRecords = (List<?>) rs.getResult();
		assertEquals(2, listRecords.size());
		assertEquals("g", ((Map<?, ?>) ((List<?>) listRecords.get(0)).get(0)).get("name"));
		List<?> listOrgs = (List<?>) listRecords.get(1);
		assertEquals(2, listOrgs.size());
		// The second select returns two rows, and the second of them carries org "y" from the
		// insert.
		assertEquals("y", ((Map<?, ?>) listOrgs.get(1)).get("org"));
	}

	@Test
	public void testGroupIdInUpperCase()
	{
		HashMap<String, String> mapProp = prop("G9", "G_Orgs");
		// checkMyBatisGroupBex lower-cases the group name in the property map, and that
		// lower-cased name still runs the group declared as G_Orgs.
		assertTrue(mybatisGroupBex.checkMyBatisGroupBex(new HashMap<String, Object>(), mapProp, new HashMap<String, Object>()));
		assertEquals("1", run(mapProp.get("mybatisgroup")).getErrorCode());
	}

	@Test
	public void testUnknownGroup()
	{
		Result rs = run("g_missing", "id", 1, "name", "renamed");
		// "0" marks a failed run, and user 1 keeps the name "a", so nothing from the group was
		// written.
		assertEquals("0", rs.getErrorCode());
		assertEquals("a", row(1).get("name"));
	}

	@Test
	public void testCheckMyBatisGroupBex()
	{
		HashMap<String, Object> mapBexs = new HashMap<String, Object>();
		HashMap<String, Object> mapNoParam = new HashMap<String, Object>();
		HashMap<String, String> mapProp = prop("G1", "G_One");
		// Accepted because G1 is new, and the group name is rewritten in lower case. Rejected for
		// an id already loaded, an empty group name, and a request parameter named "mybatisgroup".
		assertTrue(mybatisGroupBex.checkMyBatisGroupBex(mapBexs, mapProp, mapNoParam));
		assertEquals("g_one", mapProp.get("mybatisgroup"));
		mapBexs.put("G1", "loaded");
		assertFalse(mybatisGroupBex.checkMyBatisGroupBex(mapBexs, prop("G1", "g_one"), mapNoParam));
		assertFalse(mybatisGroupBex.checkMyBatisGroupBex(mapBexs, prop("G2", ""), mapNoParam));
		HashMap<String, Object> mapParam = new HashMap<String, Object>();
		mapParam.put("mybatisgroup", "x");
		assertFalse(mybatisGroupBex.checkMyBatisGroupBex(mapBexs, prop("G2", "g_one"), mapParam));
	}

	private static HashMap<String, String> prop(String sBex, String sGroup)
	{
		HashMap<String, String> mapProp = new HashMap<String, String>();
		mapProp.put("id", sBex);
		mapProp.put("mybatisgroup", sGroup);
		return mapProp;
	}
}
