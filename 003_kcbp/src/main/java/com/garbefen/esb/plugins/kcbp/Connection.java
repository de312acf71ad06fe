/*
 * Pairs a native client handle with its pool's name, which ConnectionFactory uses to route release
 * and removal back to the owning pool.
 */
package com.garbefen.esb.plugins.kcbp;

public class Connection {
	private  int     handle;       //kcbp通讯句柄
	private  String  poolName;     //连接池名称

	public Connection(String poolName,int handle) {
		this.poolName = poolName;
		this.handle = handle;
	}

	public String getPoolName() {
		return poolName;
	}

	public int getHandle() {
		return handle;
	}

	public void setHandle(int handle) {
		this.handle = handle;
	}

	public Object clone(){
		return new Connection(poolName,handle);
	}
}
