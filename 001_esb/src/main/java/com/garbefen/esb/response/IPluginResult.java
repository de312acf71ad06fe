/*
 * Contract for a plugin's outcome: an error code and message, a return code, a result object with
 * its length, and a result type; failed and successful set the code and the message together.
 */
package com.garbefen.esb.response;

public interface IPluginResult {
	
	public String getErrorCode();

	public void setErrorCode(String sErrorCode);

	public String getErrorMessage();

	public void setErrorMessage(String sErrorMessage);

	public void setResType(int iResType);

	public void setResult(Object oResult);

	public void setLengths(int nLengths);

	public int getLengths();

	public Object getResult();

	public boolean isSuccessful();

	public void setReturnCode(String returnCode);

	public String getReturnCode();
	public void failed(String errorMessage);
	public void successful(String errorMessage);

}
