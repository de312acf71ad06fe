package com.garbefen.esb.plugins.kesb;

/**
 * 建立的KESB的连接结构类，包含如果在这个连接的句柄
 */

public class Connection {

	private long handle;

	/**
	 * ConnectionFactory uses this name to send release and remove back to the pool that created
	 * the connection.
	 */
	private String poolName;
	
	/**
	 * 构造函数，初始化Connection结构对象
	 * @param sPoolName 连接池名字
	 * @param nHandle 句柄
	 */
	public Connection(String sPoolName, long nHandle) {
		this.poolName = sPoolName;
		this.handle = nHandle;
	}
	/**
	 * 获取连接池名字
	 * @return 连接池名字
	 */
	public String getPoolName() {
		return poolName;
	}
	/**
	 * 获取句柄信息 
	 * @return 句 柄
	 */
	public long getHandle() {
		return handle;
	}
	/**
	 * 设置句柄信息 
	 * @param nHandle 句 柄
	 */
	public void setHandle(int nHandle) {
		this.handle = nHandle;
	}
	/**
	 * 克隆Connection对象 
	 * @return 新的Connection对象
	 */
	public Object clone(){
		// The copy has the same pool name and handle value, so both objects refer to the same KESB
		// session.
		return new Connection(poolName,handle);
	}
}
