/*
 * Result holder filled in by KcbpModule.doKcbpBex, carrying error code and message, return code,
 * payload and a success flag.
 */
package com.garbefen.esb.plugins.kcbp;

public interface IKcbpResult {
	public int getErrorCode();
	public void setErrorCode(int errorcode);
	public String getErrorMessage();
	public void setErrorMessage(String errormsg);
	public void setResult(Object result);
	public Object getResult();
	public boolean isSuccessful();
	public void setReturnCode(String code);
	public String getReturnCode();
	public void failed(String msg);
	public void successful(String msg);
}
