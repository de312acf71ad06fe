/*
 * Worker task for the multi-threaded path of Entry.doBexs: several Bean instances share one queue
 * of XMLBex requests, one Results collection and one CountDownLatch. Each run drains the queue,
 * runs each request through the inherited doBex and records the outcome under the request's real
 * bex name. It counts the latch down once per request, so the caller waits until every queued
 * request has an answer.
 */
package com.garbefen.esb.core;

import com.garbefen.core.request.WsHttpServletRequest;
import com.garbefen.core.request.XMLBex;
import com.garbefen.core.response.IResult;
import com.garbefen.core.response.Result;
import com.garbefen.core.response.Results;
import com.garbefen.core.response.WsHttpServletResponse;
import com.garbefen.utils.LogUtil;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;

public class Bean extends Base implements Runnable{

	private Results rss = null;
	private WsHttpServletRequest request = null;
	private WsHttpServletResponse response = null;
	private ConcurrentLinkedQueue<XMLBex> quequXMLBex = null;
	private CountDownLatch doneSignal = null;

	public void setResults(Results rss){
		this.rss = rss;
	}

    public void setXMLBexQueue(ConcurrentLinkedQueue<XMLBex> quequXMLBex){
	   this.quequXMLBex = quequXMLBex;
	}
    
	public void setRequest(WsHttpServletRequest request){
	   this.request = request;
	}

    public void setResponse(WsHttpServletResponse response){
	  this.response = response;
    }
	
	public void setDoneSignal(CountDownLatch doneSignal){
	  this.doneSignal = doneSignal;
	}

	public void run(){
		// poll returns null once another worker has taken the last request, and that ends this
		// worker's loop.
		XMLBex xmlBex = quequXMLBex.poll();
		while(xmlBex != null){
			LogUtil.info("开始执行业务");
			String sBex = xmlBex.getRealBex();
			try {
				IResult rs = doBex(this.request,this.response,xmlBex);
				rss.putResult(sBex,rs);
			} catch(RuntimeException e) {
				// A failed task is answered as failed, so the latch still reaches zero.
				IResult rs = new Result();
				rs.failed(e.getMessage());
				rss.putResult(sBex,rs);
			}
			xmlBex = quequXMLBex.poll();
			doneSignal.countDown();
		}
	}
}
