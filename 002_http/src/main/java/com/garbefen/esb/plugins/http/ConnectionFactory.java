/*
 * Builds one ConnectionPool per named server from a map of Properties, keeps the pools by name,
 * and tracks which name is the default. setHttpServers has to run first, because
 * getConnectionParam and changeDefaultServer only see pools already registered. getConnectionParam
 * falls back to the default name when it is given null or an empty string. changeDefaultServer
 * moves the default to another registered name. lockDefaultServer guards the reads in
 * getDefaultServer and the write in changeDefaultServer.
 */
package com.garbefen.esb.plugins.http;

import com.garbefen.core.exception.WsException;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class ConnectionFactory {
	// 默认连接池名称(HASHMAP中的KEY)
	private String sDefaultServer = "defaultServer";

	// 连接池列表
	private HashMap<String, ConnectionPool> mapHttpServers = new HashMap<String, ConnectionPool>();

	// 定义锁对象
	private final Lock lockDefaultServer = new ReentrantLock();

	/**
	 * 设置默认使用的HTTP连接池名称
	 * 
	 * @param sDefaultServer
	 */
	public void setDefaultServer(String sDefaultServer) {
		this.sDefaultServer = sDefaultServer;
	}

	/**
	 * 获取默认使用的HTTP连接池
	 */
	public String getDefaultServer() {
		try {
			// 加锁
			lockDefaultServer.lock();

			return this.sDefaultServer;
		} finally {
			// 释放锁
			lockDefaultServer.unlock();
		}
	}

	/**
	 * 更改默认使用的HTTP连接池为第一个名称不同于参数的连接池
	 * 
	 * @return 更改后的默认连接池
	 */
	public String changeDefaultServer(String sCurrentServer) {
		// HashMap iteration order is unspecified, so the replacement is whichever other key comes
		// first in hash order. For example, with servers "a" and "b" and current "a", the default
		// becomes "b". If no other key exists, because the map is empty or holds only
		// sCurrentServer, the default is left unchanged and returned.
		Iterator itMap = this.mapHttpServers.entrySet().iterator();

		while (itMap.hasNext()) {
			Map.Entry element = (Map.Entry) itMap.next();

			String sKey = element.getKey().toString();
			if (!sKey.equals(sCurrentServer)) {
				// 加锁
				lockDefaultServer.lock();

				this.sDefaultServer = sKey;

				// 释放锁
				lockDefaultServer.unlock();
				break;
			}
		}

		return this.sDefaultServer;
	}

	/**
	 * 获取连接池列表
	 */
	public Map getHttpServers() {
		return this.mapHttpServers;
	}

	/**
	 * 设置连接池列表
	 * 
	 * @param httpServers
	 *            连接池列表
	 */
	public void setHttpServers(Map httpServers) {

		// Each value must be a Properties holding protocal, server, port, uri, connecttimeout,
		// readtimeout, reconnect and sleeptime. A missing key fails at toString with
		// NullPointerException. A non-numeric value for the five integer keys throws
		// NumberFormatException from new Integer(String).
		Iterator itMap = httpServers.entrySet().iterator();

		while (itMap.hasNext()) {
			Map.Entry element = (Map.Entry) itMap.next();

			String sHttpServer = element.getKey().toString();
			Properties httpServerProps = (Properties) element.getValue();

			ConnectionParam connparam = new ConnectionParam();

			connparam.setProtocal(httpServerProps.get("protocal").toString());
			connparam.setServer(httpServerProps.get("server").toString());
			connparam.setPort(new Integer(httpServerProps.get("port")
					.toString()));
			connparam.setUri(httpServerProps.get("uri").toString());
			connparam.setConnectTimeOut(new Integer(httpServerProps.get(
					"connecttimeout").toString()));
			connparam.setReadTimeOut(new Integer(httpServerProps.get(
					"readtimeout").toString()));
			connparam.setReConnect(new Integer(httpServerProps.get("reconnect")
					.toString()));
			connparam.setSleepTime(new Integer(httpServerProps.get("sleeptime")
					.toString()));

			ConnectionPool connectionPool = new ConnectionPool(sHttpServer,
					connparam);
			// Adds to the pools already held; a name seen before gets its pool replaced, and other
			// names are never removed.
			this.mapHttpServers.put(sHttpServer, connectionPool);
		}

	}

	/**
	 * 根据HTTP服务名称获取对应连接池的连接参数
	 * 
	 * @param sHttpServer
	 *            HTTP服务名称
	 * @throws WsException
	 */
	public ConnectionParam getConnectionParam(String sHttpServer)
			throws WsException {

		// 获取默认的HTTP服务
		if (sHttpServer == null || "".equals(sHttpServer)) {
			// Only null or "" trigger the fallback, so any other unknown name is looked up as
			// given.
			sHttpServer = this.getDefaultServer();
		}

		ConnectionPool connectionPool = mapHttpServers
				.get(sHttpServer);
		return connectionPool.getConnectionParam();
	}
}
