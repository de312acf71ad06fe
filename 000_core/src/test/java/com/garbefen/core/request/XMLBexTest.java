/*
 * Unit tests for XMLBexs.read and XMLBex param reading: body parsing and the round trip to XML,
 * type conversion and its failures, field maps and formulas, and session and login lookups through
 * a Spring mock request.
 */
package com.garbefen.core.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.garbefen.core.exception.WsException;

import java.io.ByteArrayInputStream;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;

public class XMLBexTest {

	private static XMLBexs read(String sBody) throws Exception {
		return XMLBexs.read(new ByteArrayInputStream(sBody.getBytes("UTF-8")));
	}

	@Test
	public void readsBexsBody() throws Exception {
		// The body carries an escaped less-than sign; the parser decodes it to a<b and toXML
		// escapes it again.
		XMLBexs xmlBexs = read("<bexs thread=\"2\"><bex id=\"S1001\"><param name=\"name\">a&lt;b</param>"
			+ "<extra name=\"k\">v</extra></bex><bex id=\"q-2\"/></bexs>");
		assertEquals(2, xmlBexs.getThreadNum());
		Iterator itBex = xmlBexs.getBexs();
		XMLBex xmlBex = (XMLBex)itBex.next();
		assertEquals("S1001", xmlBex.getRealBex());
		assertEquals("a<b", xmlBex.getParams().get("name"));
		Map.Entry extra = (Map.Entry)xmlBex.getExtra().next();
		assertEquals("k=v", extra.getKey() + "=" + extra.getValue());
		// Extras stay out of the param map.
		assertFalse(xmlBex.getParams().containsKey("k"));
		assertEquals("<bex id=\"S1001\"><param name=\"name\">a&lt;b</param><extra name=\"k\">v</extra></bex>", xmlBex.toXML());
		xmlBex = (XMLBex)itBex.next();
		assertEquals("q-2", xmlBex.getRealBex());
		// The trailing task number is dropped for the repository id.
		assertEquals("q", xmlBex.getBex());
		assertFalse(itBex.hasNext());
		// Without a thread attribute the count stays at 1.
		assertEquals(1, read("<bexs><bex id=\"S1\"/></bexs>").getThreadNum());
	}

	@Test
	public void convertsRequestParams() throws Exception {
		XMLBex xmlBex = new XMLBex();
		xmlBex.addParam("s", "07");
		xmlBex.addParam("i", "7");
		xmlBex.addParam("l", "8000000000");
		xmlBex.addParam("d", "1.5");
		xmlBex.addParam("day", "2024-01-05");
		xmlBex.addParam("dayf", "05/01/2024");
		xmlBex.addParam("empty", "");
		xmlBex.addParam("bad", "x1");
		HashMap mapParam = new HashMap();
		// Type string keeps the leading zero that int would lose.
		assertEquals("07", xmlBex.getParamFromRequest("s", "string", null, null, null, mapParam));
		assertEquals(7, xmlBex.getParamFromRequest("i", "int", null, null, null, mapParam));
		// 8000000000 exceeds the int range, so only long can hold it.
		assertEquals(8000000000L, xmlBex.getParamFromRequest("l", "long", null, null, null, mapParam));
		assertEquals(1.5, xmlBex.getParamFromRequest("d", "double", null, null, null, mapParam));
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		assertEquals(format.parse("2024-01-05"), xmlBex.getParamFromRequest("day", "date", null, null, null, mapParam));
		// A given pattern replaces the default yyyy-MM-dd.
		assertEquals(format.parse("2024-01-05"), xmlBex.getParamFromRequest("dayf", "date", null, "dd/MM/yyyy", null, mapParam));
		// An empty value yields null rather than an exception.
		assertNull(xmlBex.getParamFromRequest("empty", "int", null, null, null, mapParam));
		// Trailing text after a valid date must fail through the parse position check.
		xmlBex.addParam("badday", "2024-01-05x");
		for(String[] arrBad : new String[][] {{"bad", "int"}, {"badday", "date"}}) {
			try {
				xmlBex.getParamFromRequest(arrBad[0], arrBad[1], null, null, null, mapParam);
				fail();
			} catch(WsException e) {
				assertTrue(e.getMessage().contains(arrBad[0]));
			}
		}
		HashMap mapField = new HashMap();
		mapField.put("a", "s");
		mapField.put("b", "i");
		Map mapValue = (Map)xmlBex.getParamFromRequest("x", null, null, null, mapField, mapParam);
		assertEquals("07", mapValue.get("a"));
		// Field maps carry raw strings: b is "7" as text, although i converts to an int when read
		// with a type.
		assertEquals("7", mapValue.get("b"));
		mapParam.put("rate", 3);
		// The formula multiplies the converted 7 by the rate 3 from the params, giving 21.
		assertEquals(21, xmlBex.getParamFromRequest("i", "int", "#value * #rate", null, null, mapParam));
	}

	@Test
	public void readsSessionAndLoginParams() throws Exception {
		XMLBex xmlBex = new XMLBex();
		MockHttpServletRequest request = new MockHttpServletRequest();
		request.getSession().setAttribute("user", "42");
		HashMap mapLogin = new HashMap();
		mapLogin.put("acct", "A1");
		request.getSession().setAttribute("splogininfo", mapLogin);
		// The session text 42 becomes the int 42.
		assertEquals(42, xmlBex.getParamFromSession(request, "user", "int", null, null));
		assertNull(xmlBex.getParamFromSession(null, "user", "int", null, null));
		assertEquals("A1", xmlBex.getParamFromLogin(request, "splogininfo", "acct", null, null, null));
		// A missing login attribute gives null.
		assertNull(xmlBex.getParamFromLogin(request, "kcbplogininfo", "acct", null, null, null));
		assertNull(xmlBex.getParamFromLogin(null, "splogininfo", "acct", null, null, null));
	}
}
