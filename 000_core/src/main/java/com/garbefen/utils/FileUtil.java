package com.garbefen.utils;

import com.garbefen.core.exception.WsRuntimeException;

import java.io.File;
import java.io.IOException;

import org.springframework.core.io.Resource;

public class FileUtil {

	/**
	 * The absolute file path of the resource.
	 */
	public static String ToFilePath(Resource resource) {
		try {
			return resource.getFile().getAbsolutePath();
		} catch (IOException e) {
			throw new WsRuntimeException("[" + resource + "] is not a file: " + e.getMessage());
		}
	}

	/**
	 * The path with both kinds of slash turned into the platform separator.
	 */
	public static String ToFilePath(String sPath) {
		return sPath.replace('/', File.separatorChar).replace('\\', File.separatorChar);
	}
}
