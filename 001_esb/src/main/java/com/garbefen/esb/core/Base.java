/*
 * Runs named bexes by reflection, with a cache in front. doBex and doBexNoLog first flush the
 * bex's cache if it needs it, then serve a cached result keyed by the XMLBex's string form or fall
 * through to doBean. doBean reads the bean, class and method configured for the bex in Bexs. It
 * builds an ordered parameter map, prepares a fresh Result with field and dictionary settings,
 * invokes the method, then runs any follow-up jobs through doBex. bexs and cache must be set
 * before any bex runs. mapDictBex maps dictionary names to the bexes that doDict calls.
 */
package com.garbefen.esb.core;

import com.garbefen.core.context.SpringContextHelper;
import com.garbefen.core.exception.WsException;
import com.garbefen.core.exception.WsRuntimeException;
import com.garbefen.core.repository.Dict;
import com.garbefen.core.repository.TransferField;
import com.garbefen.core.request.WsHttpServletRequest;
import com.garbefen.core.request.XMLBex;
import com.garbefen.core.response.IResult;
import com.garbefen.core.response.Result;
import com.garbefen.core.response.WsHttpServletResponse;
import com.garbefen.esb.cache.Cache;
import com.garbefen.esb.repository.Bexs;
import com.garbefen.esb.repository.ExecutionJob;
import com.garbefen.esb.repository.ExecutionJobRoute;
import com.garbefen.esb.repository.RequestParam;
import com.garbefen.utils.ExceptionUtil;
import com.garbefen.utils.LogUtil;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.springframework.beans.factory.NoSuchBeanDefinitionException;

public class Base {
	protected Bexs bexs;
	protected Cache cache;
	/**
	 * Maps a dictionary name to a bex name. setListDictBex adds entries to it, while setMapDictBex
	 * replaces the whole map.
	 */
	public HashMap mapDictBex = new HashMap();
	

	/**
	 * Each Properties must hold "dict" and "bex", or toString throws NullPointerException. A
	 * repeated dict name keeps the last bex.
	 */
	public void setListDictBex(List listDictBex) {
		Iterator itList = listDictBex.iterator();
		while(itList.hasNext()) {
			Properties dictProps = (Properties)itList.next();
			String sDictName = dictProps.get("dict").toString();
			String sBex = dictProps.get("bex").toString();
			mapDictBex.put(sDictName, sBex);
		}
	}
	
	public void setMapDictBex(HashMap mapDictBex) {
		this.mapDictBex = mapDictBex;
	}
	
	public HashMap doDict(List listField) {
		return doDict(null, null, listField);
	}
	
	/**
	 * Maps each field's dict to a bex and merges every dictionary map returned into one result,
	 * where a later key overwrites an earlier one. Fields whose dict is unmapped fall back to the
	 * "dictitem" entry, which must exist. bDoDictBex makes that fallback run at most once per
	 * call, and later unmapped fields are skipped.
	 */
	public HashMap doDict(WsHttpServletRequest request, WsHttpServletResponse response, List listField) {
		
		HashMap mapDicts = new HashMap(); 
		String sDictName = "";
		String sBex = "";
		boolean bDoDictBex = false;
		Iterator itField = listField.iterator();
		while(itField.hasNext()) {
			TransferField field = (TransferField)itField.next();
			sDictName = field.getDict();
			if(!mapDictBex.containsKey(sDictName)) {
				if(bDoDictBex)
					continue;
				
				sDictName = "dictitem";
				bDoDictBex = true;
			}
			sBex = mapDictBex.get(sDictName).toString();
			Dict dict = this.bexs.getDict(sBex);
			// Only bexes with a Dict configured are executed; any other bex is logged and
			// contributes nothing.
			if(dict != null) // 说明是个字典
			{
				XMLBex xmlBex = new XMLBex();
				xmlBex.putBex(sBex);
				// Goes through doBexNoLog, so dictionary loads use the cache but skip the per-call
				// logging.
				IResult rs = this.doBexNoLog(request, response, xmlBex);  // 调用字典交易
				HashMap mapDict = rs.getDict();  // 获得记录
				if(mapDict!=null) {
					Iterator itDict = mapDict.entrySet().iterator();
					while(itDict.hasNext()) {
						Map.Entry element = (Map.Entry)itDict.next();
						mapDicts.put(element.getKey(), element.getValue());
					}
				}
			}else
				LogUtil.info("["+sBex+"]\u672a\u7528\u4e8e\u5b57\u5178\uff0c\u8bf7\u68c0\u67e5\u914d\u7f6e\u662f\u5426\u6b63\u786e ");
		}
		
		return mapDicts;
	}
	
