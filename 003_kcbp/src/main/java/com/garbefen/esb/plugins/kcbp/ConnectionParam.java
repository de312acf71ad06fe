package com.garbefen.esb.plugins.kcbp;

/**
 * Settings for one node, filled from Properties in ConnectionFactory.setKcbpNode.
 */
public class ConnectionParam {
	private  String   sServer;             //server
	private  Integer   iProtocal;          //protocal
	private  String   sAddress;            //address
	private  Integer   iPort;              //port
	private  String   sSend;               //send
	private  String   sReceive;            //receive
	private  boolean  bUsePool;            //usepool
	/**
	 * Also the capacity of the pool queue and the cap on connections a pool creates. It must be at
	 * least 1, since LinkedBlockingQueue rejects smaller capacities.
	 */
	private  Integer   iMaxPoolSize;       //max connect pool size
	/**
	 * Connections opened up front by initPool when pooling is on. A value above the maximum leaves
	 * initPool waiting on a full queue.
	 */
	private  Integer   iMinPoolSize;       //min connect pool size
	/**
	 * Passed unchanged to KCBPCLI_SetCliTimeOut after a successful connect.
	 */
	private  Integer   iTimeOut;           //time out
	private  Integer   iReConnect;         //try connect time
	private  Integer   iSleepTime;         //sleep time while connect 
	
	/**
	 * get protocal
	 * @return
	 */
	public int getProtocal() {
		return iProtocal;
	}

	/**
	 * set protocal
	 * @param iProtocal
	 */
	public void setProtocal(Integer iProtocal) {
		this.iProtocal = iProtocal;
	}
	
	/**
	 * get kcbp address
	 * @return
	 */
	public String getAddress() {
		return sAddress;
	}
	
	/**
	 * set kcbp address
	 * @param sAddress
	 */
	public void setAddress(String sAddress) {
		this.sAddress = sAddress;
	}
	
	/**
	 * get kcbp port
	 * @return
	 */
	public int getPort() {
		return iPort;
	}

	/**
	 * set kcbp port
	 * @param iPort
	 */
	public void setPort(Integer iPort) {
		this.iPort = iPort;
	}
	
	/**get receive queue
	 * @return
	 */
	public String getReceive() {
		return sReceive;
	}

	/**
	 * set receive queue
	 * @param sReceive
	 */
	public void setReceive(String sReceive) {
		this.sReceive = sReceive;
	}
	
	/**
	 * get send queue
	 * @return
	 */
	public String getSend() {
		return sSend;
	}

	/**
	 * set send queue
	 * @param sSend
	 */
	public void setSend(String sSend) {
		this.sSend = sSend;
	}

	/**
	 * get kcbp server
	 * @return
	 */
	public String getServer() {
		return sServer;
	}

	/**
	 * set kcbp server
	 * @param sServer
	 */
	public void setServer(String sServer) {
		this.sServer = sServer;
	}

	/**
	 * get connection pool status
	 * @return
	 */
	public boolean getUsePool() {
		return bUsePool;
	}

	/**
	 * set connection pool status
	 * @param bUsePool
	 */
	public void setUsePool(Boolean bUsePool) {
		this.bUsePool = bUsePool;
	}

	/**
	 * get maxPoolSize
	 * @return
	 */
	public int  getMaxPoolSize() {
		return iMaxPoolSize;
	}

	/**
	 * set maxPoolSize
	 * @param iMaxPoolSize
	 */
	public void setMaxPoolSize(Integer iMaxPoolSize) {
		this.iMaxPoolSize = iMaxPoolSize;
	}

	/**
	 * get minPoolSize
	 * @return
	 */
	public int getMinPoolSize() {
		return iMinPoolSize;
	}
	
	/**
	 * set minPoolSize
	 * @param iMinPoolSize
	 */
	public void setMinPoolSize(Integer iMinPoolSize) {
		this.iMinPoolSize = iMinPoolSize;
	}

	/**
	 * get time out
	 * @return
	 */
	public int getTimeOut() {
		return iTimeOut;
	}
	
	/**
	 * set time out
	 * @param iTimeOut
	 */
	public void setTimeOut(Integer iTimeOut) {
		this.iTimeOut = iTimeOut;
	}
	
	/**
	 * get reconnect time
	 * @return
	 */
	public int getReConnect() {
		return iReConnect;
	}

	/**
	 * set reconnect time
	 * @param iReConnect
	 */
	public void setReConnect(Integer iReConnect) {
		this.iReConnect = iReConnect;
	}
	
	/**
	 * get sleep time
	 * @return
	 */
	public int getSleepTime() {
		return iSleepTime;
	}

	/**
	 * set sleep time
	 * @param iSleepTime
	 */
	public void setSleepTime(Integer iSleepTime) {
		this.iSleepTime = iSleepTime;
	}
}
