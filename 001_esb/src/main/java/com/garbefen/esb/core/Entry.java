/*
 * Runs a batch of XMLBex requests and gathers their results into one Results, keyed by each
 * request's real bex name. With a thread count below two, the requests run one after another on
 * the caller's thread and the cost of each is logged. Otherwise they are queued and handed to a
 * fixed pool of Bean workers that share this entry's bexs, cache and dictionary map, and the
 * caller blocks on a latch until all requests are done.
 */
package com.garbefen.esb.core;

import com.garbefen.core.IEntry;
import com.garbefen.core.exception.WsRuntimeException;
import com.garbefen.core.request.WsHttpServletRequest;
import com.garbefen.core.request.XMLBex;
import com.garbefen.core.request.XMLBexs;
import com.garbefen.core.response.IResult;
import com.garbefen.core.response.Results;
import com.garbefen.core.response.WsHttpServletResponse;
import com.garbefen.utils.LogUtil;

import java.util.Iterator;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Entry extends Base implements IEntry {

	public Results doBexs(XMLBexs xmlBexs){
	    // Runs with no servlet request or response, for callers outside an HTTP exchange.
	    return doBexs(null,null,xmlBexs);
	}

	public Results doBexs(WsHttpServletRequest request,WsHttpServletResponse response,XMLBexs xmlBexs){
		Results rss = new Results();
		int nThreadNum = xmlBexs.getThreadNum();
		if(nThreadNum < 2){//单线程处理
			Iterator itBexs = xmlBexs.getBexs();
			while(itBexs.hasNext()){
				long lStart = System.currentTimeMillis();			
				XMLBex xmlBex = (XMLBex)itBexs.next();
				IResult rs = doBex(request,response,xmlBex);
				String sBex = xmlBex.getRealBex();
				rss.putResult(sBex,rs);
				long lEnd = System.currentTimeMillis();
				LogUtil.watch("bex【"+sBex+"】cost:"+(lEnd-lStart));
			}
			return rss;
		}else{
			LogUtil.info("以多线程方式运行");
			int nTaskNum = 0;
			ConcurrentLinkedQueue<XMLBex> quequXMLBex = new ConcurrentLinkedQueue<XMLBex>();
			Iterator itBexs = xmlBexs.getBexs();
			while(itBexs.hasNext()){
				nTaskNum++;
				XMLBex xmlBex = (XMLBex)itBexs.next();
				quequXMLBex.add(xmlBex);
			}

			// The latch counts requests, not threads. With five requests and three workers it
			// starts at five, and each finished request lowers it by one. With no requests it
			// starts at zero, and await returns at once.
			CountDownLatch doneSignal = new CountDownLatch(nTaskNum);
			ExecutorService threadPool = Executors.newFixedThreadPool(nThreadNum);
			for(int i=0;i<nThreadNum;i++){
				Bean bean = new Bean();		
		        bean.setBexs(bexs);
				bean.setCache(cache);					
				bean.setMapDictBex(mapDictBex);
				bean.setResults(rss);
				bean.setRequest(request);
				bean.setResponse(response);
				bean.setXMLBexQueue(quequXMLBex);
				bean.setDoneSignal(doneSignal);
				threadPool.execute(bean);
			}
			threadPool.shutdown();

		  	try {
			 	doneSignal.await();
		  	} catch (InterruptedException e) {
			 	e.printStackTrace();
			 	Thread.currentThread().interrupt();
			 	throw new WsRuntimeException(e.toString());
		   	}
		   return rss;
	    }//多线程处理结束
	}
}