	public void setCache(Cache cache) {
		this.cache = cache;
	}


	public Bexs getBexs() {
		return bexs;
	}

	public void setBexs(Bexs bexs) {
		this.bexs = bexs;
	}

	public IResult doBex(XMLBex xmlBex) {
		return doBex(null, null, xmlBex);
	}
	
	public IResult doBex(WsHttpServletRequest request, WsHttpServletResponse response, XMLBex xmlBex) {
		
		// The bex name drives all cache configuration; the real bex name is used only in log
		// lines.
		String sRealBex = xmlBex.getRealBex();
		String sBex = xmlBex.getBex();
		
		LogUtil.info("------------------"+sRealBex+"------------------");
		LogUtil.info(xmlBex.toXML());
		
		// 检验是否刷新缓存
		if(cache.needFlush(sBex)) {

			LogUtil.info("------------------dobex \u3010"+sBex+"\u3011 cause cache invalid------------");
			cache.flushCache(sBex);
		}

		IResult rs = null;
		// 是否需要缓存
		if(cache.needCache(sBex)) {
			// Two requests share a cached result only when their XMLBex string forms are equal.
			String sKey = xmlBex.toString();
			rs = (IResult)cache.getFromCache(sBex, sKey); 
			LogUtil.info("------------------data use cache \u3010"+sBex+"\u3011-------------");
			if(rs==null) {
				
				LogUtil.info("------------------cache bex \u3010"+sBex+"\u3011------------------");
				// doBean either returns a Result or throws, so a call that throws stores nothing
				// in the cache.
				rs = this.doBean(request, response, xmlBex);
				cache.putInCache(sBex, sKey, rs);
			}
			
		}else {
		
			rs = this.doBean(request, response, xmlBex);
		}
		
		LogUtil.info("dobex: \u3010"+sRealBex+"\u3011, request: "+xmlBex.toXML()+", result: "+rs.toJson());
		
		return rs;
	}

	/**
	 * 在不记录交易日志的情况下，处理交易，比如用于获得字典项，等等...
	 * @param xmlBex
	 * @return IResult
	 */
	public IResult doBexNoLog(XMLBex xmlBex) {
		return doBexNoLog(null, null, xmlBex);
	}
	
	/**
	 * Same cache flow as doBex, without its log lines.
	 */
	public IResult doBexNoLog(WsHttpServletRequest request, WsHttpServletResponse response, XMLBex xmlBex) {
		
		String sBex = xmlBex.getBex();
		
		
		// 检验是否刷新缓存
		if(cache.needFlush(sBex)) {

			cache.flushCache(sBex);
		}

		IResult rs = null;
		// 是否需要缓存
		if(cache.needCache(sBex)) {
			String sKey = xmlBex.toString();
			rs = (IResult)cache.getFromCache(sBex, sKey); 
			if(rs==null) {

				rs = this.doBean(request, response, xmlBex);
				cache.putInCache(sBex, sKey, rs);
			}
			
		}else {

			rs = this.doBean(request, response, xmlBex);
		}

		
		return rs;
	}
	
