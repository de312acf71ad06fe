/*
 * Base for modules that run KESB calls: a subclass implements doKesbBex, which takes a parameter
 * map and fills an IKcbpResult. loadProcParam makes one such call using the public parameters of
 * the factory's default node, then groups the returned argument rows by package and procedure in
 * mapPackages. getProcParam later reads that map to describe a procedure's arguments as text.
 * factory and the default node's entry in mapPublicParam must be set before loadProcParam runs.
 */
package com.garbefen.esb.plugins.kesb;

import com.garbefen.core.exception.WsException;
import com.garbefen.esb.plugins.kcbp.IKcbpResult;
import com.garbefen.esb.plugins.kcbp.KcbpResult;
import com.garbefen.esb.plugins.kcbp.ProcParam;
import com.garbefen.utils.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * KESB的接口管理类，加载存储过程参数并将结果返回
 */

public  abstract  class KesbModule {
	// 2054 通讯协议中断
	protected static final int KCXP_RC_CONNECTION_BROKEN = 2054;
	
	// 00002055 服务器准备停止服务
	protected static final int KCXP_RC_CONNECTION_STOPPING = 2055;
	
	// 2003 返回的服务队列没有活动的KESB端连接
	protected static final int KCXP_RC_HCONN_ERROR = 2003;
	
	/**
	 * loadProcParam reads the default node name from this factory, so it must be set first.
	 */
	protected ConnectionFactory factory;
	
	protected String sLoginInfo;

	/**
	 * Node name to that node's public parameters; setPublicParam merges entries, so a repeated
	 * node name replaces the earlier Properties.
	 */
	protected Map<String, Properties> mapPublicParam = new HashMap<String, Properties>();
	
	/**
	 * Fallback pagination mode that checkPagination uses when a call sets none.
	 */
	protected String sPagination;
	
	/**
	 * Package name to procedure name to argument list, with lower-case keys and arguments in the
	 * order the rows came back.
	 */
	protected HashMap<String,HashMap<String,List<ProcParam>>> mapPackages = new HashMap<String,HashMap<String,List<ProcParam>>>();
	
	public ConnectionFactory getFactory() {
		return factory;
	}

	public void setFactory(ConnectionFactory kesbFactory) {
		factory = kesbFactory;
	}
	
	public String getLoginInfo() {
		return sLoginInfo;
	}

	public void setLoginInfo(String loginInfo) {
		sLoginInfo = loginInfo;
	}
	
	public void setPublicParam(Map publicParam) {
		mapPublicParam.putAll(publicParam);
	}
	
	public void setPagination(String sPagination) {
		this.sPagination = sPagination;
	}

	public abstract void doKesbBex(HashMap mapParam,IKcbpResult kcbpResult) throws WsException;

