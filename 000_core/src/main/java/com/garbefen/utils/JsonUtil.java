package com.garbefen.utils;

import com.garbefen.core.exception.WsRuntimeException;

import java.io.IOException;
import java.util.Map;

import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * JSON reading and writing over Jackson; whole numbers that fit come back as Integer.
 */
public class JsonUtil {

	private static final ObjectMapper mapper = new ObjectMapper();

	/**
	 * Reads a result answer: flag, prompt, returncode, data and lengths.
	 */
	public static Map jsonToResult(String sJson) {
		return jsonToMap(sJson);
	}

	public static Map<String, Object> jsonToMap(String sJson) {
		try {
			return mapper.readValue(sJson, Map.class);
		} catch (IOException e) {
			throw new WsRuntimeException("invalid json: " + e.getMessage());
		}
	}

	public static String toJson(Object oValue) {
		try {
			return mapper.writeValueAsString(oValue);
		} catch (IOException e) {
			throw new WsRuntimeException("json write failed: " + e.getMessage());
		}
	}
}