	/**
	 * 处理交易结束后job
	 * <p>用于指定执行完交易后再调用另外的交易
	 * @param request
	 * @param sBexNo
	 * @param mapParam
	 */
	protected IResult doJob(WsHttpServletRequest request, WsHttpServletResponse response, String sBexNo, HashMap<String, Object> mapParam, IResult rs) {
		
		int iExecutionJob = this.bexs.getExecutionJobCount(sBexNo);
		if(iExecutionJob > 0) {
			
			Iterator itExecutionJobs = this.bexs.getExecutionJobIterator(sBexNo);
			while(itExecutionJobs.hasNext()) {
				ExecutionJob executionJob = (ExecutionJob)itExecutionJobs.next();
				String sJobBex = executionJob.getBex();
				
				XMLBex xmlBex = new XMLBex();
				xmlBex.putBex(sJobBex);
				
				HashMap<String, Object> mapRoutes = new HashMap<String, Object>();
				Iterator itRoutes = executionJob.getRouteIterator();
				while(itRoutes.hasNext()) {
					ExecutionJobRoute route = (ExecutionJobRoute)itRoutes.next();
					String sRouteName = route.getName();
					String sRouteFrom = route.getFrom();
					if(sRouteFrom.equals("request")) {

						mapRoutes.put(sRouteName, mapParam.get(sRouteName));
					}else if(sRouteFrom.equals("constant")) {
						
						mapRoutes.put(sRouteName, route.getValue());						
					}else if(sRouteFrom.equals("result")) {
						
							List listResult = (List)rs.getResult();
							// An empty result gives an empty row, so every result route is logged
							// as missing and left out.
							HashMap oRecord = listResult.isEmpty() ? new HashMap() : (HashMap)listResult.get(0);
							Object oValue = oRecord.get(sRouteName);
							if(oValue!=null) {
								// Result values are turned into Strings before routing, e.g. an
								// Integer 5 becomes "5".
								mapRoutes.put(sRouteName, String.valueOf(oValue));							
							}else {
								LogUtil.info("\u672a\u627e\u5230\u4ece\u8fd4\u56de\u7ed3\u679c\u8def\u7531\u7684\u53c2\u6570["+sRouteName+"]");
							}
						
					} else {
						LogUtil.info("\u4e0d\u652f\u6301\u7684\u8def\u7531\u7c7b\u578b["+sRouteFrom+"]");
					}
				}
				
				xmlBex.addMap(mapRoutes);
				
				LogUtil.info(xmlBex.toXML());
				
				// The job's result is discarded.
				this.doBex(request, response, xmlBex);
			}
		}
	
		return rs;
	}
	
	/**
	 * 构建交易参数
	 * @param request
	 * @param response
	 * @param xmlBex
	 * @param mapParam
	 * @throws WsException
	 */
	private void buildMapParams(WsHttpServletRequest request, WsHttpServletResponse response, 
			XMLBex xmlBex, HashMap<String, Object> mapParam) throws WsException {
		
		String sBex = xmlBex.getBex();
		
		// With a null request, as from the single-argument overloads, the session step is skipped.
		if(request != null && request.getSession().getAttribute("servicelogininfo") != null) {
			mapParam.put("servicelogininfo", request.getSession().getAttribute("servicelogininfo"));
		}
		
		// 参数为列表
		String sListParam = this.bexs.getPropValue(sBex, "lparam");
		HashMap mapXmlParams = xmlBex.getParams();
		// Only the exact text "false" copies raw params; when lparam is missing or has any other
		// value, only configured params reach the bean.
		if(sListParam!=null && sListParam.equals("false")) {
			mapParam.putAll(mapXmlParams);
		}
		
		// 如果有排序参数
		Object sort = mapXmlParams.get("sort");
		Object order = mapXmlParams.get("order");
		// Sort and order are copied only as a pair; one without the other is ignored.
		if(sort!=null && order!=null) {
			mapParam.put("sort", sort);
			mapParam.put("order", order);
		}
		
		Iterator itParam = this.bexs.getRequestParamIterator(sBex);
		while(itParam.hasNext()) {
			RequestParam param = (RequestParam)itParam.next();
			String sParamName = param.getName();
			String sParamFrom = param.getFrom(); 
			String sParamSource = param.getSource();
			// The source defaults to the param name, e.g. a param "userId" with no source reads
			// "userId".
			if(sParamSource==null||"".equals(sParamSource))
				sParamSource = sParamName;
			
			String sParamType = param.getType();
			String sParamFormula = param.getFormula();
			String sParamFormat = param.getFormat();
			HashMap mapField = param.getField();  //数据表字段信息

			if(sParamFrom.equals("request")) {
				
				// mapParam is passed in so a param's resolution can see values already placed in
				// it.
				mapParam.put(sParamName, 
						xmlBex.getParamFromRequest(sParamSource, sParamType, sParamFormula, sParamFormat, mapField, mapParam));
				
			}else if(sParamFrom.equals("constant")) {
				
				mapParam.put(sParamName, 
						bexs.getRequestParamValue(sBex, sParamName));
			}else if(sParamFrom.equals("session")) {
				
				mapParam.put(sParamName, 
						xmlBex.getParamFromSession(request, sParamSource, sParamType, sParamFormula, sParamFormat));
			}else if(sParamFrom.equals("splogininfo")) {
				
				mapParam.put(sParamName, 
						xmlBex.getParamFromLogin(request, "splogininfo", sParamSource, sParamType, sParamFormula, sParamFormat));
			}else if(sParamFrom.equals("kcbplogininfo")) {
				
				mapParam.put(sParamName, 
						xmlBex.getParamFromLogin(request, "kcbplogininfo", sParamSource, sParamType, sParamFormula, sParamFormat));
			}else if(sParamFrom.equals("mybatislogininfo")) {
				
				mapParam.put(sParamName, 
						xmlBex.getParamFromLogin(request, "mybatislogininfo", sParamSource, sParamType, sParamFormula, sParamFormat));
			}else if(sParamFrom.equals("ejblogininfo")) {
			
				mapParam.put(sParamName, 
						xmlBex.getParamFromLogin(request, "ejblogininfo", sParamSource, sParamType, sParamFormula, sParamFormat));
				
			} else if(sParamFrom.equals("servicelogininfo")) {
				
				mapParam.put(sParamName, 
						xmlBex.getParamFromLogin(request, "servicelogininfo", sParamSource, sParamType, sParamFormula, sParamFormat));
				
			} else{
				// An unknown source aborts the whole bex.
				throw new WsRuntimeException("failed:\u4e0d\u652f\u6301\u7684\u8bf7\u6c42\u53c2\u6570\u6765\u6e90,\u53c2\u6570\u540d["+sParamName+"],\u6765\u6e90["+sParamFrom+"]");
			}
		}
	}
	
