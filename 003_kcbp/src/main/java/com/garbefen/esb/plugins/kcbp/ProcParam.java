/*
 * Plain mutable holder describing one parameter of a stored procedure: the package and procedure
 * it belongs to, its name and type, and its size details, all kept as strings with getters and
 * setters and no checks.
 */
package com.garbefen.esb.plugins.kcbp;

public class ProcParam
{
  /**
   * Every field starts as an empty string rather than null, so getters return empty text until a
   * setter runs; setters store null as given.
   */
  private String sPackageName = "";

  private String sProcedureName = "";

  private String sParamName = "";

  private String sParamType = "";

  /**
   * Length, precision and radix are held as text and never parsed here, so callers must convert
   * and check them.
   */
  private String sLength = "";

  private String sPrecision = "";

  private String sRadix = "";

  public ProcParam()
  {
  }

  public String getPackageName()
  {
    return sPackageName;
  }

  public void setPackageName(String sPackageName)
  {
    this.sPackageName = sPackageName;
  }

  public String getProcedureName()
  {
    return sProcedureName;
  }

  public void setProcedureName(String sProcedureName)
  {
    this.sProcedureName = sProcedureName;
  }

  public String getLength()
  {
    return sLength;
  }

  public void setLength(String sLength)
  {
    this.sLength = sLength;
  }

  public String getPrecision()
  {
    return sPrecision;
  }

  public void setPrecision(String sPrecision)
  {
    this.sPrecision = sPrecision;
  }

  public String getRadix()
  {
    return sRadix;
  }

  public void setRadix(String sRadix)
  {
    this.sRadix = sRadix;
  }

  public String getParamName()
  {
    return sParamName;
  }

  public void setParamName(String sParamName)
  {
    this.sParamName = sParamName;
  }

  public String getParamType()
  {
    return sParamType;
  }

  public void setParamType(String sParamType)
  {
    this.sParamType = sParamType;
  }

}
