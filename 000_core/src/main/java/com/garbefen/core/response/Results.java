/*
 * Collects each bex's result under its requested id and writes them as one JSON object whose
 * values are the results' own JSON.
 */
package com.garbefen.core.response;

import com.garbefen.utils.JsonUtil;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The results of one request by requested bex id, in arrival order; several workers may put.
 */
public class Results {

	private LinkedHashMap<String, IResult> mapResults = new LinkedHashMap<String, IResult>();

	public synchronized void putResult(String sRealBex, IResult rs) {
		// A repeated id replaces the earlier result but keeps its first position.
		mapResults.put(sRealBex, rs);
	}

	/**
	 * Synchronized with putResult so the map is not changed while it is being written.
	 */
	public synchronized String toJson() {
		StringBuilder sb = new StringBuilder("{");
		Iterator<Map.Entry<String, IResult>> it = mapResults.entrySet().iterator();
		while(it.hasNext()) {
			Map.Entry<String, IResult> entry = it.next();
			sb.append(JsonUtil.toJson(entry.getKey())).append(":").append(entry.getValue().toJson());
			if(it.hasNext())
				sb.append(",");
		}
		return sb.append("}").toString();
	}
}
