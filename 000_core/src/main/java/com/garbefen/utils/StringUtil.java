package com.garbefen.utils;

import java.util.ArrayList;
import java.util.List;

public class StringUtil {

	/**
	 * Splits on the literal separator and keeps empty pieces, leading and trailing ones too.
	 */
	public static String[] split(String sSeparator, String sText) {
		List<String> listToken = new ArrayList<String>();
		int nStart = 0;
		int nIndex = sText.indexOf(sSeparator);
		while(nIndex >= 0) {
			listToken.add(sText.substring(nStart, nIndex));
			nStart = nIndex + sSeparator.length();
			nIndex = sText.indexOf(sSeparator, nStart);
		}
		listToken.add(sText.substring(nStart));
		return listToken.toArray(new String[listToken.size()]);
	}
}
