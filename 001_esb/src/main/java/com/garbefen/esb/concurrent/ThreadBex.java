/*
 * Runs a query bex through the core entry, then groups its rows by the comma-separated group
 * columns and hands each group to entry.doBexs as one batch of tasks, one task per row. Groups
 * keep the order in which their first row appears. listKey and mapGroupRows are built side by side
 * and share indexes. One task counter runs across all groups, so task bex names do not repeat
 * within a call. Each missing required parameter marks rs failed and returns before any bex runs.
 */
package com.garbefen.esb.concurrent;

import com.garbefen.core.IEntry;
import com.garbefen.core.context.SpringContextHelper;
import com.garbefen.core.exception.WsException;
import com.garbefen.core.request.WsHttpServletRequest;
import com.garbefen.core.request.XMLBex;
import com.garbefen.core.request.XMLBexs;
import com.garbefen.core.response.IResult;
import com.garbefen.core.response.WsHttpServletResponse;
import com.garbefen.utils.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ThreadBex {

	/**
	 * 串行和并行处理
	 * @param wsRequest  请求
	 * @param wsResponse  响应
	 * @param mapParam
	 * @param rs
	 * @throws WsException
	 */
	public void doThreadBex(WsHttpServletRequest wsRequest, WsHttpServletResponse wsResponse, 
			HashMap mapParam, IResult rs) throws WsException {
		
		// 查询交易
		String sQueryBex = (String)mapParam.get("qrybex");
		if(sQueryBex==null || "".equals(sQueryBex)) {
			rs.failed("\u53c2\u6570[qrybex]\u4e0d\u80fd\u4e3a\u7a7a");
			return;
		}
		
		String sExcBex = (String)mapParam.get("exebex");  // 执行交易
		String sBexCol = (String)mapParam.get("bexcol");  // 执行交易字段，二者区一，不能同时为空
		
		// At least one of exebex and bexcol must be non-empty; when both are set, getExeBex uses
		// exebex for every row.
		if((sExcBex==null || "".equals(sExcBex)) && (sBexCol==null || "".equals(sBexCol)) ) {
			rs.failed("\u53c2\u6570[exebex]\u548c[bexcol]\u4e0d\u80fd\u540c\u65f6\u4e3a\u7a7a");
			return;
		}
		
		String sGroup = (String)mapParam.get("group");  // 分组字段
		if(sGroup==null || "".equals(sGroup)) {
			rs.failed("\u53c2\u6570[group]\u4e0d\u80fd\u4e3a\u7a7a");
			return;
		}
		// For example, "org,dept" gives two group columns, and a row's group key is the pair of
		// its org and dept values.
		String[] arrGroup = sGroup.split(",");
		
		String sThread = (String)mapParam.get("thread");  // 线程数 
		if(sThread==null || "".equals(sThread)) {
			rs.failed("\u53c2\u6570[thread]\u4e0d\u80fd\u4e3a\u7a7a");
			return;
		}
		
		IEntry entry = (IEntry)SpringContextHelper.getBean("core");
		
		// The XMLBex passed in under xmlbex is reused for the query, with its bex set to the query
		// bex.
		XMLBex xmlBex = (XMLBex)mapParam.get("xmlbex");
		
		xmlBex.putBex(sQueryBex);
		IResult rsData =  entry.doBex(wsRequest, wsResponse, xmlBex);
		LogUtil.info(rsData.toXml());  // debug
		List<HashMap> listKey = new ArrayList<HashMap>();
		HashMap<Integer, List<HashMap>> mapGroupRows = new LinkedHashMap<Integer, List<HashMap>>();
		// The query result is cast to a List whose rows are cast to HashMap, so the query bex must
		// return rows in that form.
		List listRows = (List)rsData.getResult();
		for(int i=0;i<listRows.size();i++) {
			
			HashMap mapRow = (HashMap)listRows.get(i);
			
			int nIndex = indexOfKey(arrGroup, listKey, mapRow);
			if(nIndex==-1) {
				HashMap mapKey = new HashMap();
				for(int j=0;j<arrGroup.length;j++) {
					String sValue = (String)mapRow.get(arrGroup[j]);
					mapKey.put(arrGroup[j], sValue);
				}
				
				List<HashMap> listGroupRows = new ArrayList<HashMap>();
				listGroupRows.add(mapRow);
				// The group index is listKey.size() taken before the key is added, so a key and
				// its rows share an index. For example, rows with org A, B, A give group 0 = rows
				// 1 and 3 and group 1 = row 2.
				mapGroupRows.put(listKey.size(), listGroupRows); // 分组记录
				listKey.add(mapKey);
			}else {
				List<HashMap> listGroupRows = mapGroupRows.get(nIndex);
				listGroupRows.add(mapRow);  // 填充分组记录
			}
			
		}
		
		// Not reset per group: groups of 2 and 1 rows named "x" get task bexes x-0, x-1, then x-2.
		int iTaskNum = 0;
		Iterator itGroupRows = mapGroupRows.entrySet().iterator();
		while(itGroupRows.hasNext()) {

			Map.Entry element = (Map.Entry)itGroupRows.next();
			List<HashMap> listGroupRows = (List<HashMap> )element.getValue();
			
			// 封装XMLBexs
			XMLBexs xmlBexs = new XMLBexs();
			// Integer.parseInt throws NumberFormatException when thread is not numeric.
			xmlBexs.setThreadNum(Integer.parseInt(sThread));
			for(int i=0;i<listGroupRows.size();i++) {

				XMLBex xmlTaskBex = new XMLBex();
				HashMap mapRow = listGroupRows.get(i);
				String sBex = getExeBex(sExcBex, sBexCol, mapRow);
				xmlTaskBex.putBex(sBex+"-"+iTaskNum++);
				
				// Every column of the row, group columns included, becomes a task parameter. Keys
				// and values are cast to String.
				Iterator itRow = mapRow.entrySet().iterator();
				while(itRow.hasNext()) {
					Map.Entry entryParam = (Map.Entry)itRow.next();
					String sParamKey = (String)entryParam.getKey();
					String sParamValue = (String)entryParam.getValue();
					xmlTaskBex.addParam(sParamKey, sParamValue);
				}
				
				xmlBexs.addBex(xmlTaskBex);
			}
			
			// Groups are dispatched one after another, each batch carrying the thread count set
			// above; the return value of doBexs is not used.
			entry.doBexs(wsRequest, wsResponse, xmlBexs);
		}

	}
	
	/**
	 * Returns the index of the first stored key whose values match the row on every group column,
	 * or -1. A null value matches only another null, so rows missing a group column group
	 * together.
	 */
	int indexOfKey(String[] arrGroup, List<HashMap> listKey, HashMap mapRow) {

		for(int i=0;i<listKey.size();i++) {
			HashMap mapKey = listKey.get(i);
			boolean bEqual = true;
			for(int j=0;j<arrGroup.length;j++) {
				
				String sSource = (String)mapKey.get(arrGroup[j]);
				String sTarget = (String)mapRow.get(arrGroup[j]);
				if(sSource==null ? sTarget!=null : !sSource.equals(sTarget)) {
					bEqual = false;
					break;
				}
			}
			
			if(bEqual)
				return i;		
		}
		
		return -1;
	}
	
	/**
	 * A non-empty exebex applies to every row; otherwise the bex name comes from the row's bexcol
	 * column.
	 */
	String getExeBex(String sExcBex, String sBexCol, HashMap mapRow) {
		
		// An empty exebex counts as unset, the same as null.
		if(sExcBex!=null && !"".equals(sExcBex))
			return sExcBex;
		
		return (String)mapRow.get(sBexCol);
	}
}
