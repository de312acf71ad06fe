/*
 * Holds the endpoint, timeout and retry settings for one server, as filled by
 * ConnectionFactory.setHttpServers and read by HttpBex. The numeric getters return int by
 * auto-unboxing the Integer fields, so calling one before its setter throws NullPointerException.
 */
package com.garbefen.esb.plugins.http;

public class ConnectionParam {

	private String sProtocal;
	private String sServer;
	private Integer iPort;
	private String sUri;
	/**
	 * Passed to HttpURLConnection.setConnectTimeout, so it is in milliseconds, and zero means no
	 * timeout.
	 */
	private Integer iConnectTimeOut; 
	private Integer iReadTimeOut;
	/**
	 * HttpBex makes at most this many attempts; a value of 0 or less means no request is sent at
	 * all.
	 */
	private Integer iReConnect;
	/**
	 * Milliseconds HttpBex sleeps before the next attempt after a retryable failure.
	 */
	private Integer iSleepTime;
	
	public String getProtocal() {
		return sProtocal;
	}

	public void setProtocal(String sProtocal) {
		this.sProtocal = sProtocal;
	}

	public String getServer() {
		return sServer;
	}

	public void setServer(String sServer) {
		this.sServer = sServer;
	}

	public int getPort() {
		return iPort;
	}

	public void setPort(Integer iPort) {
		this.iPort = iPort;
	}

	public String getUri() {
		return sUri;
	}

	public void setUri(String sUri) {
		this.sUri = sUri;
	}

	public int getConnectTimeOut() {
		return iConnectTimeOut;
	}

	public void setConnectTimeOut(Integer iConnectTimeOut) {
		this.iConnectTimeOut = iConnectTimeOut;
	}

	public int getReadTimeOut() {
		return iReadTimeOut;
	}

	public void setReadTimeOut(Integer iReadTimeOut) {
		this.iReadTimeOut = iReadTimeOut;
	}

	public int getReConnect() {
		return iReConnect;
	}

	public void setReConnect(Integer iReConnect) {
		this.iReConnect = iReConnect;
	}

	public int getSleepTime() {
		return iSleepTime;
	}

	public void setSleepTime(Integer iSleepTime) {
		this.iSleepTime = iSleepTime;
	}

}