	public void loadProcParam() throws WsException {
		HashMap mapProp = new HashMap();
		String sKcbp = factory.getDefaultNode();
		// The default node must have an entry here containing g_funcid, or the next lines throw
		// NullPointerException.
		Properties publicParamProps = mapPublicParam.get(sKcbp);
		mapProp.put("kcbp", sKcbp);
		String sLbm = publicParamProps.get("g_funcid").toString();
		mapProp.put("lbm", sLbm);
		
		HashMap mapParam = new HashMap();
		mapParam.put("bexproperty", mapProp);
		// The public parameters go in after "bexproperty", so a public key with that name would
		// replace the map built above.
		mapParam.putAll(publicParamProps);
		IKcbpResult kcbpResult = new KcbpResult();
		this.doKesbBex(mapParam,kcbpResult);
		
		if( kcbpResult.isSuccessful() ) {			
			// Only the first result set is read; each row maps column names to string values.
			List<List<HashMap<String,String>>> listResult = (List<List<HashMap<String,String>>>)kcbpResult.getResult();
			
			List<HashMap<String,String>> listRecord = listResult.get(0);
			
			LogUtil.info("load proc params size " + listRecord.size());			
			for( int i = 0; i < listRecord.size(); i++ ) {
				HashMap<String,String> mapValue = listRecord.get(i);
				
				// Names are lower-cased so repeated rows group under one key, and getProcParam
				// must be given lower-case names; type, length, precision and radix stay as
				// returned.
				String sPackageName = mapValue.get("package_name").toLowerCase();
				String sProcedureName = mapValue.get("object_name").toLowerCase();
				String sParamName = mapValue.get("argument_name").toLowerCase();
				String sParamType = mapValue.get("data_type");
				String sLength = mapValue.get("data_length");
				String sPrecision = mapValue.get("data_precision");
				String sRadix = mapValue.get("radix");
				
				ProcParam procParam = new ProcParam();				
				procParam.setPackageName(sPackageName);
				procParam.setProcedureName(sProcedureName);
				procParam.setParamName(sParamName);
				procParam.setParamType(sParamType);
				procParam.setLength(sLength);
				procParam.setPrecision(sPrecision);
				procParam.setRadix(sRadix);
				
				// The first row for a package or procedure creates its bucket, and later rows
				// append, so the argument order matches row order.
				Object oPackage = mapPackages.get(sPackageName);
				if( oPackage == null ) {
					
					List<ProcParam> listParam = new ArrayList<ProcParam>();
					listParam.add(procParam);
					
					HashMap<String,List<ProcParam>> mapProcedure = new HashMap<String,List<ProcParam>>();
					mapProcedure.put(sProcedureName, listParam);
					
					mapPackages.put(sPackageName,mapProcedure);		
				
					LogUtil.info("packageName:" + sPackageName);
					
				} else {
					HashMap<String,List<ProcParam>> mapPackage = (HashMap<String,List<ProcParam>>)oPackage;
					Object oProcedure = mapPackage.get(sProcedureName);
					if( oProcedure == null ) {
						List<ProcParam> listParam = new ArrayList<ProcParam>();
						listParam.add(procParam);
						
						mapPackage.put(sProcedureName, listParam);
						
					} else {
						List<ProcParam> listParam = (List<ProcParam>)oProcedure;
						listParam.add(procParam);
					}					
				}
				
			}
			
		} else {
			// On failure the error is only logged; mapPackages keeps whatever it held and no
			// exception is thrown.
			LogUtil.error(kcbpResult.getErrorMessage());
		}
		
		LogUtil.info("load proc params end");
	}

	/**
	 * For arguments a NUMBER and b VARCHAR2 the result is "a,NUMBER;b,VARCHAR2". An unknown
	 * package or procedure gives an empty string, and names are matched exactly as passed.
	 */
	protected String getProcParam(String sPackageName,String sProcedureName) {
		String sProcParam = "";
		
		Object oPackage = mapPackages.get(sPackageName);
		if( oPackage != null ) {
			HashMap<String,List<ProcParam>> mapPackage = (HashMap<String,List<ProcParam>>)oPackage;
			Object oProcedure = mapPackage.get(sProcedureName);
			if( oProcedure != null ) {
				List<ProcParam> listParam = (List<ProcParam>)oProcedure;
				for( int i = 0; i < listParam.size(); i++) {
					ProcParam procParam = listParam.get(i);
					if( i > 0 ) {
						sProcParam += ";";
					}
					sProcParam += procParam.getParamName();
					sProcParam += ",";
					sProcParam += procParam.getParamType();
				}
			}
		}
		
		return sProcParam;
	}
	
	/**
	 * True only when pageNumber and pageSize are both present and the mode is exactly "java"; a
	 * per-call "pagination" in mapProp overrides sPagination. For example, mapProp "sql" with
	 * sPagination "java" gives false.
	 */
	public boolean checkPagination(HashMap mapParam,HashMap mapProp) {
		Object oPagination = mapProp.get("pagination");
		Object oPageNumber = mapParam.get("pageNumber");
		Object oPageSize = mapParam.get("pageSize");
		if( oPageNumber == null || oPageSize == null ) {
			return false;
		} else {
			if( oPagination == null && sPagination == null) {
				return false;
			} else {
				if( oPagination != null ) {
					if( oPagination.equals("java") ) {
						return true;
					} else {
						return false;
					}
				} else if( sPagination.equals("java") ) {
					return true;
				} else {
					return false;
				}
			}
		}
	}
}
