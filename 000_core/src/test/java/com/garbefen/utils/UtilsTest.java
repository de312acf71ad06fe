/*
 * Checks that StringUtil.split treats the separator as literal text and keeps empty pieces at both
 * ends and between doubled separators. It also checks that ProgressUtil.ShowError_Detail writes
 * the message as a single JSON row with returncode 1.
 */
package com.garbefen.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.garbefen.core.response.WsHttpServletResponse;

import java.util.HashMap;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletResponse;

public class UtilsTest {

	@Test
	public void splitKeepsEmptyPieces() {
		assertArrayEquals(new String[] {"", "a", "WEB-INF", "x", ""}, StringUtil.split("/", "/a/WEB-INF/x/"));
		assertArrayEquals(new String[] {"C:", "a", "", "x"}, StringUtil.split("\\", "C:\\a\\\\x"));
	}

	@Test
	public void showsErrorAsOneRow() throws Exception {
		MockHttpServletResponse response = new MockHttpServletResponse();
		ProgressUtil.ShowError_Detail(new WsHttpServletResponse(response), new HashMap(), "失败");
		assertEquals("[{\"returncode\":\"1\",\"returnmsg\":\"失败\"}]\n", response.getContentAsString());
	}
}
