/*
 * Holds one bex's status and payload and converts its map rows before they are written. content
 * gathers the rows through rows, runs transfer on each HashMap row, then wraps status, return
 * code, data and count in one map that toJson and toXml serialize; getDict reads the same rows to
 * build dictionaries. Field lists and dictionaries must be set before output, since transfer marks
 * a row done on first use.
 */
package com.garbefen.core.response;

import com.garbefen.core.repository.Dict;
import com.garbefen.core.repository.ResponseField;
import com.garbefen.core.repository.SpellField;
import com.garbefen.core.repository.TransferField;
import com.garbefen.core.request.XMLBex;
import com.garbefen.utils.JsonUtil;
import com.garbefen.utils.LogUtil;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sourceforge.pinyin4j.PinyinHelper;

/**
 * Starts as a success ("1", "OK"). Rows are converted by the transfer, response and spell fields
 * once each, when they are written or when a bex asks for it.
 */
public class Result implements IResult {

	private String sErrorCode = "1";
	private String sErrorMessage = "OK";
	private String sReturnCode = "";
	private int iResType = 0;
	private Object oResult = null;
	/**
	 * Negative means the count is taken from the top-level result list when written.
	 */
	private int nLengths = -1;
	private Dict dict = null;
	private List listTransferFields = new ArrayList();
	private HashMap mapDicts = new HashMap();
	private List listResponseFields = new ArrayList();
	private List listSpellFields = new ArrayList();
	/**
	 * Identity-based, so a row still counts as converted after transfer changes its contents and
	 * thus its hash and equality; two equal but distinct rows are each converted.
	 */
	private Set<Object> setTransferred = Collections.newSetFromMap(new IdentityHashMap<Object, Boolean>());

	public void failed(String sErrorMessage) {
		this.sErrorCode = "0";
		this.sErrorMessage = sErrorMessage;
	}

	public void successful(String sErrorMessage) {
		this.sErrorCode = "1";
		this.sErrorMessage = sErrorMessage;
	}

	public String getErrorCode() {
		return sErrorCode;
	}

	public void setErrorCode(String sErrorCode) {
		this.sErrorCode = sErrorCode;
	}

	public String getErrorMessage() {
		return sErrorMessage;
	}

	public void setErrorMessage(String sErrorMessage) {
		this.sErrorMessage = sErrorMessage;
	}

	public void setReturnCode(String sReturnCode) {
		this.sReturnCode = sReturnCode;
	}

	public void setResType(int iResType) {
		this.iResType = iResType;
	}

	public Object getResult() {
		return oResult;
	}

	public void setResult(Object oResult) {
		this.oResult = oResult;
	}

	public void setLengths(int nLengths) {
		this.nLengths = nLengths;
	}

	public void setDict(Dict dict) {
		this.dict = dict;
	}

	/**
	 * Dictionary name to (code to label), made from the result rows.
	 */
	public HashMap getDict() {
		if(dict == null)
			return null;
		HashMap<String, HashMap<String, Object>> mapDict = new HashMap<String, HashMap<String, Object>>();
		Iterator itRow = rows().iterator();
		while(itRow.hasNext()) {
			Map mapRow = (Map)itRow.next();
			// With type multi, a null column value gives the dictionary name "null". Example: rows
			// {t:sex,k:1,v:male} and {t:sex,k:2,v:female} with name t, key k and item v give
			// {sex:{1:male,2:female}}.
			String sDictName = "multi".equals(dict.getType()) ? String.valueOf(mapRow.get(dict.getName())) : dict.getName();
			HashMap<String, Object> mapItems = mapDict.get(sDictName);
			if(mapItems == null) {
				mapItems = new LinkedHashMap<String, Object>();
				mapDict.put(sDictName, mapItems);
			}
			// Codes are stored as strings, so numeric keys match string lookups; a repeated code
			// keeps the later row's label.
			mapItems.put(String.valueOf(mapRow.get(dict.getKey())), mapRow.get(dict.getItem()));
		}
		return mapDict;
	}

	public void setTransferFields(List listTransferFields, HashMap mapDicts) {
		this.listTransferFields = listTransferFields;
		this.mapDicts = mapDicts;
	}

	public void setResponseFields(List listResponseFields) {
		this.listResponseFields = listResponseFields;
	}

	public void setSpellFields(List listSpellFields) {
		this.listSpellFields = listSpellFields;
	}

	/**
	 * Converts the row in place; a row already converted is left alone.
	 */
	public synchronized void transfer(HashMap mapRow) {
		// Synchronized because workers may share the result; the set check comes first, so rows
		// already converted, by a bex or by an earlier write, are skipped.
		if(!setTransferred.add(mapRow))
			return;
		for(int i=0;i<listTransferFields.size();i++) {
			TransferField field = (TransferField)listTransferFields.get(i);
			Object oValue = mapRow.get(field.getName());
			Map mapItems = (Map)mapDicts.get(field.getDict());
			// Rows without the field, and fields naming a dictionary that is not loaded, are left
			// as they are.
			if(oValue == null || mapItems == null)
				continue;
			String sValue = String.valueOf(oValue);
			if("true".equals(field.getMore())) {
				// Multi-valued codes: with dictionary {1:A,2:B}, the value 1,3 becomes A,3, since
				// unknown codes are kept as they are.
				String[] arrCode = sValue.split(",");
				StringBuilder sb = new StringBuilder();
				for(int j=0;j<arrCode.length;j++) {
					if(j > 0)
						sb.append(",");
					sb.append(item(mapItems, arrCode[j]));
				}
				mapRow.put(target(field.getTarget(), field.getName()), sb.toString());
			}else {
				mapRow.put(target(field.getTarget(), field.getName()), item(mapItems, sValue));
			}
		}
		// Response fields run after the dictionary step, so formulas see labels, and each one sees
		// the row as updated by the fields before it.
		for(int i=0;i<listResponseFields.size();i++) {
			ResponseField field = (ResponseField)listResponseFields.get(i);
			Object oValue = XMLBex.evaluate(field.getFormula(), mapRow.get(field.getName()), mapRow);
			mapRow.put(target(field.getTarget(), field.getName()), format(field, oValue));
		}
		for(int i=0;i<listSpellFields.size();i++) {
			SpellField field = (SpellField)listSpellFields.get(i);
			Object oValue = mapRow.get(field.getName());
			if(oValue != null)
				mapRow.put(target(field.getTarget(), field.getName()), spell(String.valueOf(oValue)));
		}
	}

