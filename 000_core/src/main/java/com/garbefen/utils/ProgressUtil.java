package com.garbefen.utils;

import com.garbefen.core.response.WsHttpServletResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

public class ProgressUtil {

	/**
	 * Sends a progress bex's failure to the client as one row: returncode 1 and the message.
	 */
	public static void ShowError_Detail(WsHttpServletResponse response, HashMap mapParam, String sMessage) throws IOException {
		List<HashMap<String, String>> listRows = new ArrayList<HashMap<String, String>>();
		HashMap<String, String> mapRow = new LinkedHashMap<String, String>();
		mapRow.put("returncode", "1");
		mapRow.put("returnmsg", sMessage);
		listRows.add(mapRow);
		response.send(mapParam, listRows);
	}
}
