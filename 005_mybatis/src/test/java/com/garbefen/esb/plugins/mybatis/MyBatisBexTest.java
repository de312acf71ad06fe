/*
 * Tests MyBatisBex end to end against the databases configured in mybatis-test.xml, building a new
 * Spring context for every test. Each call goes through doMybatisBex with a parameter map that
 * holds the bex properties under "bexproperty" plus the request parameters. Outcomes are read from
 * the Result's error code and result value. Rows read back through the "user.list" select check
 * inserts, updates, deletes, the choice of data source, paging and the refusal of a duplicate key.
 */
package com.garbefen.esb.plugins.mybatis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.garbefen.core.exception.WsRuntimeException;
import com.garbefen.core.request.WsHttpServletRequest;
import com.garbefen.core.response.Result;
import com.garbefen.dao.IBatisDao;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.context.support.GenericXmlApplicationContext;
import org.springframework.mock.web.MockHttpServletRequest;

/**
 * MyBatisBex through BatisDaoImpl on H2 (fresh databases for each test).
 */
public class MyBatisBexTest
{
	private GenericXmlApplicationContext context;
	private MyBatisBex mybatisBex;
	private WsHttpServletRequest request;

	@Before
	public void setUp()
	{
		context = new GenericXmlApplicationContext("classpath:mybatis/mybatis-test.xml");
		mybatisBex = context.getBean("mybatisBex", MyBatisBex.class);
		MockHttpServletRequest mockRequest = new MockHttpServletRequest();
		HashMap<String, Object> mapLogin = new HashMap<String, Object>();
		mapLogin.put("org", "y");
		// The bex is expected to read login info from this session attribute; the org value "y" is
		// what testInsertUpdateDeleteSelect later finds on the inserted row.
		mockRequest.getSession().setAttribute("mybatislogininfo", mapLogin);
		request = new WsHttpServletRequest(mockRequest);
	}

	@After
	public void tearDown()
	{
		context.close();
	}

	/** the bex properties, then name/value pairs of request parameters */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private static HashMap params(String sOperate, String sStatement, String sDataSource, Object... arrParam)
	{
		HashMap<String, String> mapProp = new HashMap<String, String>();
		mapProp.put("id", "B1");
		mapProp.put("ibatis", sStatement);
		mapProp.put("operate", sOperate);
		if (sDataSource != null)
		{
			mapProp.put("datasource", sDataSource);
		}
		HashMap mapParam = new HashMap();
		mapParam.put("bexproperty", mapProp);
		for (int i = 0; i < arrParam.length; i += 2)
		{
			mapParam.put(arrParam[i], arrParam[i + 1]);
		}
		return mapParam;
	}

	private Result run(HashMap<?, ?> mapParam)
	{
		Result rs = new Result();
		mybatisBex.doMybatisBex(request, null, mapParam, rs);
		return rs;
	}

	@SuppressWarnings("rawtypes")
	private List select(String sDataSource, Object... arrParam)
	{
		Result rs = run(params("select", "user.list", sDataSource, arrParam));
		// "1" is the error code of a successful run in these tests, so every read-back also checks
		// that the select itself succeeded.
		assertEquals("1", rs.getErrorCode());
		return (List) rs.getResult();
	}

	@Test
	public void testInsertUpdateDeleteSelect()
	{
		// insert: the session's login info (org) joins the parameters
		Result rs = run(params("insert", "user.insert", null, "id", 7, "name", "g", "score", 50));
		assertEquals("1", rs.getErrorCode());
		List<?> listRows = select(null, "id", 7);
		assertEquals(1, listRows.size());
		Map<?, ?> mapRow = (Map<?, ?>) listRows.get(0);
		assertEquals("g", mapRow.get("name"));
		assertEquals("y", mapRow.get("org"));
		// A select with no paging parameters adds no row_count key to its rows, unlike
		// testPagingPutsTotalInFirstRow.
		assertFalse(mapRow.containsKey("row_count"));

		rs = run(params("update", "user.rename", null, "id", 7, "name", "h"));
		assertEquals("1", rs.getErrorCode());
		assertEquals("h", ((Map<?, ?>) select(null, "id", 7).get(0)).get("name"));

		rs = run(params("delete", "user.delete", null, "id", 7));
		assertEquals("1", rs.getErrorCode());
		assertTrue(select(null, "id", 7).isEmpty());
		// Six rows remain once id 7 is deleted, so the starting data holds six users.
		assertEquals(6, select(null).size());
	}

