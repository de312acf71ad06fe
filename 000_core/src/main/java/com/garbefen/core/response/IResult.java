/*
 * Contract for a bex's outcome: status code and message, the payload with its row count, a
 * dictionary spec, the field lists used to convert rows, and JSON or XML output. Result implements
 * it.
 */
package com.garbefen.core.response;

import com.garbefen.core.repository.Dict;

import java.util.HashMap;
import java.util.List;

/**
 * A bex's result: code "1" success, "0" failure, the rows and how they are converted.
 */
public interface IResult {

	/**
	 * failed and successful set the code and the message together; the setters change one each.
	 */
	public void failed(String sErrorMessage);

	public void successful(String sErrorMessage);

	public String getErrorCode();

	public void setErrorCode(String sErrorCode);

	public String getErrorMessage();

	public void setErrorMessage(String sErrorMessage);

	public void setReturnCode(String sReturnCode);

	public void setResType(int iResType);

	public Object getResult();

	public void setResult(Object oResult);

	public void setLengths(int nLengths);

	public void setDict(Dict dict);

	public HashMap getDict();

	public void setTransferFields(List listTransferFields, HashMap mapDicts);

	public void setResponseFields(List listResponseFields);

	public void setSpellFields(List listSpellFields);

	public void transfer(HashMap mapRow);

	public String toJson();

	public String toXml();
}
