/*
 * Pairs a server name with its ConnectionParam; ConnectionFactory stores one per name, and this
 * class opens or holds no connections.
 */
package com.garbefen.esb.plugins.http;

public class ConnectionPool {

	private ConnectionParam connectionParam = null;
	private String poolName = "";
	
	public ConnectionPool(String poolName, ConnectionParam connectionParam) {
		this.poolName = poolName;
		this.connectionParam = connectionParam;
	}

	public String getPoolName() {
		return poolName;
	}
	
	public ConnectionParam getConnectionParam() {
		return this.connectionParam;
	}
	
}
