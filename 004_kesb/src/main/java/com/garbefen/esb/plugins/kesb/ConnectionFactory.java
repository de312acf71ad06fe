/*
 * Keeps one ConnectionPool per configured node name and routes all connection work to the right
 * pool. setKcbpNode must run first: it builds each pool from a Properties entry, and only then can
 * initFactory open connections or getConnection and the getters look a node up. Callers that pass
 * a null or empty node name get the default node, whose name is shared under lockDefaultNode and
 * can be moved to another configured node by changeDefaultNode. A connection goes back through
 * releaseConnection or removeConnection, which find its pool by the name recorded in the
 * Connection.
 */
package com.garbefen.esb.plugins.kesb;

import com.garbefen.core.exception.WsException;
import com.garbefen.utils.LogUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 连接工厂主要负责KESB连接的创建、销毁。相应的调用对应连接池的方法来实现
 */

public class ConnectionFactory {

	/**
	 * Node used when a caller names none; it holds this value until setDefaultNode or
	 * changeDefaultNode replaces it.
	 */
	private String sDefaultNode = "KCBP01";

	/**
	 * Node name to pool, filled only by setKcbpNode; a repeated node name replaces the earlier
	 * pool. Looking up a name that is not here gives null, so the following pool call throws
	 * NullPointerException.
	 */
	private HashMap<String, ConnectionPool> mapKcbpNodes = new HashMap<String, ConnectionPool>();

	/**
	 * Taken around the read in getDefaultNode and the write in changeDefaultNode.
	 */
	private final Lock lockDefaultNode = new ReentrantLock();

	/**
	 * 设定默认的KCBP节点配置
	 * @param sDefaultNode KCBP节点
	 */
	public void setDefaultNode(String sDefaultNode) {
		this.sDefaultNode = sDefaultNode;
	}
	/**
	 * 取默认的KCBP节点配置
	 * @return KCBP节点默认值
	 */
	public String getDefaultNode() {
		try {
			lockDefaultNode.lock();
			return sDefaultNode;
		} finally {
			lockDefaultNode.unlock();
		}
	}
	/**
	 * 修改KCBP节点配置，切换到另一个节点
	 * @param sCurrentNode 当前的KCBP节点
	 * @return KCBP节点默认值
	 */
	public String changeDefaultNode(String sCurrentNode) { 
		// 取KesbNode的Key 
		Iterator itMap = mapKcbpNodes.entrySet().iterator();

		// Takes the first key in HashMap iteration order that differs from sCurrentNode. With
		// nodes A and B and current A, the default becomes B; with one node, or none, nothing
		// changes and the old default is returned.
		while (itMap.hasNext()) {
			Map.Entry element = (Map.Entry) itMap.next();

			String sKey = element.getKey().toString();
			if (!sKey.equals(sCurrentNode)) {
				lockDefaultNode.lock();
				this.sDefaultNode = sKey;
				lockDefaultNode.unlock();
				break;
			}
		} 
		return this.sDefaultNode;
	}

	/**
	 * 取Kesb的各节点连接池
	 * @return KCBP节点的连接池
	 */
	@SuppressWarnings("unchecked")
	public Map getKcbpNode() {
		return mapKcbpNodes;		
	}
	
	/**
	 * 设定Kesb的连接配置属性，并为每个节点建立连接池
	 * @param mapNodes 各节点的配置属性
	 */
	@SuppressWarnings("unchecked")
	public void setKcbpNode(Map mapNodes) {
		Iterator itMap = mapNodes.entrySet().iterator();

		while (itMap.hasNext()) {
			Map.Entry element = (Map.Entry) itMap.next();

			String strKcbpNode = element.getKey().toString();

			// Every key read below must be present, or toString throws NullPointerException;
			// numeric keys that do not parse throw NumberFormatException, which stops the loop
			// with the earlier nodes already registered.
			Properties kcbpNodeProps = (Properties) element.getValue();

			ConnectionParam connparam = new ConnectionParam();
			connparam.setServer(kcbpNodeProps.get("server").toString());
			connparam.setProtocal(new Integer(kcbpNodeProps.get("protocal")
					.toString()));
			connparam.setAddress(kcbpNodeProps.get("address").toString());
			connparam.setPort(new Integer(kcbpNodeProps.get("port").toString()));
			connparam.setSend(kcbpNodeProps.get("send").toString());
			connparam.setReceive(kcbpNodeProps.get("receive").toString());
			// Boolean from a string is true only for "true", ignoring case; any other text turns
			// pooling off.
			connparam.setUsePool(new Boolean(kcbpNodeProps.get("usepool")
					.toString()));
			connparam.setMaxPoolSize(new Integer(kcbpNodeProps
					.get("maxpoolsize").toString()));
			connparam.setMinPoolSize(new Integer(kcbpNodeProps
					.get("minpoolsize").toString()));
			connparam.setTimeOut(new Integer(kcbpNodeProps.get("timeout")
					.toString()));
			connparam.setReConnect(new Integer(kcbpNodeProps.get("reconnect")
					.toString()));
			connparam.setSleepTime(new Integer(kcbpNodeProps.get("sleeptime")
					.toString()));

			// The pool opens no connections yet; that waits for initFactory.
			ConnectionPool connectionPool = new ConnectionPool(
					strKcbpNode, connparam);
			mapKcbpNodes.put(strKcbpNode, connectionPool);
		}		
	}

