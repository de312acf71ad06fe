/*
 * Keeps one concurrent result map per configured bex, keyed by request, and clears the maps that a
 * data-changing bex lists in propFlush. getFromCache and putInCache assume the bex's map exists,
 * so callers check needCache first. flushCache likewise needs needFlush to be true.
 */
package com.garbefen.esb.cache;

import com.garbefen.utils.LogUtil;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Results of the cached bexes by request; a bex that changes data flushes the cached bexes
 * configured for it.
 */
public class Cache {

	// 缓存的bex及其结果, key为请求
	private Map<String, Map<String, Object>> mapCaches = new ConcurrentHashMap<String, Map<String, Object>>();

	// 刷新缓存的bex, value为逗号分隔的缓存bex
	private Properties propFlush = new Properties();

	public void setCacheBexs(List listCacheBexs) {
		Iterator itBex = listCacheBexs.iterator();
		while(itBex.hasNext()) {
			// Names are trimmed, and a repeated name swaps its map for a fresh empty one.
			mapCaches.put(String.valueOf(itBex.next()).trim(), new ConcurrentHashMap<String, Object>());
		}
	}

	public void setFlushBexs(Properties propFlush) {
		this.propFlush = propFlush;
	}

	public boolean needCache(String sBex) {
		return mapCaches.containsKey(sBex);
	}

	public Object getFromCache(String sBex, String sKey) {
		return mapCaches.get(sBex).get(sKey);
	}

	public void putInCache(String sBex, String sKey, Object oValue) {
		mapCaches.get(sBex).put(sKey, oValue);
	}

	public boolean needFlush(String sBex) {
		return propFlush.containsKey(sBex);
	}

	public void flushCache(String sBex) {
		String[] arrBex = propFlush.getProperty(sBex).split(",");
		for(int i=0;i<arrBex.length;i++) {
			// Listed names with no cache map are skipped, so the list may name bexes that are not
			// cached.
			Map<String, Object> mapCache = mapCaches.get(arrBex[i].trim());
			if(mapCache != null) {
				mapCache.clear();
				LogUtil.info("flush cache of [" + arrBex[i].trim() + "]");
			}
		}
	}
}
