package com.garbefen.utils;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Records a bex's failure with its instance id.
 */
public class ExceptionUtil {

	public void saveExceptionMessage(Throwable e, String sBexInstance) {
		StringWriter writer = new StringWriter();
		e.printStackTrace(new PrintWriter(writer));
		LogUtil.error("bex instance [" + sBexInstance + "] failed: " + writer);
	}
}
