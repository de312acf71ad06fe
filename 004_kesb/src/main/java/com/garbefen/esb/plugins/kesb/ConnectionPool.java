/*
 * Hands out native KESB handles for one node, keeping idle ones in a queue bounded at maxPoolSize
 * and counting all it has created in curConnectionCount. createConnection sets options and
 * connects a fresh handle; initPool prefills minPoolSize of them. getConnection takes an idle one,
 * else creates one while the count is under the maximum, else waits. releaseConnection puts it
 * back for reuse, and removeConnection closes it and lowers the count so a waiter may create a
 * replacement. With pooling off, each get opens a new handle and each release closes it.
 */
package com.garbefen.esb.plugins.kesb;

import com.szkingdom.kesbcli.KESBClient;
import com.szkingdom.kesbcli.KESBInt;
import com.szkingdom.kesbcli.tagKESBConnectOption;
import com.garbefen.core.exception.WsException;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 维护KESB连接的类，KESB连接的连接池，线程安全
 */

public class ConnectionPool {
	
	/**
	 * Connections created by this pool, idle or lent out; getConnection raises it and
	 * removeConnection lowers it, both under lockCount.
	 */
	private int curConnectionCount = 0;

	private ConnectionParam connectionParam = null;

	private String poolName = "";

	private BlockingQueue<Connection> queueConnection = null;

	private final Lock lockCount = new ReentrantLock();

	/**
	 * 构造函数。初始化生成KESB的连接池
	 * @param sPoolName 连接池名称 
	 * @param connectionParam 连接池配置属性
	 */
	public ConnectionPool(String sPoolName,
			ConnectionParam connectionParam) {
		this.poolName = sPoolName;
		this.connectionParam = connectionParam;

		// The queue capacity equals maxPoolSize, so put waits when it is full; a maximum of zero
		// or less makes the LinkedBlockingQueue constructor throw IllegalArgumentException.
		queueConnection = new LinkedBlockingQueue<Connection>(
				connectionParam.getMaxPoolSize());
	}

	/**
	 *取得连接池的配置数据
	 * @return ConnectionParam 连接池的配置数据
	 */
	public ConnectionParam getConnectionParam() {
		return connectionParam;
	}

	/**
	 *创建一个的Connection
	 * @return Connection 连接
	 * @throws WsException
	 */
	private Connection createConnection() throws WsException {

		int ret = -1;
		long handle = -1;

		KESBClient pKESBCli = new KESBClient();
		KESBInt pHandle = new KESBInt();

		// A return of 1 counts as failure; otherwise the new handle is read from pHandle.x.
		ret = pKESBCli.KESBCLI_Init(pHandle);
		if (ret == 1) {
			throw new WsException("Init kcbp failed.");
		}
		handle = pHandle.x;

		pKESBCli.KESBCLI_SetOption(handle,
				3L,
				new Integer(0));

		pKESBCli.KESBCLI_SetOption(handle,
				4L,
				new Integer(0));

		tagKESBConnectOption stKESBConnection = new tagKESBConnectOption();
		stKESBConnection.szServerName = connectionParam.getServer();
		stKESBConnection.nProtocal = connectionParam.getProtocal();
		stKESBConnection.szAddress = connectionParam.getAddress();
		stKESBConnection.nPort = connectionParam.getPort();
		stKESBConnection.szSendQName = connectionParam.getSend();
		stKESBConnection.szReceiveQName = connectionParam.getReceive();
		// Read now but applied only after the connect succeeds.
		int nTimeOut = connectionParam.getTimeOut();

		// 设置连接参数
		if (0 != pKESBCli.KESBCLI_SetOption(handle,
				7L,
				stKESBConnection)) {
			// Each failure after the handle exists calls KESBCLI_Exit before throwing, so a failed
			// attempt does not leave the handle open; the same pattern follows the connect call.
			pKESBCli.KESBCLI_Exit(handle);
			throw new WsException("set connect option error!");
		}

		if (0 != pKESBCli.KESBCLI_SetOption(handle,
				14L,
				new Integer(0))) {
			pKESBCli.KESBCLI_Exit(handle);
			throw new WsException("set connect option error!");
		}

		if (0 != pKESBCli.KESBCLI_SetOption(handle,
				2L,
				Integer.valueOf(1))) {
			pKESBCli.KESBCLI_Exit(handle);
			throw new WsException("set connect option error!");
		}

		// 连接KESB
		ret = pKESBCli.KESBCLI_SQLConnect(handle,
				connectionParam.getServer(), "KCXP00", "PASSWORD_PLACEHOLDER");
		if (ret != 0) {
			pKESBCli.KESBCLI_Exit(handle);
			throw new WsException("KESBCLI_SQLConnect failed, ret = "
					+ ret);
		}

		// The timeout return value is not checked; the connection is returned either way.
		pKESBCli.KESBCLI_SetCliTimeOut(handle, nTimeOut);

		return new Connection(poolName, handle);

	}