	/**
	 * 使用交易配置和Bean进行交易数据处理和计算
	 * @param xmlBex  XML格式交易
	 * @return IResult
	 */
	protected IResult doBean(WsHttpServletRequest request, WsHttpServletResponse response, XMLBex xmlBex) {
		
		Result rs = new Result();
		String sBex = "", sRealBex = "", sBeanName = "", sClassName = "", sMethodName = "", sBexInstance = "";
		ExceptionUtil exceptionUtil =(ExceptionUtil)SpringContextHelper.getBean("exceptionUtil");

		try{
			sBex = xmlBex.getBex();
			sRealBex = xmlBex.getRealBex();
			sBeanName = bexs.getPropValue(sBex, "bean");
			sClassName = bexs.getPropValue(sBex, "class");
			sMethodName = bexs.getPropValue(sBex, "method");
			
			HashMap<String, Object> mapParam = new LinkedHashMap<String, Object>();
			mapParam.put("bexno", sBex);
			mapParam.put("realbexno", sRealBex);
			
			// 交易属性加入参数
			HashMap mapProp = bexs.getProp(sBex);
			mapParam.put("bexproperty", mapProp);
			
			// 创建HashMap参数
			buildMapParams(request, response, xmlBex, mapParam);
			
			//附加参数		
			Iterator itExtra = xmlBex.getExtra();
			while(itExtra.hasNext()) {
				Map.Entry entry = (Map.Entry) itExtra.next();
				String sKey = (String)entry.getKey();
				String sValue = (String)entry.getValue();
				
				// An extra clashes only when its upper-case form is already a key, e.g. extra "id"
				// is rejected only if "ID" is present; otherwise put overwrites silently.
				if(mapParam.containsKey(sKey.toUpperCase())) {
					rs.failed("\u7cfb\u7edf\u9519\u8bef,\u8bf7\u8054\u7cfb\u7ba1\u7406\u5458!");
					throw new WsRuntimeException("failed:\u9519\u8bef\u7684\u8bf7\u6c42\u9644\u52a0\u53c2\u6570["+sKey+"],\u540c\u540d\u7684\u8f93\u5165\u53c2\u6570\u5df2\u7ecf\u5b58\u5728!");
				}
				
				mapParam.put(sKey, sValue); // 附加参数全部都是String型
			}
			
			// Placed after the extras, so it replaces any extra named xmlbex.
			mapParam.put("xmlbex", xmlBex);  // 放入xmlbex参数
			
			// The caller may supply the instance id; otherwise the current millis are used. Any
			// failure before this point is recorded with an empty instance id.
			if(xmlBex.getParams().get("wsBexInstance")!=null) {
				sBexInstance = xmlBex.getParams().get("wsBexInstance").toString();
				mapParam.put("wsBexInstance", sBexInstance);  // 交易指令
			}else {
				sBexInstance = String.valueOf(System.currentTimeMillis());  // 交易指令
				mapParam.put("wsBexInstance", sBexInstance);  // 交易指令
			}
			
			// 准备参数
			Class[] argsClass = new Class[4];
			Object[] argsValue = new Object[4];
			argsClass[0] = WsHttpServletRequest.class;
			argsValue[0] = request;
			argsClass[1] = WsHttpServletResponse.class;
			argsValue[1] = response;
			argsClass[2] = HashMap.class;
			argsValue[2] = mapParam;
			argsClass[3] = IResult.class;
			argsValue[3] = rs;
			
			// 展开参数
			int iSpellFields = bexs.getSpellFieldCount(sBex);
			if(iSpellFields > 0 ) {
				List listSpellFiled = bexs.getSpellFieldList(sBex);
				rs.setSpellFields(listSpellFiled);
			}
			
			// 返回参数
			int iResponseField = bexs.getResponseFieldCount(sBex);
			if(iResponseField > 0 ) {
				List listResponseField = bexs.getResponseFieldList(sBex);
				rs.setResponseFields(listResponseField);
			}
			
			// 转换字典字段
			int iTransferField = bexs.getTransferFieldCount(sBex);
			if(iTransferField > 0 ) {
				List listTransferField = bexs.getTransferFieldList(sBex);
				// The dictionary bexes run before the main method, through this object's own
				// cache.
				HashMap mapDicts = this.doDict(request, response, listTransferField);
				rs.setTransferFields(listTransferField, mapDicts);  // 设置转换能力
			}
			
			// The method is looked up on the configured class but invoked on the Spring bean named
			// by the bean property.
			Class c = Class.forName(sClassName);
			Method m = c.getMethod(sMethodName, argsClass);
			
			Object oBean = SpringContextHelper.getBean(sBeanName);
			// The return value is ignored; the bean reports through rs.
			m.invoke(oBean, argsValue);  // 把交易结果放入到IResult中
			
			// 有无字典项目
			Dict dict = bexs.getDict(sBex);
			if(dict != null)  // 说明是个字典
			{
				rs.setDict(dict);
			}
			
			// 处理交易结束后job
			doJob(request, response, sBex, mapParam, rs);
			
			return rs;
			
		}catch(ClassNotFoundException e){
			rs.failed("\u7cfb\u7edf\u9519\u8bef,\u8bf7\u8054\u7cfb\u7ba1\u7406\u5458!");
			e.printStackTrace();
			exceptionUtil.saveExceptionMessage(e, sBexInstance);
			throw new WsRuntimeException( e.getMessage() );
			
		}catch(WsException e){
			exceptionUtil.saveExceptionMessage(e, sBexInstance);
			String message = "\u7cfb\u7edf\u9519\u8bef,\u8bf7\u8054\u7cfb\u7ba1\u7406\u5458!";
			// An empty or missing message falls back to the generic text.
			if(e.getMessage()!=null && !"".equals(e.getMessage())) message = e.getMessage();
			rs.failed(message);
			e.printStackTrace();
			throw new WsRuntimeException( message );
			
		}catch(IllegalAccessException e){
			exceptionUtil.saveExceptionMessage(e, sBexInstance);
			rs.failed("\u7cfb\u7edf\u9519\u8bef,\u8bf7\u8054\u7cfb\u7ba1\u7406\u5458!");
			e.printStackTrace();
			throw new WsRuntimeException( e.getMessage() );
			
		}catch(NoSuchMethodException e){
			exceptionUtil.saveExceptionMessage(e, sBexInstance);
			rs.failed("\u7cfb\u7edf\u9519\u8bef,\u8bf7\u8054\u7cfb\u7ba1\u7406\u5458!");
			e.printStackTrace();
			throw new WsRuntimeException( e.getMessage() );
			
		} catch (InvocationTargetException e) {
			exceptionUtil.saveExceptionMessage(e, sBexInstance);
			// The message of the bean's own exception is used for both rs and the rethrown
			// exception.
			rs.failed(e.getTargetException().getMessage());
			e.printStackTrace();
			throw new WsRuntimeException( e.getTargetException().getMessage() );
			
		} catch (NoSuchBeanDefinitionException e) {
			exceptionUtil.saveExceptionMessage(e, sBexInstance);
			rs.failed("\u7cfb\u7edf\u9519\u8bef,\u8bf7\u8054\u7cfb\u7ba1\u7406\u5458!");
			e.printStackTrace();
			throw new WsRuntimeException( e.getMessage() );
		
		} catch (NullPointerException e) {
			exceptionUtil.saveExceptionMessage(e, sBexInstance);
			rs.failed("\u7cfb\u7edf\u9519\u8bef,\u8bf7\u8054\u7cfb\u7ba1\u7406\u5458!");
			e.printStackTrace();
			throw new WsRuntimeException( e.getMessage() );
		}
		
	}
}