	/**
	 * 取KESB的重连次数
	 * @param sKcbpNode，KESB名字
	 * @return 重连次数
	 */
	public int getReConnect(String sKcbpNode) {
		// The same null-or-empty fallback to the default node is used by each per-node getter and
		// by getConnection.
		if( sKcbpNode == null || "".equals(sKcbpNode) ) {
			sKcbpNode = getDefaultNode();
		}
		ConnectionPool connectionPool = mapKcbpNodes.get(sKcbpNode);
		return connectionPool.getConnectionParam().getReConnect();	 
	}
	/**
	 * 取KESB的重连休眠的时间
	 * @param sKcbpNode，KESB名字
	 * @return 重连休眠的时间
	 */
	public int getSleepTime(String sKcbpNode) {
		if( sKcbpNode == null || "".equals(sKcbpNode) ) {
			sKcbpNode = getDefaultNode();
		}
		ConnectionPool connectionPool = mapKcbpNodes.get(sKcbpNode);
		return connectionPool.getConnectionParam().getSleepTime(); 
	}
	
	/**
	 * 取连接池的最大连接数
	 * @param sKcbpNode，KESB名字
	 * @return 最大的连接数量
	 */
	public int getMaxPoolSize(String sKcbpNode) {
		if( sKcbpNode == null || "".equals(sKcbpNode) ) {
			sKcbpNode = getDefaultNode();
		}
		ConnectionPool connectionPool = mapKcbpNodes.get(sKcbpNode);
		return connectionPool.getConnectionParam().getMaxPoolSize(); 
	}
	/**
	 * 取KESB的服务名称
	 * @param sKcbpNode，KESB名字
	 * @return KESB的服务名称
	 */
	public String getServer(String sKcbpNode) {
		if( sKcbpNode == null || "".equals(sKcbpNode) ) {
			sKcbpNode = getDefaultNode();
		}
		ConnectionPool connectionPool = mapKcbpNodes.get(sKcbpNode);
		return connectionPool.getConnectionParam().getServer();		
	}
	
	
	/**
	 * 初始化连接工厂，主要是建立指定数量的KESB连接供系统调用
	 * @throws WsException
	 */
	public void initFactory() throws WsException {
		LogUtil.info("GarbeFen KCBP plugin Build 20121211 未经授权，请勿擅自修改和使用!");

		Iterator itMap = mapKcbpNodes.entrySet().iterator();
		while (itMap.hasNext()) {

			Map.Entry element = (Map.Entry) itMap.next();
			ConnectionPool connectionPool = ((ConnectionPool) element.getValue());
			// A WsException from one pool ends the loop, so pools later in iteration order stay
			// without prefilled connections.
			connectionPool.initPool();
		}		
	}
	/**
	 * 销毁连接工厂
	 */
	public void destroyFactory() {
		Iterator itMap = mapKcbpNodes.entrySet().iterator();
		while (itMap.hasNext()) {
			Map.Entry element = (Map.Entry) itMap.next();
			ConnectionPool connectionPool = ((ConnectionPool) element.getValue());
			// destroyPool closes only the connections idle in that pool's queue at this moment.
			connectionPool.destroyPool();
		}		
	}
	/**
	 * 取kesb的一个连接
	 * @param sKcbpNode kcbp的节点配置数据
	 * @return 连接
	 */
	public Connection getConnection(String sKcbpNode) throws WsException {
		if( sKcbpNode == null || "".equals(sKcbpNode) ) {
			sKcbpNode = getDefaultNode();
		}
		ConnectionPool connectionPool = mapKcbpNodes.get(sKcbpNode);
		// Can block until a connection is free; see ConnectionPool.getConnection.
		return connectionPool.getConnection();		 			
	}

	/**
	 * 释放连接
	 * @param conn 连接
	 */
	
	public void releaseConnection(Connection conn) throws WsException {
		
		// The pool name was stamped on the connection when it was created, so it returns to the
		// pool that made it.
		ConnectionPool connectionPool = mapKcbpNodes.get(conn.getPoolName());

		connectionPool.releaseConnection(conn);
		
	}
	/**
	 * 删除连接
	 * @param conn 连接
	 */
	public void removeConnection(Connection conn) throws WsException {
		
		ConnectionPool connectionPool = mapKcbpNodes.get(conn.getPoolName());

		connectionPool.removeConnection(conn);
		
	}

}