	/**
	 * KESB连接池初始化，主要是根据配置的参数，建立MinPoolSize个连接，以供运行的效率。
	 * @throws WsException 
	 */
	public void initPool() throws WsException {
		 
		// With pooling off nothing is prefilled and the count stays zero.
		if (connectionParam.getUsePool()) {
			// Connections open one at a time; a WsException part way leaves the earlier ones
			// queued and counted.
			for (int i = 0; i < connectionParam.getMinPoolSize(); i++) {
				Connection conn = createConnection();
				if (conn.getHandle() != -1) {
					boolean interrupted = false;
					curConnectionCount++;
					try {
						while ( true ) {
							try {
								// minPoolSize must not exceed maxPoolSize, or put waits here for
								// queue space that nothing frees.
								queueConnection.put(conn);
								
								break;
							}
							catch (InterruptedException e) {
								// The interrupt is absorbed so the connection still gets queued,
								// and the flag is set again in finally.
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
	 * KESB连接池销毁，将池的所有连接关闭
	 */	
	public void destroyPool() {

		KESBClient pKESBCli = new KESBClient();		
		
		for (Connection connection : queueConnection) {
			long handle = connection.getHandle();
			if (handle != -1) {
				pKESBCli.KESBCLI_DisConnectForce(handle);
				pKESBCli.KESBCLI_Exit(handle);
			}
		}
	}

	/**
	 * 取连接池的连接，如果连接池没有可用的连接，先从重新建立连接，如果达到连接池的最大数量，根据队列的规则将数量取走
	 * @return 连接
	 * @throws WsException
	 */
	public Connection getConnection() throws WsException {

		if (connectionParam.getUsePool()) {
			// A non-blocking poll, so idle connections are reused before any new one is made.
			Connection conn = queueConnection.poll();
			if (conn != null) {
				return conn;
			}

			lockCount.lock();
			try {
				// Check and increment happen under one lock so two threads cannot both pass the
				// limit. With max 2 and count 2, neither is created and the caller waits below.
				if (curConnectionCount < connectionParam.getMaxPoolSize()) {
					conn = createConnection();
					// A handle of -1 is not counted and the caller falls through to waiting.
					if (conn.getHandle() != -1) {
						curConnectionCount++;
						return conn;
					}
				}
			} finally {
				lockCount.unlock();
			}

			// At capacity, waits for a released connection, and each second looks again for a
			// slot that removeConnection freed. Interrupts are absorbed until one arrives, and
			// then the flag is restored.
			boolean interrupted = false;

			try {
				while (true)
					try {
						conn = queueConnection.poll(1, TimeUnit.SECONDS);
						if (conn != null) {
							return conn;
						}
						if (curConnectionCount < connectionParam.getMaxPoolSize()) {
							// Starting over from the top means an idle connection that arrived
							// meanwhile is taken before a new one is created.
							return getConnection();
						}
					} catch (InterruptedException e) {
						interrupted = true;
					}
			} finally {
				if (interrupted) {
					Thread.currentThread().interrupt();
				}
			}
		} else {
			return createConnection();
		}
	}

	/**
	 * 释放连接
	 * @param conn 连接
	 * @throws WsException
	 */
	public void releaseConnection(Connection conn) throws WsException {
		// Pooled connections go back to the queue and the count is unchanged.
		if (connectionParam.getUsePool()) {
			boolean interrupted = false;
			try {
				while (true)
					try {
						queueConnection.put(conn);
						break;
					} catch (InterruptedException e) {
						interrupted = true;
					}
			} finally {
				if (interrupted) {
					Thread.currentThread().interrupt();
				}
			}
		} else {
			// Without pooling the handle is disconnected and released at once.
			KESBClient pKESBCli = new KESBClient();
			long handle = conn.getHandle();
			if (handle != -1) {
				pKESBCli.KESBCLI_DisConnectForce(handle);
				pKESBCli.KESBCLI_Exit(handle);
			}
		}
	}
	
	
	/**
	 * 删除连接，关闭后从连接计数中减去
	 * @param conn 连接
	 * @throws WsException
	 */
	public void removeConnection(Connection conn) throws WsException {
		// Closes the handle whether or not pooling is on, for a connection that should not be
		// reused.
		KESBClient pKESBCli = new KESBClient();
		long handle = conn.getHandle();
		if (handle != -1) {
			pKESBCli.KESBCLI_DisConnectForce(handle);
			pKESBCli.KESBCLI_Exit(handle);
		}

		lockCount.lock();

		// Dropping the count lets a caller waiting in getConnection create a replacement at its
		// next one-second check.
		curConnectionCount--;

		lockCount.unlock();
	}
}
