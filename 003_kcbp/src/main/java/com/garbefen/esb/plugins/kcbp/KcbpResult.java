package com.garbefen.esb.plugins.kcbp;

public class KcbpResult implements IKcbpResult
{
  // Class members
  protected Object oResult;

  /**
   * Defaults to 0, so a new result reports failure even though its message starts as "OK".
   */
  protected int iErrorCode = 0;

  protected String sErrorMessage = "OK";

  protected String sForwardCode = null;

  /**
   * Separate from iErrorCode; setting one never changes the other.
   */
  protected String sReturnCode = "";

  /**
  * Obtain query result object with value
  * @return Object
  */
  public Object getResult()
  {
    return oResult;
  }

  /**
  * Set query result object with value
  * @param oResult Object
  */
  public void setResult(Object oResult)
  {
    this.oResult = oResult;
  }

  /**
  * Get query return code
  * @return int
  */
  public int getErrorCode()
  {
    return iErrorCode;
  }

  /**
  * Set query result code
  * @param iErrorCode int
  */
  public void setErrorCode(int iErrorCode)
  {
    this.iErrorCode = iErrorCode;
  }

  /**
  * Get query return description
  * @return String
  */
  public String getErrorMessage()
  {
    return sErrorMessage;
  }

  /**
  * Set query result description
  * @param sErrorMessage String
  */
  public void setErrorMessage(String sErrorMessage)
  {
    this.sErrorMessage = sErrorMessage;
  }

  /**
  * Return if the result is already successful
  * @return boolean
  */
  public boolean isSuccessful()
  {
    // Only 1 counts as success; any other code given to setErrorCode reads as failure.
    return (iErrorCode == 1);
  }

  /**
  * Set result code and description as failed
  * @param sErrorMessage String
  */
  public void failed(String sErrorMessage)
  {
    // Leaves oResult and sReturnCode as they were, so an earlier result object can remain after a
    // failure.
    this.iErrorCode = 0;
    this.sErrorMessage = sErrorMessage;
  }

  /**
  * Set result code and description as successful
  * @param sErrorMessage String
  */
  public void successful(String sErrorMessage)
  {
    this.iErrorCode = 1;
    this.sErrorMessage = sErrorMessage;
  }

  /**
   * 获得返回的retcode
   * @return String
   */
  public String getReturnCode()
  {
    return sReturnCode;
  }

  /**
   * 设置retcode
   * @param returnCode String
   */
  public void setReturnCode(String returnCode)
  {
    this.sReturnCode = returnCode;
  }

}
