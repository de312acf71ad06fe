/*
 * Exercises Result end to end: dictionaries built from rows, per-row conversion through transfer,
 * response and spell fields, and the JSON it writes. It then checks Results key order and
 * WsHttpServletResponse output of one line per send. The static helpers build raw rows and field
 * settings, which each test passes to Result's setters before reading back through getDict, toJson
 * or the mock response.
 */
package com.garbefen.core.response;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.garbefen.core.repository.Dict;
import com.garbefen.core.repository.ResponseField;
import com.garbefen.core.repository.SpellField;
import com.garbefen.core.repository.TransferField;
import com.garbefen.utils.JsonUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletResponse;

public class ResultTest {

	/**
	 * Pairs up alternating arguments, so row("a", 1, "b", 2) gives {a=1, b=2}; an odd count reads
	 * past the array end and throws.
	 */
	private static HashMap row(Object... arrKeyValue) {
		HashMap mapRow = new HashMap();
		for(int i=0;i<arrKeyValue.length;i+=2)
			mapRow.put(arrKeyValue[i], arrKeyValue[i + 1]);
		return mapRow;
	}

	/**
	 * Every transfer field reads dictionary "status", so the dictionary map passed with these
	 * fields must hold that key.
	 */
	private static TransferField transfer(String sName, String sTarget, String sMore) {
		TransferField field = new TransferField();
		field.setName(sName);
		field.setTarget(sTarget);
		field.setDict("status");
		field.setMore(sMore);
		return field;
	}

	private static ResponseField response(String sName, String sType, String sFormat, String sOriginal, String sFormula, String sTarget) {
		ResponseField field = new ResponseField();
		field.setName(sName);
		field.setType(sType);
		field.setFormat(sFormat);
		field.setOriginal(sOriginal);
		field.setFormula(sFormula);
		field.setTarget(sTarget);
		return field;
	}

	/**
	 * Key column "k" and item column "v" match the rows built in makesSingleAndMultiDictionaries.
	 */
	private static Dict dict(String sName, String sType) {
		Dict dict = new Dict();
		dict.setName(sName);
		dict.setType(sType);
		dict.setKey("k");
		dict.setItem("v");
		return dict;
	}

	@Test
	public void makesSingleAndMultiDictionaries() {
		Result rs = new Result();
		rs.setResult(Arrays.asList(row("kind", "sex", "k", "1", "v", "M"), row("kind", "sex", "k", 2, "v", "F"),
			row("kind", "st", "k", "1", "v", "On")));
		// Type multi splits the rows by the value of the named column, kind, giving one dictionary
		// each for sex and st.
		rs.setDict(dict("kind", "multi"));
		HashMap mapDict = rs.getDict();
		assertEquals(2, mapDict.size());
		assertEquals("{1=M, 2=F}", mapDict.get("sex").toString());
		assertEquals("{1=On}", mapDict.get("st").toString());
		// Type single puts every row into one dictionary under the given name; key 1 occurs for
		// both sex and st, and the later row's On replaces M.
		rs.setDict(dict("status", "single"));
		mapDict = rs.getDict();
		assertEquals(1, mapDict.size());
		assertEquals("{1=On, 2=F}", mapDict.get("status").toString());
	}

	@Test
	public void convertsRowsOnce() {
		Result rs = new Result();
		HashMap mapDicts = new HashMap();
		mapDicts.put("status", row("1", "On", "2", "Off"));
		// st keeps its code and gets its text in stName; sts has no target and more true, so its
		// comma list is translated in place, with the unknown 9 kept as is.
		rs.setTransferFields(Arrays.asList(transfer("st", "stName", "false"), transfer("sts", null, "true")), mapDicts);
		rs.setResponseFields(Arrays.asList(response("day", "date", "yyyy/MM/dd", "yyyyMMdd", null, null),
			response("amt", "double", "#,##0.00", null, null, "amtText"), response("n", null, null, null, "n * 10", null)));
		SpellField spell = new SpellField();
		spell.setName("nm");
		spell.setTarget("py");
		rs.setSpellFields(Arrays.asList(spell));
		HashMap mapRow = row("st", "1", "sts", "1,9,2", "day", "20240105", "amt", 1234.5, "n", 2, "nm", "张三A1");
		HashMap mapOther = row("st", "9", "n", 5);
		rs.setResult(Arrays.asList(mapRow, mapOther));
		// Converting mapRow twice here and again inside toJson still leaves n at 20, not 200, so a
		// row is converted only once; mapOther, never passed in, still comes out converted.
		rs.transfer(mapRow);
		rs.transfer(mapRow);
		List listRows = (List)JsonUtil.jsonToMap(rs.toJson()).get("data");
		Map mapFirst = (Map)listRows.get(0);
		assertEquals("On", mapFirst.get("stName"));
		assertEquals("1", mapFirst.get("st"));
		assertEquals("On,9,Off", mapFirst.get("sts"));
		assertEquals("2024/01/05", mapFirst.get("day"));
		assertEquals("1,234.50", mapFirst.get("amtText"));
		assertEquals(20, mapFirst.get("n"));
		assertEquals("ZSA1", mapFirst.get("py"));
		Map mapSecond = (Map)listRows.get(1);
		assertEquals("9", mapSecond.get("stName"));
		assertEquals(50, mapSecond.get("n"));
		assertNull(mapSecond.get("py"));
	}

	@Test
	public void writesJson() throws Exception {
		Result rs = new Result();
		rs.setReturnCode("0");
		rs.setResult(Arrays.asList(row("a", 1), row("a", 2)));
		// Defaults are flag 1 and prompt OK, and lengths follows the row count when unset.
		assertEquals("{\"flag\":\"1\",\"prompt\":\"OK\",\"returncode\":\"0\",\"data\":[{\"a\":1},{\"a\":2}],\"lengths\":2}", rs.toJson());
		Result rsFailed = new Result();
		rsFailed.failed("no");
		rsFailed.setLengths(10);
		Results results = new Results();
		results.putResult("q-1", rsFailed);
		results.putResult("q-0", rs);
		Map mapResults = JsonUtil.jsonToMap(results.toJson());
		assertEquals("[q-1, q-0]", mapResults.keySet().toString());
		assertEquals("{flag=0, prompt=no, returncode=, data=null, lengths=10}", mapResults.get("q-1").toString());
		MockHttpServletResponse response = new MockHttpServletResponse();
		WsHttpServletResponse wsResponse = new WsHttpServletResponse(response);
		// Each send writes its rows as one JSON line, and an empty list writes [].
		wsResponse.send(new HashMap(), Arrays.asList(row("step", 1)));
		wsResponse.send(new HashMap(), new ArrayList());
		assertEquals("[{\"step\":1}]\n[]\n", response.getContentAsString());
	}
}