	@Test
	public void testDataSourceChoosesTemplate()
	{
		run(params("insert", "user.insert", "other", "id", 8, "name", "o", "score", 1));
		// The row written to "other" is found there but not through the bex's default choice.
		assertEquals(1, select("other", "id", 8).size());
		assertTrue(select(null, "id", 8).isEmpty());
		// Querying the DAO directly under the name "default" also finds no id 8, so only the
		// "other" template received the insert.
		assertTrue(((IBatisDao) context.getBean("batisDaoImpl")).queryList("default", "user.list", params("select", "user.list", null, "id", 8)).isEmpty());
	}

	@Test
	public void testPagingPutsTotalInFirstRow()
	{
		// scores >= 60 match ids 2..6: the third page of two holds id 6 alone, the total is 5
		List<?> listRows = select(null, "minScore", 60, "pageNumber", 3, "pageSize", 2);
		// Example: the offset (3-1)*2 = 4 skips ids 2 to 5, which leaves id 6 alone on the page.
		assertEquals(1, listRows.size());
		Map<?, ?> mapRow = (Map<?, ?>) listRows.get(0);
		assertEquals(6, ((Number) mapRow.get("id")).intValue());
		// The boxed Integer 5 is compared with equals, so row_count must be stored as an Integer;
		// a Long with the same value would fail.
		assertEquals(5, mapRow.get("row_count"));
	}

	@Test
	public void testDuplicateInsert()
	{
		Result rs = new Result();
		try
		{
			// Id 1 already exists, so this insert breaks the primary key.
			mybatisBex.doMybatisBex(request, null, params("insert", "user.insert", null, "id", 1, "name", "z", "score", 0), rs);
			fail("duplicate key accepted");
		} catch (WsRuntimeException e)
		{
			// thrown only when the DAO gave a DataIntegrityViolationException
		}
		// The error code "-1" is already set on the Result when the exception escapes, and the
		// existing row keeps its name "a".
		assertEquals("-1", rs.getErrorCode());
		assertEquals("a", ((Map<?, ?>) select(null, "id", 1).get(0)).get("name"));
	}

	@Test
	public void testCheckMyBatisBex()
	{
		HashMap<String, Object> mapBexs = new HashMap<String, Object>();
		HashMap<String, Object> mapNoParam = new HashMap<String, Object>();
		// Accepted only while B1 is not yet in the bex map. Rejected for an id already loaded, an
		// empty statement, a null operation, an operation in the wrong case, and a request
		// parameter named "ibatis" or "operate".
		assertTrue(mybatisBex.checkMyBatisBex(mapBexs, prop("B1", "user.list", "select"), mapNoParam));
		mapBexs.put("B1", "loaded");
		assertFalse(mybatisBex.checkMyBatisBex(mapBexs, prop("B1", "user.list", "select"), mapNoParam));
		assertFalse(mybatisBex.checkMyBatisBex(mapBexs, prop("B2", "", "select"), mapNoParam));
		assertFalse(mybatisBex.checkMyBatisBex(mapBexs, prop("B2", "user.list", null), mapNoParam));
		assertFalse(mybatisBex.checkMyBatisBex(mapBexs, prop("B2", "user.list", "Select"), mapNoParam));
		for (String sReserved : new String[] { "ibatis", "operate" })
		{
			HashMap<String, Object> mapParam = new HashMap<String, Object>();
			mapParam.put(sReserved, "x");
			assertFalse(sReserved, mybatisBex.checkMyBatisBex(mapBexs, prop("B2", "user.list", "select"), mapParam));
		}
	}

	private static HashMap<String, String> prop(String sBex, String sMyBatis, String sOperate)
	{
		HashMap<String, String> mapProp = new HashMap<String, String>();
		mapProp.put("id", sBex);
		mapProp.put("ibatis", sMyBatis);
		mapProp.put("operate", sOperate);
		return mapProp;
	}
}
