/*
 * Base for modules whose subclasses run transactions in doKcbpBex. loadProcParam makes one call on
 * the default node with that node's public parameters. It caches the returned stored-procedure
 * argument rows in mapPackages, keyed by lower-case package name and then procedure name.
 * getProcParam later flattens one procedure's arguments into a string, and checkPagination decides
 * whether paging is done in Java. The factory and public parameters must be set before
 * loadProcParam runs.
 */
package com.garbefen.esb.plugins.kcbp;

import com.garbefen.core.exception.WsException;
import com.garbefen.utils.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public abstract class KcbpModule {
	protected static final int KCXP_RC_HCONN_ERROR         = 2003; // 服务句柄错误
	protected static final int KCXP_RC_CONNECTION_BROKEN   = 2054; // 链路中断
	protected static final int KCXP_RC_CONNECTION_STOPPING = 2055; // 正在停机，无法服务
	protected ConnectionFactory factory;                           // 连接池工厂
	protected String sLoginInfo;                                   // 客户端登录信息
	/**
	 * Keyed by node name; setPublicParam copies the given entries in, replacing any with the same
	 * key.
	 */
	protected  Map<String,Properties> mapPublicParam=new HashMap<String,Properties>();
	protected  String sPagination;           //分页参数
	/**
	 * Maps package to procedure to that procedure's arguments, kept in the order the rows arrived.
	 */
	protected HashMap<String,HashMap<String,List<ProcParam>>> mapPackages=new HashMap<String,HashMap<String,List<ProcParam>>>();
	
	/**
	 * get factory
	 * @return
	 */
	public ConnectionFactory getFactory() {
		return factory;
	}

	/**
	 * set factory
	 * @param factory
	 */
	public void setFactory(ConnectionFactory factory) {
		this.factory = factory;
	}
	
	/**
	 * get login info
	 * @return
	 */
	public String getLoginInfo() {
		return sLoginInfo;
	}

	/**
	 * set login info
	 * @param loginInfo
	 */
	public void setLoginInfo(String loginInfo) {
		sLoginInfo = loginInfo;
	}
	
	/**
	 * set public param
	 * @param publicParam
	 */
	public void setPublicParam(Map publicParam) {
		mapPublicParam.putAll(publicParam);
	}
	
	/**
	 * set pagination
	 * @param sPagination
	 */
	public void setPagination(String sPagination) {
		this.sPagination = sPagination;
	}
	
	/**
	 * 执行kcbp交易
	 * @param HashMap mapParam
	 * @param IKcbpResult kcbpResult
	 */
	public abstract void doKcbpBex(HashMap mapParam,IKcbpResult kcbpResult) throws WsException;
	
	/**
	 * 加载存储过程参数列表
	 * @throws WsException
	 */
	public void loadProcParam() throws WsException{
		// The node and program go under "bexproperty", and the node's public parameters are merged
		// in at the top level. A default node with no public parameters causes a
		// NullPointerException.
		HashMap mapProp=new HashMap();
		String sKcbp=factory.getDefaultNode();   //默认结点
		Properties publicParamProps=mapPublicParam.get(sKcbp);
		mapProp.put("kcbp",sKcbp);
		String sLbm=publicParamProps.get("g_funcid").toString();
		mapProp.put("lbm",sLbm);
		HashMap mapParam=new HashMap();
		mapParam.put("bexproperty",mapProp);
		mapParam.putAll(publicParamProps);
		IKcbpResult kcbpResult=new KcbpResult();
		doKcbpBex(mapParam,kcbpResult);
		if(kcbpResult.isSuccessful()){
			// Only the first result set is read. Each row needs package_name, object_name and
			// argument_name, or toLowerCase throws NullPointerException.
			List<List<HashMap<String, String>>> listResult=(List<List<HashMap<String, String>>>)kcbpResult.getResult();
			List<HashMap<String, String>> listRecord=listResult.get(0);
			LogUtil.info("load proc params size "+listRecord.size());
			for(int i=0;i<listRecord.size();i++){
				HashMap<String, String> mapValue=listRecord.get(i);
				String sPackageName=mapValue.get("package_name").toLowerCase();
				String sProcedureName=mapValue.get("object_name").toLowerCase();
				String sParamName=mapValue.get("argument_name").toLowerCase();
				String sParamType=mapValue.get("data_type");
				String sLength=mapValue.get("data_length");
				String sPrecision=mapValue.get("data_precision");
				String sRadix=mapValue.get("radix");
				ProcParam procParam=new ProcParam();
				procParam.setPackageName(sPackageName);
				procParam.setProcedureName(sProcedureName);
				procParam.setParamName(sParamName);
				procParam.setParamType(sParamType);
				procParam.setLength(sLength);
				procParam.setPrecision(sPrecision);
				procParam.setRadix(sRadix);
				// An unseen package gets a new map holding this procedure. A known package gets
				// the procedure added, or the argument appended to its existing list. Nothing
				// clears mapPackages, so calling loadProcParam again appends the same rows a
				// second time.
				Object oPackage=mapPackages.get(sPackageName);
				if(oPackage==null){
					List<ProcParam> listParam=new ArrayList<ProcParam>();
					listParam.add(procParam);
					HashMap<String,List<ProcParam>> mapProcedure=new HashMap<String,List<ProcParam>>();
					mapProcedure.put(sProcedureName, listParam);
					mapPackages.put(sPackageName, mapProcedure);
					LogUtil.info("packageName:"+sPackageName);
				}else{
					HashMap<String,List<ProcParam>> mapPackage=(HashMap<String,List<ProcParam>>)oPackage;
					Object oProcedure=mapPackage.get(sProcedureName);
					if(oProcedure==null){
						List<ProcParam> listParam=new ArrayList<ProcParam>();
						listParam.add(procParam);
						mapPackage.put(sProcedureName, listParam);
					}else{
						List<ProcParam> listParam=(List<ProcParam>)oProcedure;
						listParam.add(procParam);
					}
				}
			}
		}else{
			// On failure only the error is logged, and mapPackages keeps whatever it held before.
			LogUtil.error(kcbpResult.getErrorMessage());
		}
		LogUtil.info("load proc params end");
	}
	
	/**
	 * 获取kcbp交易参数
	 * @param sPackageName
	 * @param sProcedureName
	 * @return
	 */
	protected String getProcParam(String sPackageName,String sProcedureName){
		// For example, arguments (p_a, VARCHAR2) and (p_b, NUMBER) give "p_a,VARCHAR2;p_b,NUMBER".
		// An unknown package or procedure gives "". Lookups must use lower-case names, because
		// that is how they were stored.
		String sProcParam="";
		Object oPackage=mapPackages.get(sPackageName);
		if(oPackage!=null){
			HashMap<String,List<ProcParam>> mapPackage=(HashMap<String,List<ProcParam>>)oPackage;
			Object oProcedure=mapPackage.get(sProcedureName);
			if(oProcedure!=null){
				List<ProcParam> listParam=(List<ProcParam>)oProcedure;
				for(int i=0;i<listParam.size();i++){
					ProcParam procParam=listParam.get(i);
					if(i>0){
						sProcParam+=";";
					}
					sProcParam+=procParam.getParamName();
					sProcParam+=",";
					sProcParam+=procParam.getParamType();
				}
			}
		}
		return sProcParam;
	}
	
	/**
	 * 交易是否分页
	 * @return
	 */
	public boolean checkPagination(HashMap mapParam,HashMap mapProp){
		// Needs both pageNumber and pageSize in mapParam. A per-call "pagination" property
		// overrides the module-wide sPagination, and only the exact value "java" returns true. For
		// example, a per-call "db" with module "java" gives false.
		Object oPagination=mapProp.get("pagination");
		Object oPageNumber=mapParam.get("pageNumber");
		Object oPageSize=mapParam.get("pageSize");
		if(oPageNumber!=null&&oPageSize!=null){
			if(oPagination!=null||sPagination!=null){
				if(oPagination!=null){
					if(oPagination.equals("java")){
						return true;
					}
				}else if(sPagination.equals("java")){
					return true;
				}
			}
		}
		return false;
	}
}
