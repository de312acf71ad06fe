/*
 * One scheduled job as configured: the bex to run, its cron expression, an optional pre-bex guard
 * and listeners for follow-up bexes; Scheduler fills it and WsJob reads it.
 */
package com.garbefen.esb.scheduler;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Bex {
	private String sBex;
	private String sExpression;
	/**
	 * Starts empty so getListenerIterator works before setListeners is called; setListeners stores
	 * the caller's list itself.
	 */
	private List listListeners = new ArrayList();
	private String sPreBex;
	
	public Bex(){}

	/**
	 * Null means the job runs without a pre-bex.
	 */
	public String getPreBex(){
	   return sPreBex;
	}	

	public void setPreBex(String preBex){
	   sPreBex = preBex;
	}	
	
	public void setBex(String sBex){
		this.sBex = sBex;
	}

	public String getBex(){
		return this.sBex;
	}

    public void setExpression(String sExpression){
	  this.sExpression = sExpression;
	}

	public String getExpression() {
		return sExpression;
	}

    public Iterator getListenerIterator(){
     	return listListeners.iterator();
	}
 
	public void setListeners(List listListeners){
     	this.listListeners = listListeners;
	}
}
