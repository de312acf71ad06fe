/*
 * Holds one requested bex and turns its raw string params into typed values. XMLBexs.read fills
 * the id, params and extras. getParamFromRequest, getParamFromSession and getParamFromLogin each
 * take a value from the params, the session or a login map, pass it through convert for its
 * declared type, then through evaluate for an optional SpEL formula. Result also uses evaluate for
 * response fields, and toXML writes the bex back out in request form.
 */
package com.garbefen.core.request;

import com.garbefen.core.exception.WsException;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.springframework.context.expression.MapAccessor;
import org.springframework.expression.spel.standard.SpelExpressionParser;
import org.springframework.expression.spel.support.StandardEvaluationContext;

/**
 * One requested bex: its id as requested ("q-2"), its params and its extra string params.
 */
public class XMLBex {

	/**
	 * One parser serves every call; each evaluate builds a fresh context, so no variables carry
	 * over from one call to the next.
	 */
	private static final SpelExpressionParser parser = new SpelExpressionParser();

	private String sRealBex;
	/**
	 * A LinkedHashMap so toXML writes params in request order; a repeated name takes the later
	 * value but keeps its first position.
	 */
	private HashMap<String, Object> mapParams = new LinkedHashMap<String, Object>();
	private LinkedHashMap<String, String> mapExtra = new LinkedHashMap<String, String>();

	public void putBex(String sRealBex) {
		this.sRealBex = sRealBex;
	}

	public String getRealBex() {
		return sRealBex;
	}

	/**
	 * The id the repository knows: the requested id less a trailing "-digits" task number.
	 */
	public String getBex() {
		// For example "q-2" gives "q" and "S1001" stays as it is; "q-" is also unchanged because
		// at least one digit must follow the dash.
		return sRealBex == null ? null : sRealBex.replaceFirst("-\\d+$", "");
	}

	public void addParam(String sName, String sValue) {
		mapParams.put(sName, sValue);
	}

	public void addMap(Map mapParam) {
		mapParams.putAll(mapParam);
	}

	public HashMap getParams() {
		return mapParams;
	}

	public void addExtra(String sName, String sValue) {
		mapExtra.put(sName, sValue);
	}

	public Iterator getExtra() {
		return mapExtra.entrySet().iterator();
	}

	/**
	 * The request param named sSource, converted by its type; with fields, a map of the fields
	 * each read by its source; with a formula, the formula's value over the params built so far.
	 */
	public Object getParamFromRequest(String sSource, String sType, String sFormula, String sFormat,
			HashMap mapField, HashMap mapParam) throws WsException {
		Object oValue;
		// With fields, each output key takes the raw param named by its field value, unconverted
		// and without sType; a missing param gives null.
		if(mapField != null && !mapField.isEmpty()) {
			HashMap<String, Object> mapValue = new LinkedHashMap<String, Object>();
			Iterator itField = mapField.entrySet().iterator();
			while(itField.hasNext()) {
				Map.Entry field = (Map.Entry)itField.next();
				mapValue.put((String)field.getKey(), mapParams.get(field.getValue()));
			}
			oValue = mapValue;
		}else {
			oValue = convert(sSource, mapParams.get(sSource), sType, sFormat);
		}
		// The formula sees the converted value, or the field map, as #value, along with the
		// caller's params built so far.
		return evaluate(sFormula, oValue, mapParam);
	}

	public Object getParamFromSession(HttpServletRequest request, String sSource, String sType,
			String sFormula, String sFormat) throws WsException {
		if(request == null)
			return null;
		Object oValue = convert(sSource, request.getSession().getAttribute(sSource), sType, sFormat);
		return evaluate(sFormula, oValue, null);
	}

	/**
	 * Entry sSource of the map kept in session attribute sLoginKey.
	 */
	public Object getParamFromLogin(HttpServletRequest request, String sLoginKey, String sSource,
			String sType, String sFormula, String sFormat) throws WsException {
		if(request == null)
			return null;
		// A missing login map gives null rather than an error.
		Map mapLogin = (Map)request.getSession().getAttribute(sLoginKey);
		if(mapLogin == null)
			return null;
		Object oValue = convert(sSource, mapLogin.get(sSource), sType, sFormat);
		return evaluate(sFormula, oValue, null);
	}