	private static String target(String sTarget, String sName) {
		// An empty target overwrites the source column; otherwise the result goes into a new
		// column and the source stays.
		return sTarget == null || "".equals(sTarget) ? sName : sTarget;
	}

	private static Object item(Map mapItems, String sCode) {
		return mapItems.containsKey(sCode) ? mapItems.get(sCode) : sCode;
	}

	private static Object format(ResponseField field, Object oValue) {
		String sType = field.getType();
		String sFormat = field.getFormat();
		// Without a type or a format, the value is returned unformatted.
		if(oValue == null || sType == null || sFormat == null || "".equals(sFormat))
			return oValue;
		try {
			if("date".equals(sType)) {
				// Dates that arrive as strings are first parsed with the field's original pattern.
				Date date = oValue instanceof Date ? (Date)oValue
					: new SimpleDateFormat(field.getOriginal()).parse(String.valueOf(oValue));
				return new SimpleDateFormat(sFormat).format(date);
			}
			if("string".equals(sType))
				return oValue;
			// Every type other than date and string is formatted as a number; the string 1234.5
			// with pattern #,##0.00 gives 1,234.50.
			Object oNumber = oValue instanceof Number ? oValue : new BigDecimal(String.valueOf(oValue).trim());
			return new DecimalFormat(sFormat).format(oNumber);
		} catch(ParseException e) {
			LogUtil.error("response field [" + field.getName() + "] value [" + oValue + "] is not a date of " + field.getOriginal());
		} catch(NumberFormatException e) {
			LogUtil.error("response field [" + field.getName() + "] value [" + oValue + "] is not a number");
		}
		// On a parse failure the error is logged and the raw value kept, so one bad cell does not
		// fail the whole result.
		return oValue;
	}

	/**
	 * Upper-case pinyin initials of the Chinese characters; other characters are kept.
	 */
	private static String spell(String sValue) {
		StringBuilder sb = new StringBuilder();
		for(int i=0;i<sValue.length();i++) {
			char c = sValue.charAt(i);
			// Non-Chinese characters give null and are kept; for a character with several readings
			// the first is used, so the name Zhang San in Chinese characters followed by a gives
			// ZSa.
			String[] arrPinyin = PinyinHelper.toHanyuPinyinStringArray(c);
			if(arrPinyin != null && arrPinyin.length > 0)
				sb.append(Character.toUpperCase(arrPinyin[0].charAt(0)));
			else
				sb.append(c);
		}
		return sb.toString();
	}

	/**
	 * The map rows of the result, those inside lists of rows too.
	 */
	private List rows() {
		List listRows = new ArrayList();
		// Only one level is flattened: a list of two lists of three rows yields six rows, and a
		// result that is not a list yields none.
		if(oResult instanceof List) {
			Iterator it = ((List)oResult).iterator();
			while(it.hasNext()) {
				Object oRow = it.next();
				if(oRow instanceof List)
					listRows.addAll((List)oRow);
				else
					listRows.add(oRow);
			}
		}
		return listRows;
	}

	private LinkedHashMap<String, Object> content() {
		List listRows = rows();
		for(int i=0;i<listRows.size();i++) {
			if(listRows.get(i) instanceof HashMap)
				transfer((HashMap)listRows.get(i));
		}
		LinkedHashMap<String, Object> mapContent = new LinkedHashMap<String, Object>();
		mapContent.put("flag", sErrorCode);
		mapContent.put("prompt", sErrorMessage);
		mapContent.put("returncode", sReturnCode);
		mapContent.put("data", oResult);
		// The default count is the top-level list size, so the two-list example above reports 2,
		// not 6.
		mapContent.put("lengths", nLengths >= 0 ? nLengths : (oResult instanceof List ? ((List)oResult).size() : 0));
		return mapContent;
	}

	public String toJson() {
		return JsonUtil.toJson(content());
	}

	public String toXml() {
		StringBuilder sb = new StringBuilder("<result>");
		appendXml(sb, content());
		return sb.append("</result>").toString();
	}

	private static void appendXml(StringBuilder sb, Object oValue) {
		// Maps become field elements, lists become row elements, and anything else becomes escaped
		// text; null becomes empty.
		if(oValue instanceof Map) {
			Iterator it = ((Map)oValue).entrySet().iterator();
			while(it.hasNext()) {
				Map.Entry entry = (Map.Entry)it.next();
				String sName = XMLBex.escape(entry.getKey());
				sb.append("<field name=\"").append(sName).append("\">");
				appendXml(sb, entry.getValue());
				sb.append("</field>");
			}
		}else if(oValue instanceof List) {
			Iterator it = ((List)oValue).iterator();
			while(it.hasNext()) {
				sb.append("<row>");
				appendXml(sb, it.next());
				sb.append("</row>");
			}
		}else {
			sb.append(XMLBex.escape(oValue));
		}
	}
}
