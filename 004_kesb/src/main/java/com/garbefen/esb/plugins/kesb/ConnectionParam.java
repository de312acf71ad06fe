package com.garbefen.esb.plugins.kesb;

/**
 * KESB的连接配置数据，主项包括KESB的连接方式、服务名、工具和连接池的大小。
 */

public class ConnectionParam {
	
	private String sServer;

	/**
	 * Numeric fields are boxed; the int getters unbox them, so calling a getter before its setter
	 * throws NullPointerException.
	 */
	private Integer iProtocal;

	private String sAddress;

	private Integer iPort;
	
	private String sSend;

	private String sReceive;
	
	/**
	 * A primitive field, so it is false until set. setUsePool unboxes its argument, and a null
	 * Boolean throws.
	 */
	private boolean bUsePool;

	/**
	 * This is also the capacity of the pool's LinkedBlockingQueue, which must be at least 1.
	 */
	private Integer iMaxPoolSize;

	/**
	 * Number of connections opened by initPool, and only when usepool is true. It must not exceed
	 * maxpoolsize.
	 */
	private Integer iMinPoolSize;
	
	/**
	 * Passed unchanged to KESBCLI_SetCliTimeOut after each successful connect.
	 */
	private Integer iTimeOut;

	/**
	 * Read only through ConnectionFactory.getReConnect and getSleepTime; the pool itself does not
	 * use these two values.
	 */
	private Integer iReConnect;

	private Integer iSleepTime;
	
	/**
	 * 取KESB的链接方式
	 * @return 链接方式的代码
	 */
	public int getProtocal() {
		return iProtocal;
	}
	/**
	 * 设定KESB的链接方式
	 * @param iProtocal 链接方式的代码
	 */
	public void setProtocal(Integer iProtocal) {
		this.iProtocal = iProtocal;
	}
	
	/**
	 * 取KESB的链接地址
	 * @return 链接地址
	 */
	public String getAddress() {
		return sAddress;
	}
	/**
	 * 设定KESB的链接地址
	 * @param sAddress 链接地址
	 */

	public void setAddress(String sAddress) {
		this.sAddress = sAddress;
	}
	/**
	 * 取KESB的链接端口
	 * @return KESB的端口
	 */
	public int getPort() {
		return iPort;
	}

	/**
	 * 设定KESB的链接端口
	 * @param iPort KESB的端口
	 */
	public void setPort(Integer iPort) {
		this.iPort = iPort;
	}
	/**
	 * 取KESB的接收队列
	 * @return KESB的接收队列标识
	 */
	public String getReceive() {
		return sReceive;
	}
	/**
	 * 设定KESB的接收队列
	 * @param sReceive 接收队列
	 */
	public void setReceive(String sReceive) {
		this.sReceive = sReceive;
	}
	/**
	 * 取KESB的发送队列
	 * @return 发送队列
	 */
	public String getSend() {
		return sSend;
	}
	/**
	 * 设定KESB的发送队列
	 * @param sSend 发送队列
	 */
	public void setSend(String sSend) {
		this.sSend = sSend;
	}
	/**
	 * 取KESB的服务名称
	 * @return KESB的服务名
	 */
	public String getServer() {
		return sServer;
	}
	/**
	 * 设定KESB的服务名称
	 * @param sServer 服务名称
	 */
	public void setServer(String sServer) {
		this.sServer = sServer;
	}
	/**
	 * KESB是否采用连接池的机制
	 */
	public boolean getUsePool() {
		return bUsePool;
	}
	/**
	 * 设定KESB是否使用连接机制
	 * @param bUsePool true：采用 false：不采用
	 */
	public void setUsePool(Boolean bUsePool) {
		this.bUsePool = bUsePool;
	}
	/**
	 * 取KESB连接池最大的数量
	 * @return KESB连接池最大的数量
	 */
	public int getMaxPoolSize() {
		return iMaxPoolSize;
	}
	/**
	 * 设定KESB连接池最大的数量
	 */
	public void setMaxPoolSize(Integer iMaxPoolSize) {
		this.iMaxPoolSize = iMaxPoolSize;
	}
	/**
	 * 取KESB连接池最小的数量
	 * @return KESB连接池最小的数量
	 */
	public int getMinPoolSize() {
		return iMinPoolSize;
	}
	/**
	 * 设定KESB连接池最小的数量
	 */
	public void setMinPoolSize(Integer iMinPoolSize) {
		this.iMinPoolSize = iMinPoolSize;
	}
	public int getTimeOut() {
		return iTimeOut;
	}
	public void setTimeOut(Integer iTimeOut) {
		this.iTimeOut = iTimeOut;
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
