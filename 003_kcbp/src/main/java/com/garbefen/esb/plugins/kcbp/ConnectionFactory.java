/*
 * Keeps one ConnectionPool per node name, built from Properties by setKcbpNode, opened by
 * initFactory and closed by destroyFactory. Callers borrow connections by node name, with a null
 * or empty name falling back to the default node. They hand connections back through
 * releaseConnection or removeConnection, which find the pool by the name stored on the connection.
 * setKcbpNode has to run before initFactory, because initFactory only walks pools already in the
 * map.
 */
package com.garbefen.esb.plugins.kcbp;

import com.garbefen.core.exception.WsException;
import com.garbefen.utils.LogUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class ConnectionFactory {
	/**
	 * Used whenever a caller passes no node name; if it matches no key added by setKcbpNode, the
	 * per-node lookups find no pool and throw NullPointerException.
	 */
	private  String sDefaultNode="KCBP01";                               //默认kcbp结点名
	private  HashMap<String,ConnectionPool> mapKcbpNodes=new HashMap<String,ConnectionPool>();  //多kcbp结点集合
	/**
	 * Guards the default node name in getDefaultNode and changeDefaultNode.
	 */
	private  final Lock lockDefaultNode = new ReentrantLock();
	
	/**
	 * set default node
	 * @param sDefaultNode
	 */
	public void setDefaultNode(String sDefaultNode){
		this.sDefaultNode=sDefaultNode;
	}
	
	/**
	 * get default node
	 * @return
	 */
	public String getDefaultNode(){
		try{
			lockDefaultNode.lock();
			return sDefaultNode;
		}finally{
			lockDefaultNode.unlock();
		}
	}
	
	/**
	 * transfer default node
	 * @param sCurrentNode
	 * @return
	 */
	public String changeDefaultNode(String sCurrentNode){
		// Switches the default to the first key, in HashMap iteration order, that differs from
		// sCurrentNode. For example, with nodes A and B and current A, the default becomes B. With
		// only one node, or none, the default is left as it was.
		Iterator itMap=mapKcbpNodes.entrySet().iterator();
		while(itMap.hasNext()){
			Map.Entry element=(Map.Entry)itMap.next();
			String sKey=element.getKey().toString();
			if(!sKey.equals(sCurrentNode)){
				lockDefaultNode.lock();
				this.sDefaultNode=sKey;
				lockDefaultNode.unlock();
				break;
			}
		}
		return this.sDefaultNode;
	}
	
	/**
	 * get kcbp node
	 * @return
	 */
	public Map getKcbpNode() {
		return mapKcbpNodes;
	}
	
	/**
	 * set kcbp node
	 * @param mapNodes
	 */
	public void setKcbpNode(Map mapNodes) {
		// Each value must be a Properties holding all twelve lower-case keys read below. A missing
		// key throws NullPointerException on toString, and a non-numeric number throws
		// NumberFormatException. A repeated node name replaces the earlier pool in the map.
		Iterator itMap=mapNodes.entrySet().iterator();
		while(itMap.hasNext()){
			Map.Entry element=(Map.Entry)itMap.next();
			String strKcbpNode=element.getKey().toString();
			Properties kcbpNodeProps=(Properties)element.getValue();
			ConnectionParam connparam = new ConnectionParam();
			connparam.setServer(kcbpNodeProps.get("server").toString());
			connparam.setProtocal(new Integer(kcbpNodeProps.get("protocal").toString()));
			connparam.setAddress(kcbpNodeProps.get("address").toString());
			connparam.setPort(new Integer(kcbpNodeProps.get("port").toString()));
			connparam.setSend(kcbpNodeProps.get("send").toString());
			connparam.setReceive(kcbpNodeProps.get("receive").toString());
			// Boolean parsing turns any text other than "true" (ignoring case) into false, which
			// switches that node to unpooled connections.
			connparam.setUsePool(new Boolean(kcbpNodeProps.get("usepool").toString()));
			connparam.setMaxPoolSize(new Integer(kcbpNodeProps.get("maxpoolsize").toString()));
			connparam.setMinPoolSize(new Integer(kcbpNodeProps.get("minpoolsize").toString()));
			connparam.setTimeOut(new Integer(kcbpNodeProps.get("timeout").toString()));
			connparam.setReConnect(new Integer(kcbpNodeProps.get("reconnect").toString()));
			connparam.setSleepTime(new Integer(kcbpNodeProps.get("sleeptime").toString()));
			// The pool's idle queue is sized from maxpoolsize here, so that value is fixed once
			// the node is added.
			ConnectionPool connectionPool=new ConnectionPool(strKcbpNode,connparam);
			mapKcbpNodes.put(strKcbpNode,connectionPool);
		}
		
	}
	
	/**
	 * get connection reconnect
	 * @param sKcbpNode
	 * @return
	 */
	public int getReConnect(String sKcbpNode){
		// The same null-or-empty fallback to the default node is used by getSleepTime,
		// getMaxPoolSize, getServer and getConnection. An unknown node name gives a null pool and
		// a NullPointerException.
		if(sKcbpNode==null||"".equals(sKcbpNode)){
			sKcbpNode=getDefaultNode();
		}
		ConnectionPool connectionPool=mapKcbpNodes.get(sKcbpNode);
		return connectionPool.getConnectionParam().getReConnect();
	}
	
	/**
	 * get connection sleeptime
	 * @param sKcbpNode
	 * @return
	 */
	public int getSleepTime(String sKcbpNode){
		if(sKcbpNode==null||"".equals(sKcbpNode)){
			sKcbpNode=getDefaultNode();
		}
		ConnectionPool connectionPool=mapKcbpNodes.get(sKcbpNode);
		return connectionPool.getConnectionParam().getSleepTime();
	}
	
	/**
	 * get connection maxpoolsize
	 * @param sKcbpNode
	 * @return
	 */
	public int getMaxPoolSize(String sKcbpNode){
		if(sKcbpNode==null||"".equals(sKcbpNode)){
			sKcbpNode=getDefaultNode();
		}
		ConnectionPool connectionPool=mapKcbpNodes.get(sKcbpNode);
		return connectionPool.getConnectionParam().getMaxPoolSize();
	}
	
	/**
	 * get connection server
	 * @param sKcbpNode
	 * @return
	 */
	public String getServer(String sKcbpNode){
		if(sKcbpNode==null||"".equals(sKcbpNode)){
			sKcbpNode=getDefaultNode();
		}
		ConnectionPool connectionPool=mapKcbpNodes.get(sKcbpNode);
		return connectionPool.getConnectionParam().getServer();
	}
	
	/**
	 * init connection factory
	 * @throws WsException 
	 */
	public void initFactory() throws WsException{
		LogUtil.info("GarbeFen KCBP plugin Build 20121211 未经授权，请勿擅自修改和使用!");
		// Prefills every pool; a WsException from one pool's initPool stops the loop, leaving
		// pools later in iteration order unopened.
		Iterator itMap=mapKcbpNodes.entrySet().iterator();
		while(itMap.hasNext()){
			Map.Entry element=(Map.Entry)itMap.next();
			ConnectionPool connectionPool=(ConnectionPool)element.getValue();
			connectionPool.initPool();
		}
	}
	
	/**
	 * destroy connection factory
	 */
	public void destroyFactory() {
		// Each pool closes only the connections idle in its queue at this moment.
		Iterator itMap=mapKcbpNodes.entrySet().iterator();
		while(itMap.hasNext()){
			Map.Entry element=(Map.Entry)itMap.next();
			ConnectionPool connectionPool=(ConnectionPool)element.getValue();
			connectionPool.destroyPool();
		}
	}
	
	/**
	 * get connection
	 * @param sKcbpNode
	 * @return
	 * @throws WsException
	 */
	public Connection getConnection(String sKcbpNode) throws WsException{
		if(sKcbpNode==null||"".equals(sKcbpNode)){
			sKcbpNode=getDefaultNode();
		}
		ConnectionPool connectionPool=mapKcbpNodes.get(sKcbpNode);
		return connectionPool.getConnection();
	}
	
	/**
	 * release connection
	 * @param conn
	 * @throws WsException
	 */
	public void releaseConnection(Connection conn) throws WsException{
		// The pool is chosen by the name the connection carries, so a connection goes back to the
		// pool that created it whatever node the caller asked for.
		ConnectionPool connectionPool=mapKcbpNodes.get(conn.getPoolName());
		connectionPool.releaseConnection(conn);
	}
	
	/**
	 * remove connection
	 * @param conn
	 * @throws WsException
	 */
	public void removeConnection(Connection conn) throws WsException{
		ConnectionPool connectionPool=mapKcbpNodes.get(conn.getPoolName());
		connectionPool.removeConnection(conn);
	}
}
