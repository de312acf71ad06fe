/*
 * Mutable IPluginResult whose fresh state reads as success: error code "1", message "OK", an empty
 * return code, no result and length -1.
 */
package com.garbefen.esb.response;

public class PluginResult implements IPluginResult {

	protected int			iResType		= 0;
	protected String		sErrorCode		= "1";
	protected String		sErrorMessage	= "OK";
	protected String		sForwardCode	= null;
	protected String		sReturnCode		= "";
	protected Object		oResult			= null;
	protected int			nLengths		= -1;

	public PluginResult() {
		iResType = 0;
	}

	public Object getResult() {
		return oResult;
	}

	public void setResType(int iResType) {
		this.iResType = iResType;
	}
	
	public void setResult(Object oResult) {
		this.oResult = oResult;
	}

	public void setLengths(int nLengths) {
		this.nLengths = nLengths;
	}

	public int getLengths() {
		return this.nLengths;
	}

	public String getErrorCode() {
		return sErrorCode;
	}

	public void setErrorCode(String sErrorCode) {
		this.sErrorCode = sErrorCode;
	}

	public String getErrorMessage() {
		return sErrorMessage;
	}

	public void setErrorMessage(String sErrorMessage) {
		this.sErrorMessage = sErrorMessage;
	}
	
	/**
	 * Marks failure with code "0", after which isSuccessful returns false.
	 */
	public void failed(String sErrorMessage){
		this.sErrorCode = "0";
		this.sErrorMessage = sErrorMessage;
	}

	public void successful(String sErrorMessage){
		this.sErrorCode = "1";
		this.sErrorMessage = sErrorMessage;
	}

	/**
	 * Success means exactly the code "1". Any other code, including one set through setErrorCode,
	 * counts as failure, and the code must not be null.
	 */
	public boolean isSuccessful(){
		return this.sErrorCode.equals("1");
	}

	public String getReturnCode() {
		return sReturnCode;
	}
	
	public void setReturnCode(String returnCode) {
		this.sReturnCode = returnCode;
	}

	/**
	 * Prints the wrapped result, or an empty string when none is set.
	 */
	public String toString(){
		if(oResult!=null)
			return oResult.toString();
		else
			return "";
	}	
}
