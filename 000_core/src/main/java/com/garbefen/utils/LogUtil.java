package com.garbefen.utils;

import java.util.logging.Logger;

/**
 * Log lines of the bus, over java.util.logging; watch lines carry timings.
 */
public class LogUtil {

	private static final Logger logger = Logger.getLogger("com.garbefen");
	private static final Logger watcher = Logger.getLogger("com.garbefen.watch");

	public static void info(Object oMessage) {
		logger.info(String.valueOf(oMessage));
	}

	public static void error(Object oMessage) {
		logger.severe(String.valueOf(oMessage));
	}

	public static void watch(Object oMessage) {
		watcher.info(String.valueOf(oMessage));
	}
}
