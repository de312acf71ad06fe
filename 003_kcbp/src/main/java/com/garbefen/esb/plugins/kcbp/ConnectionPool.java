/*
 * Pools native client connections for one node: a bounded blocking queue holds idle connections,
 * and curConnectionCount counts every connection created and not yet removed, idle or lent out.
 * getConnection takes an idle connection, or else creates one while the count is under
 * maxPoolSize, or else waits. releaseConnection puts a connection back, and removeConnection
 * closes it and frees its slot. When usepool is false nothing is pooled: each getConnection opens
 * a fresh connection and releaseConnection closes it. initPool prefills minPoolSize connections.
 */
package com.garbefen.esb.plugins.kcbp;

import com.szkingdom.kcbpcli.KCBPClient;
import com.szkingdom.kcbpcli.KCBPInt;
import com.szkingdom.kcbpcli.tagKCBPConnectOption;
import com.garbefen.core.exception.WsException;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * @purpose kcbp连接池
 */
public class ConnectionPool {
	/**
	 * Compared against maxPoolSize to decide whether getConnection may open another connection.
	 */
	private int curConnectionCount=0;                                    //当前连接池连接数
	private ConnectionParam connectionParam=null;                        //连接参数
	private String poolName="";                                          //连接池名
	private BlockingQueue<Connection> queueConnection = null;            //阻塞连接队列
	private final Lock lockCount = new ReentrantLock();
	
	/**
	 * 构造函数
	 * @param poolName
	 * @param connectionParam
	 */
	public ConnectionPool(String poolName,ConnectionParam connectionParam) {
		this.poolName=poolName;
		this.connectionParam = connectionParam;
		// The capacity equals maxPoolSize, so the queue can hold every live connection. A
		// maxpoolsize of zero or less makes LinkedBlockingQueue throw IllegalArgumentException.
		this.queueConnection = new LinkedBlockingQueue<Connection>(connectionParam.getMaxPoolSize());
	}
	
	/**
	 * 获取连接池参数
	 * @return
	 */
	public ConnectionParam getConnectionParam() {
		return connectionParam;
	}
	
	/**
	 * 创建新连接
	 */
	private Connection createConnection() throws WsException{
		// Initializes a handle, sets its options, connects with the configured server and applies
		// the client timeout. The method either returns a connected Connection or throws
		// WsException.
		int ret=-1;
		int handle=-1;
		KCBPClient pKCBPCli=new KCBPClient();
		KCBPInt pHandle=new KCBPInt();
		if((ret=pKCBPCli.KCBPCLI_Init(pHandle))==1){
			throw new WsException("Init kcbp failed.");
		}
		
		// The handle number comes back through the out-parameter filled in by KCBPCLI_Init.
		handle=pHandle.x;
		pKCBPCli.KCBPCLI_SetOption(handle, 3, new Integer(0));
		pKCBPCli.KCBPCLI_SetOption(handle, 4, new Integer(0));
		//set server info
		tagKCBPConnectOption stKCBPConnection=new tagKCBPConnectOption();
		stKCBPConnection.szServerName=connectionParam.getServer();
		stKCBPConnection.nProtocal=connectionParam.getProtocal();
		stKCBPConnection.szAddress=connectionParam.getAddress();
		stKCBPConnection.nPort=connectionParam.getPort();
		stKCBPConnection.szSendQName=connectionParam.getSend();
		stKCBPConnection.szReceiveQName=connectionParam.getReceive();
		int nTimeOut=connectionParam.getTimeOut();
		// Each failing step after init calls KCBPCLI_Exit before throwing, so the handle is
		// released rather than left open.
		if(pKCBPCli.KCBPCLI_SetOption(handle, 7, stKCBPConnection)!=0){
			pKCBPCli.KCBPCLI_Exit(handle);
			throw new WsException("set connect option error!");
		}
		if(pKCBPCli.KCBPCLI_SetOption(handle, 14, new Integer(0))!=0){
			pKCBPCli.KCBPCLI_Exit(handle);
			throw new WsException("set connect option error!");
		}
		if(pKCBPCli.KCBPCLI_SetIntOption(handle, 2, 1)!=0){
			pKCBPCli.KCBPCLI_Exit(handle);
			throw new WsException("set connect option error!");
		}
		
		//connect to kcbp server
		ret=pKCBPCli.KCBPCLI_SQLConnect(handle, connectionParam.getServer(), "KCXP00", "PASSWORD_PLACEHOLDER");
		if(ret!=0){
			pKCBPCli.KCBPCLI_Exit(handle);
			throw new WsException("KCBPCLI_SQLConnect failed, ret = " + ret);
		}
		// The timeout is applied only after a successful connect.
		pKCBPCli.KCBPCLI_SetCliTimeOut(handle, nTimeOut);
		return new Connection(poolName,handle);
	}
	
