/*
 * Pairs a result code with a follow-up bex that WsJob runs when the job's bex returns exactly that
 * error code.
 */
package com.garbefen.esb.scheduler;

public class Listener {
     private String sCode;
     private String sBex;

	 public void setCode(String sCode){
		this.sCode = sCode;
	 }

	 public String getCode(){
	   return sCode;
	 }

	 public void setBex(String sBex){
		this.sBex = sBex;
	 }
  
	 public String getBex(){
	   return sBex;
	}
}
