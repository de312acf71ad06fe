package com.garbefen.esb.plugins.kcbp;

import com.garbefen.core.exception.WsException;
import com.garbefen.utils.LogUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Holds one ConnectionPool per node name. A null or empty node name passed to the lookup methods
 * means the default node.
 */
public class ConnectionFactory {
	/**
	 * Must match a key loaded by setKcbpNode. Otherwise lookups get a null pool and throw
	 * NullPointerException.
	 */
	private  String sDefaultNode="KCBP01";                               //默认kcbp结点名
	private  HashMap<String,ConnectionPool> mapKcbpNodes=new HashMap<String,ConnectionPool>();  //多kcbp结点集合
	private  final Lock lockCount = new ReentrantLock();
	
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
			lockCount.lock();
			return sDefaultNode;
		}finally{
			lockCount.unlock();
		}
	}
	
	/**
	 * transfer default node
	 * @param sDefaultNode
	 * @return
	 */
	public String changeDefaultNode(String sDefaultNode){
		// Takes the first key, in HashMap order, that differs from the given name. The comparison
		// is with the parameter, not the current default. If the map is empty or its only key
		// equals the name, the default stays unchanged.
		Iterator itMap=mapKcbpNodes.entrySet().iterator();
		while(itMap.hasNext()){
			Map.Entry element=(Map.Entry)itMap.next();
			String sKey=element.getKey().toString();
			if(!sKey.equals(sDefaultNode)){
				lockCount.lock();
				this.sDefaultNode=sKey;
				lockCount.unlock();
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
	 * @param kcbpNode
	 */
	public void setKcbpNode(Map kcbpNode) {
		Iterator itMap=kcbpNode.entrySet().iterator();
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
			connparam.setUsePool(new Boolean(kcbpNodeProps.get("usepool").toString()));
			connparam.setMaxPoolSize(new Integer(kcbpNodeProps.get("maxpoolsize").toString()));
			connparam.setMinPoolSize(new Integer(kcbpNodeProps.get("minpoolsize").toString()));
			connparam.setTimeOut(new Integer(kcbpNodeProps.get("timeout").toString()));
			connparam.setReConnect(new Integer(kcbpNodeProps.get("reconnect").toString()));
			connparam.setSleepTime(new Integer(kcbpNodeProps.get("sleeptime").toString()));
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
		// Pools already exist from setKcbpNode; this only opens their minimum connections. An
		// exception from one node stops the loop, leaving later nodes unopened.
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
		// An unknown node name yields a null pool and a NullPointerException. The per-node getters
		// above behave the same way.
		if(sKcbpNode==null||"".equals(sKcbpNode)){
			sKcbpNode=getDefaultNode();
		}
		ConnectionPool connectionPool=mapKcbpNodes.get(sKcbpNode);
		return connectionPool.getConnection();
	}
	
	/**
	 * release connection
	 * @param handle
	 * @throws WsException
	 */
	public void releaseConnection(Connection handle) throws WsException{
		// Routed by the pool name stored in the connection, not the current default, so changing
		// the default does not misroute returns.
		ConnectionPool connectionPool=mapKcbpNodes.get(handle.getPoolName());
		connectionPool.releaseConnection(handle);
	}
	
	/**
	 * remove connection
	 * @param handle
	 * @throws WsException
	 */
	public void removeConnection(Connection handle) throws WsException{
		ConnectionPool connectionPool=mapKcbpNodes.get(handle.getPoolName());
		connectionPool.removeConnection(handle);
	}
}