	/**
	 * 连接池初始化
	 * @throws WsException
	 */
	public void initPool() throws WsException{
		// Does nothing when usepool is false. If a creation fails, the exception ends the loop,
		// and connections made before it stay queued and counted.
		if(connectionParam.getUsePool()){
			Connection conn=null;
			for (int i = 0; i < connectionParam.getMinPoolSize(); i++) {
				conn=createConnection();
				if(conn.getHandle()!=-1){
					curConnectionCount++;
					boolean interrupted = false;
					try {
						// put is retried after an interrupt, and the interrupt flag is set again
						// afterwards so the caller still sees it.
						while (true) {
							try {
								queueConnection.put(conn);
								break;
							} catch (InterruptedException ie) {
								interrupted = true;
							}
						}
					} finally {
						if (interrupted) {
							Thread.currentThread().interrupt();
						}
					}
				}
			}
		}
	}
	
	/**
	 * 连接池释放
	 */
	public void destroyPool() {
		// Iterates the queue without taking from it, so only idle connections are closed, and lent
		// connections are not touched.
		KCBPClient pKCBPCli=new KCBPClient();
		for(Connection connection:queueConnection){
			int handle=connection.getHandle();
			if(handle!=-1){
				pKCBPCli.KCBPCLI_DisConnectForce(handle);
				pKCBPCli.KCBPCLI_Exit(handle);
			}
		}
	}
	
	/**
	 * 获取连接
	 * @return
	 * @throws WsException
	 */
	public Connection getConnection() throws WsException{
		// For example, with maxPoolSize 2 and both connections lent out, poll returns null and the
		// count 2 is not below 2, so the call waits. When another thread removes a connection the
		// count drops to 1, and the next check recurses and creates a replacement.
		if(connectionParam.getUsePool()){
			Connection conn=queueConnection.poll();
			if(conn!=null){
				return conn;
			}
			try{
				// Holding the lock makes the check and the creation one step. With max 2, count 1
				// and two threads arriving together, only one creates a connection and the other
				// goes on to wait.
				lockCount.lock();
				if(curConnectionCount<connectionParam.getMaxPoolSize()){
					conn=createConnection();
					if(conn.getHandle()!=-1){
						curConnectionCount++;
						return conn;
					}
				}
			}finally{
				lockCount.unlock();
			}
			boolean interrupted = false;
			try {
				while (true) {
					try {
						// Waits for a release, and each second looks again for a slot that
						// removeConnection freed. Interrupts are held back until a connection
						// arrives, then set again on the thread.
						conn=queueConnection.poll(1, TimeUnit.SECONDS);
						if(conn!=null){
							return conn;
						}
						if(curConnectionCount<connectionParam.getMaxPoolSize()){
							// The recursive call repeats the whole path, starting with poll, so a
							// connection released meanwhile is taken before a new one is created.
							return getConnection();
						}
					} catch (InterruptedException ie) {
						interrupted = true;
					}
				}
			} finally {
				if (interrupted) {
					Thread.currentThread().interrupt();
				}
			}
		}else{
			// Unpooled connections are never counted.
			return createConnection();
		}
	}
	
	/**
	 * 释放连接
	 * @param conn
	 * @throws WsException
	 */
	public void releaseConnection(Connection conn) throws WsException{
		// In pooled mode put blocks only if the queue is full, which takes more releases than
		// there are live connections.
		if(connectionParam.getUsePool()){
			boolean interrupted = false;
			try {
				while (true) {
					try {
						queueConnection.put(conn);
						break;
					} catch (InterruptedException ie) {
						interrupted = true;
					}
				}
			} finally {
				if (interrupted) {
					Thread.currentThread().interrupt();
				}
			}
		}else{
			KCBPClient pKCBPCli=new KCBPClient();
			int handle=conn.getHandle();
			if(handle!=-1){
				pKCBPCli.KCBPCLI_DisConnectForce(handle);
				pKCBPCli.KCBPCLI_Exit(handle);
			}
		}
	}
	
	/**
	 * 移除连接
	 * @param conn
	 * @throws WsException
	 */
	public void removeConnection(Connection conn) throws WsException{
		// Closes the handle in either mode, then lowers the count so that getConnection, including
		// one already waiting, can create a replacement.
		KCBPClient pKCBPCli=new KCBPClient();
		int handle=conn.getHandle();
		if(handle!=-1){
			pKCBPCli.KCBPCLI_DisConnectForce(handle);
			pKCBPCli.KCBPCLI_Exit(handle);
		}
		lockCount.lock();
		curConnectionCount--;
		lockCount.unlock();
	}
}