	private Object convert(String sName, Object oValue, String sType, String sFormat) throws WsException {
		// Null values and string or untyped params pass through unchanged; a blank value of any
		// other type becomes null, not an error.
		if(oValue == null || sType == null || "".equals(sType) || "string".equals(sType))
			return oValue;
		String sValue = String.valueOf(oValue).trim();
		if("".equals(sValue))
			return null;
		// A type not named below leaves the original value as it is.
		Object oConverted = oValue;
		try {
			if("int".equals(sType))
				oConverted = Integer.valueOf(sValue);
			else if("long".equals(sType))
				oConverted = Long.valueOf(sValue);
			else if("double".equals(sType))
				oConverted = Double.valueOf(sValue);
			else if("date".equals(sType)) {
				SimpleDateFormat format = new SimpleDateFormat(sFormat == null || "".equals(sFormat) ? "yyyy-MM-dd" : sFormat);
				// Non-lenient, so a date such as 2024-02-30 is rejected instead of rolling over
				// into March.
				format.setLenient(false);
				ParsePosition position = new ParsePosition(0);
				oConverted = format.parse(sValue, position);
				// parse stops at the first character it cannot use, so checking the position
				// rejects trailing text; "2024-01-05x" fails.
				if(position.getIndex() != sValue.length())
					oConverted = null;
			}
		} catch(NumberFormatException e) {
			oConverted = null;
		}
		// Every failed conversion ends here as one WsException naming the param and its value.
		if(oConverted == null)
			throw new WsException("param [" + sName + "] value [" + sValue + "] is not of type " + sType);
		return oConverted;
	}

	/**
	 * The formula's value over the map (its names usable as variables too), with #value the given
	 * value; without a formula the value itself.
	 */
	public static Object evaluate(String sFormula, Object oValue, Map mapParam) {
		if(sFormula == null || "".equals(sFormula))
			return oValue;
		StandardEvaluationContext context = new StandardEvaluationContext();
		if(mapParam != null) {
			// Setting the map as root with MapAccessor lets a formula write rate as well as #rate
			// for the same entry.
			context.setRootObject(mapParam);
			context.addPropertyAccessor(new MapAccessor());
			context.setVariables(mapParam);
		}
		// Set after the map's variables, so #value is the given value even if a param is named
		// value.
		context.setVariable("value", oValue);
		return parser.parseExpression(sFormula).getValue(context);
	}

	/**
	 * The bex as the request's XML element; also the cache key.
	 */
	public String toXML() {
		StringBuilder sb = new StringBuilder();
		sb.append("<bex id=\"").append(escape(sRealBex)).append("\">");
		Iterator itParam = mapParams.entrySet().iterator();
		while(itParam.hasNext()) {
			Map.Entry param = (Map.Entry)itParam.next();
			sb.append("<param name=\"").append(escape(param.getKey())).append("\">")
				.append(escape(param.getValue())).append("</param>");
		}
		Iterator<Map.Entry<String, String>> itExtra = mapExtra.entrySet().iterator();
		while(itExtra.hasNext()) {
			Map.Entry<String, String> extra = itExtra.next();
			sb.append("<extra name=\"").append(escape(extra.getKey())).append("\">")
				.append(escape(extra.getValue())).append("</extra>");
		}
		return sb.append("</bex>").toString();
	}

	public String toString() {
		return toXML();
	}

	/**
	 * Escapes for text content and double-quoted attributes; null gives an empty string.
	 */
	public static String escape(Object oText) {
		if(oText == null)
			return "";
		return String.valueOf(oText).replace("&", "&amp;").replace("<", "&lt;")
			.replace(">", "&gt;").replace("\"", "&quot;");
	}
}
