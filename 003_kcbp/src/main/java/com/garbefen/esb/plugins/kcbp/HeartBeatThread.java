/*
 * A background thread that, every iSleepTime milliseconds, borrows connections from each node
 * through the factory, writes that node's public parameters and calls the program named by
 * g_funcid. A connection whose call returns a handle error, a broken link or a stopping service is
 * removed; every other connection is released back. setFactory, setPublicParam and setSleepTime
 * must be called before startThread, because run reads all three.
 */
package com.garbefen.esb.plugins.kcbp;

import com.szkingdom.kcbpcli.KCBPClient;
import com.garbefen.core.exception.WsException;
import com.garbefen.utils.LogUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

/**
 * @purpose kcbp连接池心跳检查
 */
public class HeartBeatThread extends Thread {
	private ConnectionFactory factory;                       //连接池工厂
	/**
	 * Keyed by node name; every node in the factory needs an entry here, or reading its keySet
	 * throws NullPointerException.
	 */
	private Map<String,Properties> mapPublicParam=new HashMap<String,Properties>();
	private Integer iSleepTime;                              //休眠时间
	private static final int KCXP_RC_HCONN_ERROR         = 2003; // 服务句柄错误
	private static final int KCXP_RC_CONNECTION_BROKEN   = 2054; // 链路中断
	private static final int KCXP_RC_CONNECTION_STOPPING = 2055; // 正在停机，无法服务
	
	/**
	 * set connection factory
	 * @param factory
	 */
	public void setFactory(ConnectionFactory factory) {
		this.factory = factory;
	}

	/**
	 * set public param
	 * @param publicParam
	 */
	public void setPublicParam(Map publicParam) {
		Iterator itMap=publicParam.entrySet().iterator();
		while(itMap.hasNext()){
			Map.Entry element=(Map.Entry)itMap.next();
			String strKcbpNode=element.getKey().toString();
			Properties publicParamProps=(Properties)element.getValue();
			mapPublicParam.put(strKcbpNode,publicParamProps);
		}
	}

	/**
	 * set sleep time
	 * @param iSleepTime
	 */
	public void setSleepTime(Integer iSleepTime) {
		this.iSleepTime = iSleepTime;
	}

	/**
	 * start start thread
	 */
	public void startThread(){
		this.start();
	}
	
	/**
	 * heart beat check 
	 */
	public void run(){
		while(true){
			try {
				// The sleep comes first, so the first check runs one full interval after start.
				Thread.sleep(iSleepTime);
				//check connection pool
				Map mapKcbpNodes=factory.getKcbpNode();
				Iterator itMap=mapKcbpNodes.entrySet().iterator();
				while(itMap.hasNext()){
					Map.Entry element=(Map.Entry)itMap.next();
					String strKcbpNode=element.getKey().toString();
					Properties publicParamProps=mapPublicParam.get(strKcbpNode);
					int iMaxPoolSize=factory.getMaxPoolSize(strKcbpNode);
					// Borrows maxPoolSize times per node and returns each connection before the
					// next borrow. Because the queue is FIFO, a released connection goes to the
					// tail and idle connections are taken in turn; an empty queue can make
					// getConnection create one.
					while(iMaxPoolSize-->0){
						Connection conn=factory.getConnection(strKcbpNode);
						int handle=conn.getHandle();
						if(handle!=-1){
							KCBPClient pKCBPCli=new KCBPClient();
							//set kcbp param
							pKCBPCli.KCBPCLI_BeginWrite(conn.getHandle());
							for(Object key:publicParamProps.keySet()) {
								String strKey=key.toString();
								String strValue=publicParamProps.get(key).toString();
								pKCBPCli.KCBPCLI_SetValue(conn.getHandle(),strKey,strValue);
							}
							// A missing g_funcid throws NullPointerException. An empty one
							// releases the connection and throws, which ends the round for all
							// remaining nodes.
							String sLbm=publicParamProps.get("g_funcid").toString();
							if(sLbm!=null&&!"".equals(sLbm)){
								//execute heart beat test
								int ret=pKCBPCli.KCBPCLI_CallProgramAndCommit(handle, sLbm);
								// Only these three codes remove the connection; any other non-zero
								// return still counts as a tested connection and it is released.
								if(ret!=0&&(ret==KCXP_RC_CONNECTION_BROKEN||ret==KCXP_RC_CONNECTION_STOPPING||ret==KCXP_RC_HCONN_ERROR)){
									LogUtil.info("心跳检测失败,请检查结点【"+factory.getServer(strKcbpNode)+"】上的KCXP服务是否正常");
									factory.removeConnection(conn);
									// The freed slot lets a later borrow in this loop create a
									// replacement connection.
									continue;
								}
							}else{
								factory.releaseConnection(conn);
								throw new WsException("参数[lbm]不能为空!");
							}
							LogUtil.info("heart beat thread is test connection handle:"+handle);
							factory.releaseConnection(conn);
						}
					}
				}
			} catch (WsException e) {
				// A failed round, such as one that finds a node briefly unreachable, ends here;
				// the next round checks again.
				e.printStackTrace();
			}catch (InterruptedException e) {
				e.printStackTrace();
				// An interrupt, most likely during the sleep, ends the thread; this is the loop's
				// only normal exit.
				return;
			}
		}
	}
}
