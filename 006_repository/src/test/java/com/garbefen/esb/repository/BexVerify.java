package com.garbefen.esb.repository;

import java.util.HashMap;

/**
 * The test handle's verify class: refuses bex REFUSED and keeps the repository's map of bexes.
 */
public class BexVerify {

	static HashMap mapBexs;

	public boolean verify(HashMap bexs, HashMap prop, HashMap param) {
		mapBexs = bexs;
		return !"REFUSED".equals(prop.get("id"));
	}
}
