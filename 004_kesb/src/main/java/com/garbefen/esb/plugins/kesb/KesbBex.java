/*
 * Checks bex definitions of the kesb-bex and kesb-java-bex kinds and runs bex calls through a
 * KESBClient handle, returning results into an IResult, an IKcbpResult or straight into the HTTP
 * response. Every run method follows one path: pick a node name, loop up to the node's reconnect
 * count taking a connection, call KESBCLI_BeginWrite, write the parameters (the Java variants send
 * one XML "param" value built by bexParamToXml, objectToXml and escapeCdata), call the program
 * named by lbm, then read a status row whose column 2 is a numeric code and column 3 a message
 * before reading any further result sets. Only the three connection-loss return codes lead to
 * another pass of the loop, after the connection is removed, a sleep and a node switch; every
 * other outcome returns or throws in the same pass. The caller's mapParam is shared state: public
 * defaults, login data and procedure names are written into it and stay there after the call.
 */
package com.garbefen.esb.plugins.kesb;

import com.szkingdom.kesbcli.KESBClient;
import com.szkingdom.kesbcli.KESBInt;
import com.garbefen.core.exception.WsException;
import com.garbefen.core.request.WsHttpServletRequest;
import com.garbefen.core.response.IResult;
import com.garbefen.core.response.WsHttpServletResponse;
import com.garbefen.esb.plugins.kcbp.IKcbpResult;
import com.garbefen.utils.JsonUtil;
import com.garbefen.utils.LogUtil;
import com.garbefen.utils.ProgressUtil;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpSession;

/**
 * Keeps no state of its own: each call works on the mapParam it is given, the inherited factory
 * (which the methods ask for connections, reconnect counts, sleep times and node names) and the
 * inherited mapPublicParam, read as Properties per node name.
 */
public class KesbBex extends KesbModule {

    /**
     * KESB方式,错误判断
     *
     * @param mapBexs  bex属性
     * @param mapProp  属性
     * @param mapParam 参数
     * @return 是否校验通过
     */
    public boolean checkKesbBex(HashMap mapBexs, HashMap mapProp, HashMap mapParam) {

        // The id is used as the key into mapBexs exactly as read, so ids that differ only in
        // letter case count as different bexes.
        String sBex = (String) mapProp.get("id");
        String sLbm = (String) mapProp.get("lbm");

        // 1. bex定义的唯一，在框架内部id不能重复
        if (mapBexs.containsKey(sBex)) {
            // A duplicate id stops the checks here, so at most one problem is logged per call.
            LogUtil.error("编号为[:" + sBex + "]" + "的Bex已经存在,请检查bex配置文件!");
            return false;
        }

        // 2. 是否定义了lbm属性
        if (sLbm == null || sLbm.equals("")) {
            // Only null and the exact empty string fail; a value made of spaces passes because
            // equals compares the text unchanged.
            LogUtil.error("编号[" + sBex + "]类型[kesb-bex]的bex属性[lbm]不能为空!");
            return false;
        }

        // The method only checks; it does not put the id into mapBexs, so the caller has to
        // register the bex for a later duplicate check to find it.
        return true;
    }

    /**
     * KESB方式(JAVA)方式,错误判断
     *
     * @param mapBexs  bex属性
     * @param mapProp  属性
     * @param mapParam 参数
     * @return 是否校验通过
     */
    public boolean checkKesbJavaBex(HashMap mapBexs, HashMap mapProp, HashMap mapParam) {

        String sBex = (String) mapProp.get("id");
        String sLbm = (String) mapProp.get("lbm");
        // A kesb-java-bex needs target and service as well as lbm; the four checks run in order
        // (duplicate id, lbm, target, service) and the first failure ends the call.
        String sTarget = (String) mapProp.get("target");
        String sService = (String) mapProp.get("service");

        // 1. bex定义的唯一，在框架内部id不能重复
        if (mapBexs.containsKey(sBex)) {
            LogUtil.error("编号为[:" + sBex + "]" + "的Bex已经存在,请检查bex配置文件!");
            return false;
        }

        // 2. 是否定义了lbm属性
        if (sLbm == null || sLbm.equals("")) {
            LogUtil.error("编号[" + sBex + "]类型[kesb-java-bex]的bex属性[lbm]不能为空!");
            return false;
        }

        // 3. 是否定义了target属性
        if (sTarget == null || sTarget.equals("")) {
            // Same empty rule as lbm: null or "" fails, blank text passes.
            LogUtil.error("编号[" + sBex + "]类型[kesb-java-bex]的bex属性[target]不能为空!");
            return false;
        }

        // 4. 是否定义了service属性
        if (sService == null || sService.equals("")) {
            LogUtil.error("编号[" + sBex + "]类型[kesb-java-bex]的bex属性[service]不能为空!");
            return false;
        }

        // True means the id is new and lbm, target and service are all non-empty.
        return true;
    }

    /**
     * KESB交易,执行bex
     *
     * @param mapParam WS参数定义
     * @param rs       返回结果(OUT)
     * @throws WsException 异常
     */
    public void doKesbBex(WsHttpServletRequest request, WsHttpServletResponse response, HashMap mapParam, IResult rs) throws WsException {

        // 1. 获取bex属性参数
        HashMap mapProp = (HashMap) mapParam.get("bexproperty");
        // mapProp holds the bex definition; a missing "bexproperty" entry makes it null and the
        // first get throws NullPointerException.
        Object oPackageName = mapProp.get("package");
        Object oProcedureName = mapProp.get("procedure");
        // A comma list of column names; a column is read as raw bytes when its name is one of
        // them. With "photo,memo", columns "memo" and "photo" match and "to" does not.
        Object oReadByteField = mapProp.get("readbytefield");

        // 2. set procedure变量
        if (oPackageName != null && oProcedureName != null) {
            // Both names must be present for any of this to happen. They are lowercased, so PKG_Q
            // and GetList are stored as pkg_q and getlist, and because these keys are not in the
            // skip list of the parameter loop they are also sent to the middleware.
            mapParam.put("package", oPackageName.toString().toLowerCase());
            mapParam.put("procedure", oProcedureName.toString().toLowerCase());

            // 3.根据procedure，取出参数
            String sProcParam = getProcParam(oPackageName.toString().toLowerCase(), oProcedureName.toString().toLowerCase());
            // procparam holds what getProcParam returns for the lowercased pair and is sent as an
            // ordinary parameter too.
            mapParam.put("procparam", sProcParam);
        }

        // 实现分页查询[start]
        int nStartRow = 0;
        // These bounds only act when checkPagination returns true; otherwise the skip test below
        // is never true and every row is kept, so 1000 is not a row cap.
        int nEndRow = 1000;
        // 检查分页参数
        boolean bJavaPagination = checkPagination(mapParam, mapProp);
        if (bJavaPagination) {
            // Once checkPagination says yes, pageNumber and pageSize must be present with integer
            // text; text such as "a" throws NumberFormatException.
            Integer nPageNumber = new Integer(mapParam.get("pageNumber").toString());
            Integer nPageSize = new Integer(mapParam.get("pageSize").toString());
            // Rows are numbered from 0 and kept when start <= index < end. Page 3 of size 20 gives
            // start 40 and end 60, keeping rows 40 to 59; page 0 gives start -20 and end 0, so no
            // row is kept.
            nStartRow = (nPageNumber - 1) * nPageSize;
            nEndRow = nPageNumber * nPageSize;
        }
        // 实现分页查询[end]

        // 4. 获取kesb连接
        String sKesb = (String) mapProp.get("kesb");
        // Node order: the bex property "kesb", then the session attribute "kesb" when there is a
        // request, then the factory default. The empty check only covers the fallbacks, so an
        // empty "kesb" property is used as it is.
        if (sKesb == null) {
            if (request != null) {
                HttpSession session = request.getSession();
                sKesb = (String) session.getAttribute("kesb");
            }
            if (sKesb == null) {
                sKesb = factory.getDefaultNode();
            }
            if (sKesb == null || "".equals(sKesb))
                throw new WsException("参数[kesb]不能为空!");
        }
        // Looked up once for the first node; if a retry switches nodes below, the defaults of this
        // first node are still the ones merged.
        Properties publicParamProps = mapPublicParam.get(sKesb);

        LogUtil.info("获取连接kesb = " + sKesb + " lbm = " + (String) mapProp.get("lbm"));
        // The loop runs at most iReConnect times; a count of 0 or less skips it and the call ends
        // with the connection failure message at the bottom. Only a retryable connection error
        // lets the loop go round again.
        int iReConnect = factory.getReConnect(sKesb);
        while (iReConnect-- > 0) {
            // On a retry sKesb may already be the node returned by changeDefaultNode, so the
            // connection comes from that node.
            Connection conn = factory.getConnection(sKesb);
            long handle = conn.getHandle();
            LogUtil.info("handle = " + conn.getHandle());
            // 连接成功
            if (handle != -1) {
                KESBClient pKESBCli = new KESBClient();
                // A new KESBClient is made for each attempt, and BeginWrite is called on the
                // handle before any value is set.
                pKESBCli.KESBCLI_BeginWrite(conn.getHandle());

                // 5.1 为调用Bex设置默认参数(可覆盖)
                if (publicParamProps != null)
                    mapParam.putAll(publicParamProps);
                // Merge order sets priority: public defaults first, then session login info, so
                // login info wins on a shared key, and both overwrite values the caller put in
                // mapParam under the same key. The merged entries stay in mapParam after the call
                // and are merged again on a retry.
                if (request != null) {
                    HttpSession session = request.getSession();
                    HashMap mapKcbpLoginInfo = (HashMap) session.getAttribute("kcbplogininfo");
                    if (mapKcbpLoginInfo != null)
                        mapParam.putAll(mapKcbpLoginInfo);
                } else {
                    // Without a request, login data comes from the "servicelogininfo" map: custid
                    // feeds both g_userid and g_operid and ipaddress feeds g_stationaddr, each
                    // falling back to "0"; custid 8801 gives "8801" for both ids. The
                    // servicelogininfo entry itself is not skipped by the loop below, so it is
                    // sent as its toString text.
                    if (mapParam.get("servicelogininfo") != null) {
                        Map loginMap = (Map) mapParam.get("servicelogininfo");
                        LogUtil.info("==WS_SERVICE_LOGIN_INFO.custid" + loginMap.get("custid"));
                        LogUtil.info("==WS_SERVICE_LOGIN_INFO.ipaddress" + loginMap.get("ipaddress"));
                        mapParam.put("g_userid", loginMap.get("custid") == null ? "0" : loginMap.get("custid").toString());
                        mapParam.put("g_operid", loginMap.get("custid") == null ? "0" : loginMap.get("custid").toString());
                        mapParam.put("g_stationaddr", loginMap.get("ipaddress") == null ? "0" : loginMap.get("ipaddress").toString());
                    }
                }

                // 5.2 为调用Bex设置定义的lbm字段
                pKESBCli.KESBCLI_SetValue(conn.getHandle(), "g_funcid", (String) mapProp.get("lbm"));
                // g_funcid is set from lbm before the loop, so a "g_funcid" key in mapParam is
                // written again afterwards with its own value.
                LogUtil.info("g_funcid:" + (String) mapProp.get("lbm"));

                // 5.3 为调用设置参数
                Iterator itMap = mapParam.entrySet().iterator();
                // HashMap order is not defined, so parameters go out in no fixed order. Keys
                // bexno, realbexno, bexproperty and xmlbex, in any letter case, are skipped, and
                // so are null values.
                while (itMap.hasNext()) {
                    Map.Entry element = (Map.Entry) itMap.next();
                    String strKey = element.getKey().toString();
                    Object oValue = element.getValue();
                    if (strKey.equalsIgnoreCase("bexno") || strKey.equalsIgnoreCase("realbexno") || strKey.equalsIgnoreCase("bexproperty") || strKey.equalsIgnoreCase("xmlbex"))
                        continue;
                    if (oValue != null) {
                        // A stream is sent as all its remaining bytes. mark and reset return it to
                        // where it was, so a retry or a later reader sees the same data: a 10-byte
                        // stream at position 0 sends 10 bytes and ends at position 0 again.
                        if (oValue instanceof ByteArrayInputStream) {
                            ByteArrayInputStream in = (ByteArrayInputStream) oValue;
                            byte[] buff;
                            int nSize = in.available();
                            buff = new byte[nSize];
                            in.mark(nSize);
                            in.read(buff, 0, nSize);
                            in.reset();
                            LogUtil.info(strKey + ":blob");
                            pKESBCli.KESBCLI_SetVal(conn.getHandle(), strKey, buff, nSize);
                        } else if (oValue instanceof byte[]) {
                            // Byte arrays go out unchanged; the log line decodes them with the
                            // platform default charset.
                            byte[] buff = (byte[]) oValue;
                            int nSize = buff.length;
                            LogUtil.info(strKey + ":" + new String(buff));
                            pKESBCli.KESBCLI_SetVal(conn.getHandle(), strKey, buff, nSize);
                        } else {
                            // Anything else is sent as its toString text, so Integer 42 becomes
                            // "42" and a Boolean becomes "true" or "false".
                            String strValue = oValue.toString();
                            LogUtil.info(strKey + ":" + strValue);
                            pKESBCli.KESBCLI_SetValue(conn.getHandle(), strKey, strValue);
                        }
                    }
                }

                // 5.4 调用中间件bex
                String sLbm = (String) mapProp.get("lbm");

                // A null lbm throws WsException here, after the parameters were already written to
                // the handle.
                if (sLbm == null || sLbm == "")
                    throw new WsException("参数[lbm]不能为空!");

                // A return of 0 means the middleware ran the program; a non-zero value is a
                // middleware error, separate from the business status read later.
                int ret = pKESBCli.KESBCLI_CallProgramAndCommit(handle, sLbm, "");

                // 6. 处理调用结果
                // 6.1 调用错误(中间件异常)
                if (ret != 0) {
                    // (重连接)
                    if (ret == KCXP_RC_CONNECTION_BROKEN || ret == KCXP_RC_CONNECTION_STOPPING || ret == KCXP_RC_HCONN_ERROR) {
                        // For the three connection-loss codes the connection is removed rather
                        // than released, the node's sleep time is waited out, and the loop moves
                        // on. An interrupt ends the wait early and restores the interrupt flag;
                        // the retry still goes ahead.
                        try {
                            factory.removeConnection(conn);
                            LogUtil.info("获取连接kesb = " + sKesb + "失败,请检查结点【" + factory.getServer(sKesb) + "】上的KESB服务是否正常");
                            int iSleepTime = factory.getSleepTime(sKesb);
                            Thread.sleep(iSleepTime);
                        } catch (InterruptedException e) {
                            Thread.currentThread().interrupt();
                        }
                        // changeDefaultNode gives the node for the next attempt; its return value
                        // replaces sKesb.
                        sKesb = factory.changeDefaultNode(sKesb);

                    } else {
                        // Any other middleware error ends the call: the error text is read from
                        // the handle first, then the connection is removed.
                        rs.failed("KCBPCLI_CallProgramAndCommit error : " + pKESBCli.KESBCLI_GetErrorMsg(handle));
                        factory.removeConnection(conn);
                        return;
                    }
                    // 6.2 调用正常(中间件返回)
                } else {
                    // RsOpen opens the answer; its first row is the status row, where column 2 is
                    // the numeric status code and column 3 the message.
                    pKESBCli.KESBCLI_RsOpen(handle);
                    if (pKESBCli.KESBCLI_SQLFetch(handle) == 0) {
                        String sErrorCode = pKESBCli.KESBCLI_RsGetCol(handle, 2);
                        // The status must be integer text, otherwise NumberFormatException ends
                        // the call.
                        int bpReturnCode = Integer.parseInt(sErrorCode);

                        // Cursor and connection are let go before rs is filled. Codes 2 to 9 set
                        // return code, error code and message without calling failed; any other
                        // non-zero code, such as 1, 10 or -1, sets the return code and calls
                        // failed. Status 5 thus gives error code "5" with its message.
                        if (bpReturnCode != 0) {
                            String sErrorMsg = pKESBCli.KESBCLI_RsGetCol(handle, 3);
                            pKESBCli.KESBCLI_SQLCloseCursor(handle);
                            factory.releaseConnection(conn);
                            if (bpReturnCode >= 2 && bpReturnCode < 10) {
                                rs.setReturnCode(sErrorCode);
                                rs.setErrorCode(sErrorCode);
                                rs.setErrorMessage(sErrorMsg);
                            } else {
                                rs.setReturnCode(sErrorCode);
                                rs.failed(sErrorMsg);
                            }
                            return;
                        }

                        rs.setReturnCode(sErrorCode);
                        // Status 0: the return code is "0" and column 3 becomes the success
                        // message.
                        rs.successful(pKESBCli.KESBCLI_RsGetCol(handle, 3));

                        // One inner list per further result set, in the order the middleware
                        // returns them.
                        List<List<HashMap<String, String>>> listResult = new ArrayList<List<HashMap<String, String>>>();
                        // 包含多个结果集
                        while (pKESBCli.KESBCLI_SQLMoreResults(handle) == 0) {
                            //得到所有列名,逗号分割
                            String[] colNames = pKESBCli.KESBCLI_RsGetColNames(handle, 1500).split(",");
                            // Counts every fetched row of this set, kept or skipped, so after the
                            // loop it holds the set's total row count.
                            int iResultNum = 0;
                            List<HashMap<String, String>> listRows = new ArrayList<HashMap<String, String>>();
                            // 包含多个行
                            while (pKESBCli.KESBCLI_SQLFetch(handle) == 0) {
                                // Rows outside the page are counted but not read. With start 40
                                // and end 60, rows 0 to 39 and from 60 on only advance the
                                // counter.
                                if (bJavaPagination && (iResultNum < nStartRow || iResultNum >= nEndRow)) {
                                    iResultNum++;
                                    continue;
                                }
                                // LinkedHashMap keeps the columns in result-set order.
                                HashMap<String, String> mapRow = new LinkedHashMap<String, String>();
                                // 包含多个列
                                for (int i = 0; i < colNames.length; i++) {
                                    // The match uses the column name as returned, before
                                    // lowercasing or trimming, so letter case must agree with
                                    // readbytefield; the map key is the lowercased, trimmed name.
                                    if (oReadByteField != null && ("," + oReadByteField + ",").indexOf("," + colNames[i] + ",") >= 0) {
                                        KESBInt pRet = new KESBInt();
                                        // Columns are numbered from 1 in these calls, hence i + 1.
                                        // The raw bytes are then decoded as GBK.
                                        byte[] buf = pKESBCli.KESBCLI_RsGetVal(handle, i + 1, pRet);
                                        try {
                                            mapRow.put(colNames[i].toLowerCase().trim(), new String(buf, "GBK"));
                                        } catch (UnsupportedEncodingException e) {
                                            // If GBK could not be used, this column would be left
                                            // out of the row and the rest still filled.
                                            e.printStackTrace();
                                        }
                                    } else {
                                        // Other columns are read as text.
                                        mapRow.put(colNames[i].toLowerCase().trim(), pKESBCli.KESBCLI_RsGetCol(handle, i + 1));
                                    }
                                }
                                listRows.add(mapRow);
                                iResultNum++;
                            }
                            // With paging, the first kept row gets "row_count" set to the total
                            // counted rows, stored as an Integer through the raw Map. 95 rows on
                            // page 2 of size 20 keep rows 20 to 39 and mark the first of them with
                            // 95. An empty page gets no count.
                            if (bJavaPagination && listRows.size() > 0) {
                                Map mapFirstRow = listRows.get(0);
                                mapFirstRow.put("row_count", iResultNum);
                            }
                            // An empty set is still added as an empty list.
                            listResult.add(listRows);
                        }
                        // One set gives result type 4 with a row list; two or more give type 6
                        // with a list of row lists; no further set leaves type and result unset.
                        if (listResult.size() == 1) {
                            rs.setResType(4);
                            rs.setResult(listResult.get(0));
                        }
                        if (listResult.size() > 1) {
                            rs.setResType(6);
                            rs.setResult(listResult);
                        }
                    } else {
                        // No status row: the connection is released and rs fails.
                        LogUtil.info("release handle = " + conn.getHandle());
                        factory.releaseConnection(conn);
                        rs.failed("KCBPCLI_SQLFetch error");
                        return;
                    }
                    // Normal end: cursor closed, connection released, and the return stops the
                    // retry loop.
                    pKESBCli.KESBCLI_SQLCloseCursor(handle);
                    LogUtil.info("release handle = " + conn.getHandle());
                    factory.releaseConnection(conn);
                    return;
                }
            } else {
                // An unopened handle fails rs and returns without retry.
                rs.failed("kesb中间件未开启或连接数不够");
                return;
            }
        }
        // Reached only when every attempt ended in a connection-loss code, or when the reconnect
        // count allowed none.
        rs.failed("获取连接失败,可能是KESB中间件未启动或网络异常");
    }


    /**
     * KESB交易,执行bex,进度条方式
     *
     * @param mapParam WS参数定义
     * @param rs       返回结果(OUT)
     * @throws WsException 异常
     */
    public void doKcbpProgressBex(WsHttpServletRequest request, WsHttpServletResponse response, HashMap mapParam, IResult rs) throws WsException {

        // Streams progress rows to the response as they are fetched instead of collecting them. An
        // IOException from sending is thrown as a WsException.
        try {
            // 1. 获取bex属性参数
            HashMap mapProp = (HashMap) mapParam.get("bexproperty");

            // 2. 获取kcbp连接
            String sKcbp = (String) mapProp.get("kcbp");
            // Same node order as doKesbBex but under the key and session attribute "kcbp"; an
            // empty property value is again used as it is.
            if (sKcbp == null) {
                if (request != null) {
                    HttpSession session = request.getSession();
                    sKcbp = (String) session.getAttribute("kcbp");
                }
                if (sKcbp == null) {
                    sKcbp = factory.getDefaultNode();
                }
                if (sKcbp == null || "".equals(sKcbp))

                    throw new WsException("参数[kcbp]不能为空!");
            }
            Properties publicParamProps = mapPublicParam.get(sKcbp);

            // Retry rules match doKesbBex: only the three connection-loss codes loop again.
            int iReConnect = factory.getReConnect(sKcbp);
            while (iReConnect-- > 0) {
                Connection conn = factory.getConnection(sKcbp);
                long handle = conn.getHandle();
                LogUtil.info("handle = " + conn.getHandle());
                // 连接成功
                if (handle != -1) {
                    KESBClient pKESBCli = new KESBClient();
                    pKESBCli.KESBCLI_BeginWrite(conn.getHandle());

                    // 3.1 为调用Bex设置默认参数(可覆盖)
                    if (publicParamProps != null)
                        mapParam.putAll(publicParamProps);
                    if (request != null) {
                        HttpSession session = request.getSession();
                        // Login info comes from the session attribute named by sLoginInfo and is
                        // merged after the public defaults, so it wins on shared keys. Without a
                        // request nothing is added.
                        HashMap mapLoginInfo = (HashMap) session.getAttribute(sLoginInfo);
                        if (mapLoginInfo != null)
                            mapParam.putAll(mapLoginInfo);
                    }

                    // 3.2 为调用Bex设置定义的lbm字段
                    pKESBCli.KESBCLI_SetValue(conn.getHandle(), "g_funcid", (String) mapProp.get("lbm"));
                    // g_funcid comes from lbm; this method has no null check on lbm and passes it
                    // to the call as it is.
                    LogUtil.info("g_funcid:" + (String) mapProp.get("lbm"));

                    // 3.3 为调用设置参数
                    Iterator itMap = mapParam.entrySet().iterator();
                    // Same parameter rules as doKesbBex: four framework keys skipped, nulls
                    // skipped, streams left re-readable, other values sent as text.
                    while (itMap.hasNext()) {
                        Map.Entry element = (Map.Entry) itMap.next();
                        String strKey = element.getKey().toString();
                        Object oValue = element.getValue();
                        if (strKey.equalsIgnoreCase("bexno") || strKey.equalsIgnoreCase("realbexno") || strKey.equalsIgnoreCase("bexproperty") || strKey.equalsIgnoreCase("xmlbex"))
                            continue;
                        if (oValue != null) {
                            if (oValue instanceof ByteArrayInputStream) {
                                ByteArrayInputStream in = (ByteArrayInputStream) oValue;
                                byte[] buff;
                                int nSize = in.available();
                                buff = new byte[nSize];
                                in.mark(nSize);
                                in.read(buff, 0, nSize);
                                in.reset();
                                LogUtil.info(strKey + ":blob");
                                pKESBCli.KESBCLI_SetVal(conn.getHandle(), strKey, buff, nSize);
                            } else if (oValue instanceof byte[]) {
                                byte[] buff = (byte[]) oValue;
                                int nSize = buff.length;
                                LogUtil.info(strKey + ":" + new String(buff));
                                pKESBCli.KESBCLI_SetVal(conn.getHandle(), strKey, buff, nSize);
                            } else {
                                String strValue = oValue.toString();
                                LogUtil.info(strKey + ":" + strValue);
                                pKESBCli.KESBCLI_SetValue(conn.getHandle(), strKey, strValue);
                            }
                        }
                    }

                    // 3.4 调用中间件bex
                    String sLbm = (String) mapProp.get("lbm");

                    LogUtil.info("---------------------" + sLbm + "---------------------");
                    int ret = pKESBCli.KESBCLI_CallProgramAndCommit(handle, sLbm, "");

                    // 4. 处理调用结果
                    // 4.1 调用错误(中间件异常)
                    if (ret != 0) {
                        // (重连接)
                        if (ret == KCXP_RC_CONNECTION_BROKEN || ret == KCXP_RC_CONNECTION_STOPPING || ret == KCXP_RC_HCONN_ERROR) {
                            try {
                                factory.removeConnection(conn);
                                LogUtil.info("获取连接kcbp = " + sKcbp + "失败,请检查结点【" + factory.getServer(sKcbp) + "】上的KCXP服务是否正常");
                                int iSleepTime = factory.getSleepTime(sKcbp);
                                Thread.sleep(iSleepTime);
                            } catch (InterruptedException e) {
                                // The interrupt flag is restored and the retry still happens.
                                Thread.currentThread().interrupt();
                            }
                            sKcbp = factory.changeDefaultNode(sKcbp);

                        } else {
                            // A non-retryable middleware error throws WsException instead of
                            // filling rs; the text is read before the connection is removed.
                            String sErrorMsg = pKESBCli.KESBCLI_GetErrorMsg(handle);
                            factory.removeConnection(conn);
                            throw new WsException("KCBPCLI_CallProgramAndCommit error : " + sErrorMsg);
                        }
                        // 4.2 调用正常(中间件返回)
                    } else {
                        // As before, the first row is the status row.
                        pKESBCli.KESBCLI_RsOpen(handle);
                        if (pKESBCli.KESBCLI_SQLFetch(handle) == 0) {
                            int bpReturnCode = Integer.parseInt(pKESBCli.KESBCLI_RsGetCol(handle, 2));
                            // A non-zero status is sent to the client as a single row with
                            // returncode "1" and the status message as returnmsg; rs is not
                            // touched.
                            if (bpReturnCode != 0) {
                                String sErrorMsg = pKESBCli.KESBCLI_RsGetCol(handle, 3);
                                pKESBCli.KESBCLI_SQLCloseCursor(handle);
                                factory.releaseConnection(conn);
                                List<HashMap<String, String>> listRows = new ArrayList<HashMap<String, String>>();
                                HashMap<String, String> mapRow = new LinkedHashMap<String, String>();
                                mapRow.put("returncode", "1");
                                mapRow.put("returnmsg", sErrorMsg);
                                listRows.add(mapRow);
                                // send may throw IOException, which the outer catch turns into a
                                // WsException.
                                response.send(mapParam, listRows);
                                return;
                            }
                            // Every further result set is read row by row, and each row is sent as
                            // soon as it is fetched rather than collected.
                            while (pKESBCli.KESBCLI_SQLMoreResults(handle) == 0) {
                                // 包含多个行
                                while (pKESBCli.KESBCLI_SQLFetch(handle) == 0) {
                                    String sType = pKESBCli.KESBCLI_RsGetColByName(handle, "type");
                                    // Rows with type "0" are skipped. Any other row goes out as
                                    // its own one-row list with returncode "2" and the type, code,
                                    // color and percent columns; the msg column is added as
                                    // returnmsg unless type is "10". A type "3" row thus carries
                                    // returnmsg and a type "10" row does not.
                                    if (!sType.equals("0")) {
                                        List<HashMap<String, String>> listRows = new ArrayList<HashMap<String, String>>();
                                        HashMap<String, String> mapRow = new LinkedHashMap<String, String>();
                                        mapRow.put("returncode", "2");
                                        mapRow.put("type", sType);
                                        mapRow.put("code", pKESBCli.KESBCLI_RsGetColByName(handle, "code"));
                                        mapRow.put("color", pKESBCli.KESBCLI_RsGetColByName(handle, "color"));
                                        mapRow.put("percent", pKESBCli.KESBCLI_RsGetColByName(handle, "percent"));
                                        if (!sType.equals("10")) {
                                            mapRow.put("returnmsg", pKESBCli.KESBCLI_RsGetColByName(handle, "msg"));
                                        }
                                        listRows.add(mapRow);
                                        try {
                                            response.send(mapParam, listRows);
                                        } catch (IOException e) {
                                            // If the client cannot be written to, the cursor is
                                            // closed and the connection released before the
                                            // IOException moves on to the outer catch.
                                            pKESBCli.KESBCLI_SQLCloseCursor(handle);
                                            factory.releaseConnection(conn);
                                            throw e;
                                        }
                                    }

                                }
                            }
                            // All sets sent: close, release and stop the loop.
                            pKESBCli.KESBCLI_SQLCloseCursor(handle);
                            LogUtil.info("release handle = " + conn.getHandle());
                            factory.releaseConnection(conn);
                            return;
                        } else {
                            LogUtil.info("release handle = " + conn.getHandle());
                            factory.releaseConnection(conn);
                            // No status row: after release, ShowError_Detail reports the error
                            // through the response.
                            ProgressUtil.ShowError_Detail(response, mapParam, "KCBPCLI_SQLFetch error");
                            return;
                        }
                    }
                } else {
                    // 连接失败
                    ProgressUtil.ShowError_Detail(response, mapParam, "kcbp中间件未开启或连接数不够");
                    // An unopened handle is reported through the response and ends the call
                    // without retry.
                    return;
                }
            }
            // Attempts used up: this method throws rather than failing rs.
            throw new WsException("获取连接失败,可能是KCXP中间件未启动或网络异常");
        } catch (IOException e) {
            // The WsException carries the IOException message and keeps it as cause.
            throw (WsException) new WsException(e.getMessage()).initCause(e);
        }
    }


    /**
     * KESB,执行bex,返回二进制流
     *
     * @param mapParam WS参数定义
     * @param rs       返回结果(OUT)
     * @throws WsException 异常
     */
    public void doKesbBlobBex(WsHttpServletRequest request, WsHttpServletResponse response, HashMap mapParam, IResult rs) throws WsException {

        // Writes the file from the result straight to the response body. An IOException is thrown
        // as a WsException.
        try {
            // 1. 获取bex属性参数
            HashMap mapProp = (HashMap) mapParam.get("bexproperty");

            // 2. 获取kesb连接
            String sKesb = (String) mapProp.get("kesb");
            // Node order: property "kesb", then session attribute "kesb" when there is a request,
            // then the factory default.
            if (sKesb == null) {
                if (request != null) {
                    HttpSession session = request.getSession();
                    sKesb = (String) session.getAttribute("kesb");
                }
                if (sKesb == null) {
                    sKesb = factory.getDefaultNode();
                }
                if (sKesb == null || "".equals(sKesb))

                    throw new WsException("参数[kesb]不能为空!");
            }
            Properties publicParamProps = mapPublicParam.get(sKesb);

            // Same retry loop as doKesbBex; only connection-loss codes retry.
            int iReConnect = factory.getReConnect(sKesb);
            while (iReConnect-- > 0) {
                Connection conn = factory.getConnection(sKesb);
                // Here an unopened handle (-1) throws WsException instead of failing rs.
                long handle = conn.getHandle();
                // 连接失败
                if (handle == -1)
                    throw new WsException("kcbp中间件未开启或连接数不够");

                KESBClient pKESBCli = new KESBClient();
                pKESBCli.KESBCLI_BeginWrite(conn.getHandle());

                // 3.1 为调用Bex设置默认参数(可覆盖)
                if (publicParamProps != null)
                    mapParam.putAll(publicParamProps);
                if (request != null) {
                    HttpSession session = request.getSession();
                    // Login info from the sLoginInfo session attribute overrides the public
                    // defaults merged just before.
                    HashMap mapLoginInfo = (HashMap) session.getAttribute(sLoginInfo);
                    if (mapLoginInfo != null)
                        mapParam.putAll(mapLoginInfo);
                }

                // 3.2 为调用Bex设置定义的lbm字段
                pKESBCli.KESBCLI_SetValue(conn.getHandle(), "g_funcid", (String) mapProp.get("lbm"));
                LogUtil.info("g_funcid:" + (String) mapProp.get("lbm"));

                // 3.3 为调用设置参数
                Iterator itMap = mapParam.entrySet().iterator();
                // Same parameter rules as doKesbBex.
                while (itMap.hasNext()) {
                    Map.Entry element = (Map.Entry) itMap.next();
                    String strKey = element.getKey().toString();
                    Object oValue = element.getValue();
                    if (strKey.equalsIgnoreCase("bexno") || strKey.equalsIgnoreCase("realbexno") || strKey.equalsIgnoreCase("bexproperty") || strKey.equalsIgnoreCase("xmlbex"))
                        continue;
                    if (oValue != null) {
                        if (oValue instanceof ByteArrayInputStream) {
                            ByteArrayInputStream in = (ByteArrayInputStream) oValue;
                            byte[] buff;
                            int nSize = in.available();
                            buff = new byte[nSize];
                            in.mark(nSize);
                            in.read(buff, 0, nSize);
                            in.reset();
                            LogUtil.info(strKey + ":blob");
                            pKESBCli.KESBCLI_SetVal(conn.getHandle(), strKey, buff, nSize);
                        } else if (oValue instanceof byte[]) {
                            byte[] buff = (byte[]) oValue;
                            int nSize = buff.length;
                            LogUtil.info(strKey + ":" + new String(buff));
                            pKESBCli.KESBCLI_SetVal(conn.getHandle(), strKey, buff, nSize);
                        } else {
                            String strValue = oValue.toString();
                            LogUtil.info(strKey + ":" + strValue);
                            pKESBCli.KESBCLI_SetValue(conn.getHandle(), strKey, strValue);
                        }
                    }
                }

                // 3.4 调用中间件bex
                String sLbm = (String) mapProp.get("lbm");
                // A null lbm throws before the call.
                if (sLbm == null || sLbm == "")
                    throw new WsException("参数[lbm]不能为空!");

                int ret = pKESBCli.KESBCLI_CallProgramAndCommit(handle, sLbm, "");

                // 4. 处理调用结果
                // 4.1 调用错误(中间件异常)
                if (ret != 0) {
                    // (重连接)
                    if (ret == KCXP_RC_CONNECTION_BROKEN || ret == KCXP_RC_CONNECTION_STOPPING || ret == KCXP_RC_HCONN_ERROR) {
                        // Connection-loss codes: remove, wait the node's sleep time, switch node
                        // and retry; an interrupt restores the flag and still retries.
                        try {
                            factory.removeConnection(conn);
                            LogUtil.info("获取连接kesb = " + sKesb + "失败,请检查结点【" + factory.getServer(sKesb) + "】上的KESB服务是否正常");
                            int iSleepTime = factory.getSleepTime(sKesb);
                            Thread.sleep(iSleepTime);
                        } catch (InterruptedException e) {
                            Thread.currentThread().interrupt();
                        }
                        sKesb = factory.changeDefaultNode(sKesb);

                    } else {
                        // Other middleware errors fail rs with the handle's error text and then
                        // remove the connection.
                        rs.failed("KCBPCLI_CallProgramAndCommit error : " + pKESBCli.KESBCLI_GetErrorMsg(handle));
                        factory.removeConnection(conn);
                        return;
                    }
                    // 4.2 调用正常(中间件返回)
                } else {
                    // First row is the status row: column 2 code, column 3 message.
                    pKESBCli.KESBCLI_RsOpen(handle);
                    if (pKESBCli.KESBCLI_SQLFetch(handle) == 0) {
                        int bpReturnCode = Integer.parseInt(pKESBCli.KESBCLI_RsGetCol(handle, 2));
                        // A non-zero status fails rs with the status message and writes nothing.
                        if (bpReturnCode != 0) {
                            rs.failed(pKESBCli.KESBCLI_RsGetCol(handle, 3));
                            pKESBCli.KESBCLI_SQLCloseCursor(handle);
                            factory.releaseConnection(conn);
                            return;
                        }

                        // Each further result set contributes only its first row. Column 1 is the
                        // file name, 2 the content type, 3 the size as text and 4 the file bytes.
                        // A second set with a row adds another set of headers and appends its
                        // bytes to the same body.
                        while (pKESBCli.KESBCLI_SQLMoreResults(handle) == 0) {
                            if (pKESBCli.KESBCLI_SQLFetch(handle) == 0) {
                                String sFileName = pKESBCli.KESBCLI_RsGetCol(handle, 1);
                                String sFileType = pKESBCli.KESBCLI_RsGetCol(handle, 2);
                                String sFileSize = pKESBCli.KESBCLI_RsGetCol(handle, 3);
                                KESBInt pRet = new KESBInt();
                                // Column 4 is read as raw bytes through a fresh KESBInt.
                                byte[] buf = pKESBCli.KESBCLI_RsGetVal(handle, 4, pRet);

                                // The name is turned into GB2312 bytes and those bytes are read
                                // back as ISO-8859-1, one character per byte, so the header
                                // carries the GB2312 bytes unchanged: a two-byte Chinese character
                                // becomes two header characters. An UnsupportedEncodingException
                                // here is an IOException and is wrapped by the outer catch.
                                response.addHeader("Content-Disposition", "attachment;filename=" + new String(sFileName.getBytes("GB2312"), "ISO_8859_1"));
                                response.setContentType(sFileType);
                                try {
                                    // The size comes from column 3 as text. A non-numeric value throws
                                    // NumberFormatException, which fails the bex.
                                    response.setContentLength(new Integer(sFileSize));
                                    // The whole buffer is written whatever size column 3 gave.
                                    response.getOutputStream().write(buf);
                                } catch (IOException | NumberFormatException e) {
                                    // On a write or size error the cursor is closed and the
                                    // connection released before the WsException, with the
                                    // original cause, is thrown.
                                    pKESBCli.KESBCLI_SQLCloseCursor(handle);
                                    factory.releaseConnection(conn);
                                    throw (WsException) new WsException(e.getMessage()).initCause(e);
                                }
                            }
                        }
                        // After all sets the cursor is closed and the connection released; on
                        // success rs is not set, the result is the response body.
                        pKESBCli.KESBCLI_SQLCloseCursor(handle);
                        factory.releaseConnection(conn);
                        return;
                    } else {
                        // No status row: fails rs and writes nothing.
                        factory.releaseConnection(conn);
                        rs.failed("KESBCLI_SQLFetch error");
                        return;
                    }
                }
            }
            // Attempts used up: throws WsException.
            throw new WsException("获取连接失败,可能是KCXP中间件未启动或网络异常");
        } catch (IOException e) {
            // Wraps IOExceptions from header encoding or writing with the cause kept.
            throw (WsException) new WsException(e.getMessage()).initCause(e);
        }
    }

    /**
     * KESB交易,执行bex
     *
     * @param mapParam WS参数定义
     * @param rs       返回结果(OUT)
     * @throws WsException 异常
     */
    @Override
    public void doKesbBex(HashMap mapParam, IKcbpResult rs) throws WsException {

        // 1. 获取bex属性参数
        HashMap mapProp = (HashMap) mapParam.get("bexproperty");
        // This variant reports through IKcbpResult: error code 1 is set when a status row is read
        // and 0 on each failure path below.
        Object oPackageName = mapProp.get("package");
        Object oProcedureName = mapProp.get("procedure");
        // Same comma-list matching for raw-byte columns as in the other doKesbBex.
        Object oReadByteField = mapProp.get("readbytefield");

        // 2. set procedure变量
        if (oPackageName != null && oProcedureName != null) {
            Object oPageNumber = mapParam.get("pageNumber");
            Object oPageSize = mapParam.get("pageSize");
            if (oPageNumber != null && oPageSize != null) {
                mapParam.put("pageNumber", oPageNumber);
                mapParam.put("pageSize", oPageSize);
            }
            // Package and procedure are lowercased and, with procparam, sent as parameters because
            // they are not skipped by the loop.
            mapParam.put("package", oPackageName.toString().toLowerCase());
            mapParam.put("procedure", oProcedureName.toString().toLowerCase());
            // 3.根据procedure，取出参数
            String sProcParam = getProcParam(oPackageName.toString().toLowerCase(), oProcedureName.toString().toLowerCase());
            mapParam.put("procparam", sProcParam);
        }

        // 实现分页查询[start]
        int nStartRow = 0;
        // Same paging window: applied only when checkPagination returns true; otherwise all rows
        // are kept.
        int nEndRow = 1000;
        // 检查分页参数
        boolean bJavaPagination = checkPagination(mapParam, mapProp);
        if (bJavaPagination) {
            Integer nPageNumber = new Integer(mapParam.get("pageNumber").toString());
            Integer nPageSize = new Integer(mapParam.get("pageSize").toString());
            // Page 2 of size 50 gives start 50 and end 100, keeping rows 50 to 99.
            nStartRow = (nPageNumber - 1) * nPageSize;
            nEndRow = nPageNumber * nPageSize;
        }
        // 实现分页查询[end]

        // 4. 获取kesb连接
        String sKesb = (String) mapProp.get("kesb");
        // No request here, so the node is the bex property "kesb" or else the factory default.
        if (sKesb == null) {
            sKesb = factory.getDefaultNode();
            if (sKesb == null || "".equals(sKesb))
                throw new WsException("参数[kesb]不能为空!");
        }
        Properties publicParamProps = mapPublicParam.get(sKesb);

        // Up to iReConnect attempts; only connection-loss codes go round again.
        int iReConnect = factory.getReConnect(sKesb);
        while (iReConnect-- > 0) {
            Connection conn = factory.getConnection(sKesb);
            long handle = conn.getHandle();
            // 连接成功
            if (handle != -1) {
                KESBClient pKESBCli = new KESBClient();
                pKESBCli.KESBCLI_BeginWrite(conn.getHandle());

                // 5.1 为调用Bex设置默认参数(可覆盖)
                if (publicParamProps != null)
                    mapParam.putAll(publicParamProps);

                // 5.2 为调用设置参数
                Iterator itMap = mapParam.entrySet().iterator();
                // Only the public defaults were merged; this variant adds no login info and sets
                // no g_funcid. Parameters follow the same skip and type rules as doKesbBex, but
                // stream values are sent without a log line.
                while (itMap.hasNext()) {
                    Map.Entry element = (Map.Entry) itMap.next();
                    String strKey = element.getKey().toString();
                    Object oValue = element.getValue();
                    if (strKey.equalsIgnoreCase("bexno") || strKey.equalsIgnoreCase("realbexno") || strKey.equalsIgnoreCase("bexproperty") || strKey.equalsIgnoreCase("xmlbex"))
                        continue;
                    if (oValue != null) {
                        if (oValue instanceof ByteArrayInputStream) {
                            ByteArrayInputStream in = (ByteArrayInputStream) oValue;
                            byte[] buff;
                            int nSize = in.available();
                            buff = new byte[nSize];
                            in.mark(nSize);
                            in.read(buff, 0, nSize);
                            in.reset();
                            pKESBCli.KESBCLI_SetVal(conn.getHandle(), strKey, buff, nSize);
                        } else if (oValue instanceof byte[]) {
                            byte[] buff = (byte[]) oValue;
                            int nSize = buff.length;
                            LogUtil.info(strKey + ":" + new String(buff));
                            pKESBCli.KESBCLI_SetVal(conn.getHandle(), strKey, buff, nSize);
                        } else {
                            String strValue = oValue.toString();
                            LogUtil.info(strKey + ":" + strValue);
                            pKESBCli.KESBCLI_SetValue(conn.getHandle(), strKey, strValue);
                        }
                    }
                }

                // 5.3 调用中间件bex
                String sLbm = (String) mapProp.get("lbm");
                // A null lbm throws before the call.
                if (sLbm == null || sLbm == "")
                    throw new WsException("参数[lbm]不能为空!");

                int ret = pKESBCli.KESBCLI_CallProgramAndCommit(handle, sLbm, "");

                // 6. 处理调用结果
                // 6.1 调用错误(中间件异常)
                if (ret != 0) {
                    // Every middleware error removes the connection first, whether or not it is
                    // retryable. Its error text is read before that.
                    String sErrorMsg = pKESBCli.KESBCLI_GetErrorMsg(handle);
                    factory.removeConnection(conn);
                    // (重连接)
                    if (ret == KCXP_RC_CONNECTION_BROKEN || ret == KCXP_RC_CONNECTION_STOPPING || ret == KCXP_RC_HCONN_ERROR) {
                        // In this variant an interrupted wait throws WsException, ending the
                        // retries.
                        try {
                            LogUtil.info("获取连接kesb = " + sKesb + "失败,请检查结点【" + factory.getServer(sKesb) + "】上的KESB服务是否正常");
                            int iSleepTime = factory.getSleepTime(sKesb);
                            Thread.sleep(iSleepTime);
                        } catch (InterruptedException e) {
                            throw new WsException("等待重新连接中间件失败!");
                        }
                        // The next attempt uses the node returned here.
                        sKesb = factory.changeDefaultNode(sKesb);
                    } else {
                        // Non-retryable error: error code 0, the middleware return value as return
                        // code and its error text as message.
                        rs.setErrorCode(0);
                        rs.setReturnCode(String.valueOf(ret));
                        rs.setErrorMessage("KESBCLI_CallProgramAndCommit error : " + sErrorMsg);
                        return;
                    }
                    // 6.2 调用正常(中间件返回)
                } else {
                    pKESBCli.KESBCLI_RsOpen(handle);
                    if (pKESBCli.KESBCLI_SQLFetch(handle) == 0) {
                        // The status code must be integer text.
                        int bpReturnCode = Integer.parseInt(pKESBCli.KESBCLI_RsGetCol(handle, 2));
                        // Error code 1, the status as return code and column 3 as message are set
                        // before the status is judged; a non-zero status then turns error code to
                        // 0. Status 3 gives return code "3", error code 0 and the status message.
                        rs.setErrorCode(1);
                        rs.setReturnCode(String.valueOf(bpReturnCode));
                        rs.setErrorMessage(pKESBCli.KESBCLI_RsGetCol(handle, 3));

                        if (bpReturnCode != 0) {
                            rs.setErrorCode(0);
                            pKESBCli.KESBCLI_SQLCloseCursor(handle);
                            factory.releaseConnection(conn);
                            return;
                        }

                        // Each further result set becomes one list of row maps.
                        List<List<HashMap<String, String>>> listResult = new ArrayList<List<HashMap<String, String>>>();
                        // 包含多个结果集
                        while (pKESBCli.KESBCLI_SQLMoreResults(handle) == 0) {
                            //得到所有列名,逗号分割
                            String[] colNames = pKESBCli.KESBCLI_RsGetColNames(handle, 1500).split(",");
                            int iResultNum = 0;
                            List<HashMap<String, String>> listRows = new ArrayList<HashMap<String, String>>();
                            // 包含多个行
                            while (pKESBCli.KESBCLI_SQLFetch(handle) == 0) {
                                // Rows outside the page are counted and skipped; no row_count is
                                // added in this variant.
                                if (bJavaPagination && (iResultNum < nStartRow || iResultNum >= nEndRow)) {
                                    iResultNum++;
                                    continue;
                                }
                                HashMap<String, String> mapRow = new LinkedHashMap<String, String>();
                                // 包含多个列
                                for (int i = 0; i < colNames.length; i++) {
                                    if (oReadByteField != null && ("," + oReadByteField + ",").indexOf("," + colNames[i] + ",") >= 0) {
                                        KESBInt pRet = new KESBInt();
                                        byte[] buf = pKESBCli.KESBCLI_RsGetVal(handle, i + 1, pRet);
                                        // Charset.forName takes no checked exception, so no try is
                                        // needed around the decoding.
                                        mapRow.put(colNames[i].toLowerCase().trim(), new String(buf, Charset.forName("GBK")));
                                    } else {
                                        mapRow.put(colNames[i].toLowerCase().trim(), pKESBCli.KESBCLI_RsGetCol(handle, i + 1));
                                    }
                                }
                                listRows.add(mapRow);
                                iResultNum++;
                            }
                            listResult.add(listRows);
                        }
                        // The result is always the list of lists, even with one set, and an empty
                        // outer list when there is none.
                        rs.setResult(listResult);
                    } else {
                        // No status row: connection released, error code 0.
                        factory.releaseConnection(conn);
                        rs.setErrorCode(0);
                        rs.setErrorMessage("KESBCLI_SQLFetch error");
                        return;
                    }
                    pKESBCli.KESBCLI_SQLCloseCursor(handle);
                    factory.releaseConnection(conn);
                    return;
                }
            } else {
                // Unopened handle: error code 0, no retry.
                rs.setErrorCode(0);
                rs.setErrorMessage("kesb中间件未开启或连接数不够");
                return;
            }
        }
        // Reached when all attempts ended in connection-loss codes, or none were allowed.
        rs.setErrorCode(0);
        rs.setErrorMessage("获取连接失败,可能是KESB中间件未启动或网络异常");

    }


    /**
     * KESB交易,执行bex
     *
     * @param mapParam WS参数定义
     * @param rs       返回结果(OUT)
     * @throws WsException 异常
     */
    public void doKesbJavaBex(WsHttpServletRequest request, WsHttpServletResponse response, HashMap mapParam, IResult rs) throws WsException {

        // 1. 获取bex属性参数
        HashMap mapProp = (HashMap) mapParam.get("bexproperty");

        // 2. 获取kesb连接
        String sKesb = (String) mapProp.get("kesb");
        // Node order: property "kesb", session attribute "kesb" when there is a request, then the
        // factory default.
        if (sKesb == null) {
            if (request != null) {
                HttpSession session = request.getSession();
                sKesb = (String) session.getAttribute("kesb");
            }
            if (sKesb == null) {
                sKesb = factory.getDefaultNode();
            }
            if (sKesb == null || "".equals(sKesb))
                throw new WsException("参数[kesb]不能为空!");
        }

        LogUtil.info("获取连接kesb = " + sKesb + " lbm = " + (String) mapProp.get("lbm"));
        // Same retry loop; only connection-loss codes retry.
        int iReConnect = factory.getReConnect(sKesb);
        while (iReConnect-- > 0) {
            Connection conn = factory.getConnection(sKesb);
            long handle = conn.getHandle();
            LogUtil.info("handle = " + conn.getHandle());
            // 连接成功
            if (handle != -1) {
                KESBClient pKESBCli = new KESBClient();
                // No public defaults or login info are merged in the Java variants; only the XML
                // built from mapParam as it stands is sent.
                pKESBCli.KESBCLI_BeginWrite(conn.getHandle());

                // 3.1 调用bex
                StringBuffer xmlParam = bexParamToXml(mapParam);
                // The XML is turned into bytes with the platform default charset and sent as one
                // value named "param".
                byte[] byteParam = xmlParam.toString().getBytes();
                pKESBCli.KESBCLI_SetVal(conn.getHandle(), "param", byteParam, byteParam.length);

                String sLbm = (String) mapProp.get("lbm");
                // The lbm check comes after "param" was written; a null lbm throws.
                if (sLbm == null || sLbm == "")
                    throw new WsException("参数[lbm]不能为空!");

                int ret = pKESBCli.KESBCLI_CallProgramAndCommit(handle, sLbm, "");

                // 4. 处理调用结果
                // 4.1 调用错误(中间件异常)
                if (ret != 0) {
                    // (重连接)
                    if (ret == KCXP_RC_CONNECTION_BROKEN || ret == KCXP_RC_CONNECTION_STOPPING || ret == KCXP_RC_HCONN_ERROR) {
                        // Connection-loss codes: remove, wait, switch node, retry; an interrupt
                        // restores the flag and still retries.
                        try {
                            factory.removeConnection(conn);
                            LogUtil.info("获取连接kesb = " + sKesb + "失败,请检查结点【" + factory.getServer(sKesb) + "】上的KESB服务是否正常");
                            int iSleepTime = factory.getSleepTime(sKesb);
                            Thread.sleep(iSleepTime);
                        } catch (InterruptedException e) {
                            Thread.currentThread().interrupt();
                        }
                        sKesb = factory.changeDefaultNode(sKesb);

                    } else {
                        // The middleware return value is logged and set as return code before
                        // failed takes the handle's error text.
                        LogUtil.info(ret);
                        rs.setReturnCode(String.valueOf(ret));
                        rs.failed("KESBCLI_CallProgramAndCommit error : " + pKESBCli.KESBCLI_GetErrorMsg(handle));
                        factory.removeConnection(conn);
                        return;
                    }
                    // 4.2 调用正常(中间件返回)
                } else {
                    // First row is the status row, as in doKesbBex.
                    pKESBCli.KESBCLI_RsOpen(handle);
                    if (pKESBCli.KESBCLI_SQLFetch(handle) == 0) {
                        // Column 2 is kept as text for rs and parsed for the checks.
                        String sErrorCode = pKESBCli.KESBCLI_RsGetCol(handle, 2);
                        int bpReturnCode = Integer.parseInt(sErrorCode);

                        // Same split as doKesbBex: codes 2 to 9 set codes and message, other
                        // non-zero codes call failed; cursor and connection are let go first.
                        if (bpReturnCode != 0) {
                            String sErrorMsg = pKESBCli.KESBCLI_RsGetCol(handle, 3);
                            pKESBCli.KESBCLI_SQLCloseCursor(handle);
                            factory.releaseConnection(conn);
                            if (bpReturnCode >= 2 && bpReturnCode < 10) {
                                rs.setReturnCode(sErrorCode);
                                rs.setErrorCode(sErrorCode);
                                rs.setErrorMessage(sErrorMsg);
                            } else {
                                rs.setReturnCode(sErrorCode);
                                rs.failed(sErrorMsg);
                            }
                            return;
                        }
                        rs.setReturnCode(sErrorCode);
                        // Status 0 sets the success message from column 3 before the JSON is read.
                        rs.successful(pKESBCli.KESBCLI_RsGetCol(handle, 3));

                        // Only the second result set is read, and only its first row; a missing
                        // set or row leaves the result unset.
                        if (pKESBCli.KESBCLI_SQLMoreResults(handle) == 0) {
                            if (pKESBCli.KESBCLI_SQLFetch(handle) == 0) {
                                KESBInt pRet = new KESBInt();
                                // The "result" column holds JSON text, decoded as GBK.
                                byte[] buf = pKESBCli.KESBCLI_RsGetValByName(handle, "result", pRet);
                                try {
                                    String result = new String(buf, "gbk");
                                    // The size logged is the text's length re-encoded in the
                                    // platform default charset, not the GBK byte count.
                                    LogUtil.info("http response size:" + result.getBytes().length);
                                    LogUtil.info("http response :" + result);
                                    // Type 4 is set before the JSON is parsed.
                                    rs.setResType(4);
                                    // Keys used: top-level "flag", "prompt" and "data"; "data" is
                                    // a list whose first element holds "records" (a list of maps)
                                    // and "lengths".
                                    Map<String, Object> mapJson = JsonUtil.jsonToMap(result);
                                    List listRecords = new ArrayList();
                                    List listRows = new ArrayList();
                                    // Missing or empty data leaves listRows empty, but it is still
                                    // set as the result.
                                    if ((mapJson.get("data")) != null && ((List) mapJson.get("data")).size() > 0) {
                                        // For
                                        // {"flag":"1","prompt":"ok","data":[{"records":[{"id":"7"}],"lengths":"25"}]}
                                        // the rows are [{id=7}], lengths is 25, error code "1" and
                                        // message "ok". Only data[0] is used; a missing "records"
                                        // throws NullPointerException at size().
                                        listRecords = (List) ((Map) (((List) mapJson.get("data")).get(0))).get("records");
                                        for (int j = 0; j < listRecords.size(); j++) {
                                            Map mapRecord = (Map) listRecords.get(j);
                                            // Each record is copied key by key into a new HashMap;
                                            // values themselves are not copied deeper.
                                            HashMap mapRow = new HashMap();
                                            Iterator itMap = mapRecord.entrySet().iterator();
                                            while (itMap.hasNext()) {
                                                Map.Entry element = (Map.Entry) itMap.next();
                                                String strKey = element.getKey().toString();
                                                Object oValue = element.getValue();
                                                mapRow.put(strKey, oValue);
                                            }
                                            listRows.add(mapRow);
                                        }
                                        Map mapData = (Map) (((List) mapJson.get("data")).get(0));
                                        // lengths is optional; when present and not "" its text
                                        // must parse as an integer.
                                        if (mapData.get("lengths") != null && !"".equals(mapData.get("lengths"))) {
                                            rs.setLengths(Integer.valueOf(mapData.get("lengths").toString()));
                                        }
                                    }
                                    // The row list is set even when empty.
                                    rs.setResult(listRows);
                                    // flag and prompt are required; a missing one throws
                                    // NullPointerException. Set after successful, they are the
                                    // last values written to error code and message.
                                    rs.setErrorCode(mapJson.get("flag").toString());
                                    rs.setErrorMessage(mapJson.get("prompt").toString());
                                } catch (UnsupportedEncodingException e) {
                                    // An unknown charset fails rs with a fixed message instead of
                                    // throwing.
                                    rs.failed("UnsupportedEncoding error");
                                    e.printStackTrace();
                                }
                            }
                        }
                        // Normal end: cursor closed, connection released, loop left.
                        pKESBCli.KESBCLI_SQLCloseCursor(handle);
                        LogUtil.info("release handle = " + conn.getHandle());
                        factory.releaseConnection(conn);
                        return;
                    } else {
                        // No status row: released and failed.
                        LogUtil.info("release handle = " + conn.getHandle());
                        factory.releaseConnection(conn);
                        rs.failed("KESBCLI_SQLFetch error");
                        return;
                    }
                }
            } else {
                // An unopened handle fails rs without retry.
                rs.failed("kesb中间件未开启或连接数不够");
                return;
            }
        }
        // Reached only when every attempt hit a connection-loss code, or none were allowed.
        rs.failed("获取连接失败,可能是KESB中间件未启动或网络异常");

    }


    /**
     * KESB交易,执行bex
     *
     * @param mapParam WS参数定义
     * @param rs       返回结果(OUT)
     * @throws WsException 异常
     */
    public void doKesbJavaBex(HashMap mapParam, IKcbpResult rs) throws WsException {

        // 1. 获取bex属性参数
        HashMap mapProp = (HashMap) mapParam.get("bexproperty");

        // 2. 获取kesb连接
        String sKesb = (String) mapProp.get("kesb");
        // No request here: property "kesb" or the factory default.
        if (sKesb == null) {
            sKesb = factory.getDefaultNode();
            if (sKesb == null || "".equals(sKesb))
                throw new WsException("参数[kesb]不能为空!");
        }

        LogUtil.info("获取连接kesb = " + sKesb + " lbm = " + (String) mapProp.get("lbm"));
        // Same retry loop as the IResult version.
        int iReConnect = factory.getReConnect(sKesb);
        while (iReConnect-- > 0) {
            Connection conn = factory.getConnection(sKesb);
            long handle = conn.getHandle();
            LogUtil.info("handle = " + conn.getHandle());
            // 连接成功
            if (handle != -1) {
                KESBClient pKESBCli = new KESBClient();
                // As in the other Java variant, only the XML of mapParam is sent; no defaults are
                // merged.
                pKESBCli.KESBCLI_BeginWrite(conn.getHandle());

                // 3.1 调用bex
                StringBuffer xmlParam = bexParamToXml(mapParam);
                byte[] byteParam = xmlParam.toString().getBytes();
                // Platform default charset bytes, sent as the single value "param".
                pKESBCli.KESBCLI_SetVal(conn.getHandle(), "param", byteParam, byteParam.length);

                String sLbm = (String) mapProp.get("lbm");
                if (sLbm == null || sLbm == "")
                    throw new WsException("参数[lbm]不能为空!");

                // Non-zero means a middleware error; only connection-loss codes retry.
                int ret = pKESBCli.KESBCLI_CallProgramAndCommit(handle, sLbm, "");

                // 4. 处理调用结果
                // 4.1 调用错误(中间件异常)
                if (ret != 0) {
                    // (重连接)
                    if (ret == KCXP_RC_CONNECTION_BROKEN || ret == KCXP_RC_CONNECTION_STOPPING || ret == KCXP_RC_HCONN_ERROR) {
                        try {
                            // Connection removed, node's sleep waited, then node switched; an
                            // interrupt restores the flag and still retries.
                            factory.removeConnection(conn);
                            LogUtil.info("获取连接kesb = " + sKesb + "失败,请检查结点【" + factory.getServer(sKesb) + "】上的KESB服务是否正常");
                            int iSleepTime = factory.getSleepTime(sKesb);
                            Thread.sleep(iSleepTime);
                        } catch (InterruptedException e) {
                            Thread.currentThread().interrupt();
                        }
                        sKesb = factory.changeDefaultNode(sKesb);

                    } else {
                        // Return value logged and set as return code; failed gets the error text
                        // read before removal.
                        LogUtil.info(ret);
                        rs.setReturnCode(String.valueOf(ret));
                        rs.failed("KESBCLI_CallProgramAndCommit error : " + pKESBCli.KESBCLI_GetErrorMsg(handle));
                        factory.removeConnection(conn);
                        return;
                    }
                    // 4.2 调用正常(中间件返回)
                } else {
                    pKESBCli.KESBCLI_RsOpen(handle);
                    if (pKESBCli.KESBCLI_SQLFetch(handle) == 0) {
                        // Column 2 text is parsed; non-integer text throws NumberFormatException.
                        String sErrorCode = pKESBCli.KESBCLI_RsGetCol(handle, 2);
                        int bpReturnCode = Integer.parseInt(sErrorCode);

                        if (bpReturnCode != 0) {
                            String sErrorMsg = pKESBCli.KESBCLI_RsGetCol(handle, 3);
                            pKESBCli.KESBCLI_SQLCloseCursor(handle);
                            factory.releaseConnection(conn);
                            // Codes 2 to 9 are stored as an Integer error code with the message;
                            // other non-zero codes call failed. Status 4 gives error code 4.
                            if (bpReturnCode >= 2 && bpReturnCode < 10) {
                                rs.setReturnCode(sErrorCode);
                                rs.setErrorCode(Integer.valueOf(sErrorCode));
                                rs.setErrorMessage(sErrorMsg);
                            } else {
                                rs.setReturnCode(sErrorCode);
                                rs.failed(sErrorMsg);
                            }
                            return;
                        }
                        rs.setReturnCode(sErrorCode);
                        rs.successful(pKESBCli.KESBCLI_RsGetCol(handle, 3));

                        // Only the first row of the second result set is read.
                        if (pKESBCli.KESBCLI_SQLMoreResults(handle) == 0) {
                            if (pKESBCli.KESBCLI_SQLFetch(handle) == 0) {
                                KESBInt pRet = new KESBInt();
                                // The "result" column holds GBK-encoded JSON.
                                byte[] buf = pKESBCli.KESBCLI_RsGetValByName(handle, "result", pRet);
                                try {
                                    String result = new String(buf, "gbk");
                                    LogUtil.info("http response size:" + result.getBytes().length);
                                    LogUtil.info("http response :" + result);
                                    Map<String, Object> mapJson = JsonUtil.jsonToMap(result);
                                    List listRecords = new ArrayList();
                                    List listRows = new ArrayList();
                                    // Same JSON layout as the IResult version, but "lengths" is
                                    // not read and no result type is set.
                                    if ((mapJson.get("data")) != null && ((List) mapJson.get("data")).size() > 0) {
                                        listRecords = (List) ((Map) (((List) mapJson.get("data")).get(0))).get("records");
                                        for (int j = 0; j < listRecords.size(); j++) {
                                            Map mapRecord = (Map) listRecords.get(j);
                                            HashMap mapRow = new HashMap();
                                            Iterator itMap = mapRecord.entrySet().iterator();
                                            while (itMap.hasNext()) {
                                                Map.Entry element = (Map.Entry) itMap.next();
                                                String strKey = element.getKey().toString();
                                                Object oValue = element.getValue();
                                                mapRow.put(strKey, oValue);
                                            }
                                            listRows.add(mapRow);
                                        }
                                    }
                                    rs.setResult(listRows);
                                    // flag must be integer text here because the error code is an
                                    // Integer: "1" gives 1, a missing flag throws
                                    // NullPointerException and "ok" throws NumberFormatException.
                                    rs.setErrorCode(Integer.valueOf(mapJson.get("flag").toString()));
                                    rs.setErrorMessage(mapJson.get("prompt").toString());
                                } catch (UnsupportedEncodingException e) {
                                    // An unknown charset fails rs instead of throwing.
                                    rs.failed("UnsupportedEncoding error");
                                    e.printStackTrace();
                                }
                            }
                        }
                        // Cursor closed and connection released on the normal path.
                        pKESBCli.KESBCLI_SQLCloseCursor(handle);
                        LogUtil.info("release handle = " + conn.getHandle());
                        factory.releaseConnection(conn);
                        return;
                    } else {
                        LogUtil.info("release handle = " + conn.getHandle());
                        factory.releaseConnection(conn);
                        rs.failed("KESBCLI_SQLFetch error");
                        return;
                    }
                }
            } else {
                rs.failed("kesb中间件未开启或连接数不够");
                return;
            }
        }
        // Attempts used up, or none allowed.
        rs.failed("获取连接失败,可能是KESB中间件未启动或网络异常");

    }

    /**
     * 将BexParam转换为XML字符串
     *
     * @param mapParam bex参数
     * @return XML字符串
     */
    private StringBuffer bexParamToXml(HashMap mapParam) throws WsException {

        // Builds <kesb><bexproperty>…</bexproperty><bexparam>…</bexparam></kesb>. Properties
        // {lbm=100, kesb=n1} and parameter custid=7 give
        // <name><![CDATA[100]]></name><kesb><![CDATA[n1]]></kesb> inside bexproperty and <custid
        // clazz="java.lang.Integer"><![CDATA[7]]></custid> inside bexparam, in HashMap order.
        StringBuffer xmlRequest = new StringBuffer();
        xmlRequest.append("<kesb>");

        // 属性
        HashMap mapProp = (HashMap) mapParam.get("bexproperty");
        xmlRequest.append("<bexproperty>");
        Iterator itProp = mapProp.entrySet().iterator();
        while (itProp.hasNext()) {
            Map.Entry entry = (Map.Entry) itProp.next();
            Object oKey = entry.getKey();
            Object oValue = entry.getValue();
            // lbm is written as <name>; every other property key becomes an element name of its
            // own, so keys must be usable as XML names. A null value is written as the text
            // "null".
            if ("lbm".equals(oKey))
                xmlRequest.append("<name><![CDATA[" + escapeCdata(oValue) + "]]></name>");
            else {
                xmlRequest.append("<" + oKey);
                xmlRequest.append(">");
                xmlRequest.append("<![CDATA[");
                xmlRequest.append(escapeCdata(oValue));
                xmlRequest.append("]]></" + oKey + ">");
            }
        }
        xmlRequest.append("</bexproperty>");

        // 参数
        xmlRequest.append("<bexparam>");
        // Parameters follow HashMap iteration order. A null parameter value throws
        // NullPointerException in objectToXml, because getClass is called on it.
        Iterator itParam = mapParam.entrySet().iterator();
        while (itParam.hasNext()) {
            Map.Entry entry = (Map.Entry) itParam.next();
            String strKey = entry.getKey().toString();
            // The same framework keys are left out as in the call loops. Every other entry becomes
            // one element through objectToXml.
            if (strKey.equalsIgnoreCase("bexno") || strKey.equalsIgnoreCase("realbexno") || strKey.equalsIgnoreCase("bexproperty") || strKey.equalsIgnoreCase("xmlbex"))
                continue;
            Object oValue = entry.getValue();
            xmlRequest.append(objectToXml(strKey, oValue));
        }

        xmlRequest.append("</bexparam>");
        xmlRequest.append("</kesb>");

        // The buffer is returned unclosed to further appends; callers turn it into a String.
        return xmlRequest;
    }

    /**
     * 将实体对象转换为XML字符串
     *
     * @param sName  节点名
     * @param oValue 对象
     * @return XML字符串
     * @throws WsException 异常
     */
    private StringBuffer objectToXml(String sName, Object oValue)
            throws WsException {

        StringBuffer xmlString = new StringBuffer();
        // oValue must be non-null; getClass on null throws NullPointerException.
        Class<?> clazz = oValue.getClass();
        String className = clazz.getName();
        // 1.基本类型
        if (className.startsWith("java")) {
            // Integer 7 named custid gives <custid
            // clazz="java.lang.Integer"><![CDATA[7]]></custid>.
            xmlString.append("<" + sName);
            xmlString.append(" clazz=\"");
            xmlString.append(className);
            xmlString.append("\">");
            xmlString.append("<![CDATA[");
            xmlString.append(escapeCdata(oValue));
            xmlString.append("]]></" + sName + ">");
            // 2.实体类型
        } else {
            // Other objects become an element holding one child per declared field with a non-null
            // value, walking the class and then each superclass.
            xmlString.append("<" + sName);
            xmlString.append(" clazz=\"");
            xmlString.append(className);
            xmlString.append("\">");

            while (clazz != null) {
                // getDeclaredFields includes private and static fields, and each one needs a
                // getter; a field without one raises IntrospectionException.
                Field[] fields = clazz.getDeclaredFields();
                for (Field field : fields) {
                    String fieldName = field.getName();
                    try {
                        // The getter is looked up as "is..." and then "get..."; no setter is needed.
                        PropertyDescriptor propertyDescriptor = new PropertyDescriptor(
                                fieldName, clazz, "is" + Character.toUpperCase(fieldName.charAt(0)) + fieldName.substring(1), null);
                        // A field named custId is read through isCustId or getCustId, called on
                        // oValue with no arguments.
                        Method getMethod = propertyDescriptor.getReadMethod();
                        Object oField = getMethod.invoke(oValue);
                        // Null field values produce no element; others recurse, so nested objects
                        // become nested elements with their own clazz attribute.
                        if (oField != null) {
                            xmlString.append(objectToXml(fieldName, oField));
                        }
                    } catch (IntrospectionException e) {
                        // Any reflection failure aborts the whole conversion with an empty
                        // WsException after printing the stack trace.
                        e.printStackTrace();
                        throw new WsException();
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                        throw new WsException();
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                        throw new WsException();
                    } catch (InvocationTargetException e) {
                        e.printStackTrace();
                        throw new WsException();
                    }
                }
                // Stops after Object, whose superclass is null.
                clazz = clazz.getSuperclass();
            }
            // The closing tag comes after the fields of every class in the chain.
            xmlString.append("</" + sName + ">");
        }
        return xmlString;
    }

    /**
     * 拆分值中的"]]>",避免其提前结束CDATA段
     *
     * @param oValue 值
     * @return 可放入CDATA段的字符串
     */
    private String escapeCdata(Object oValue) {
        // "a]]>b" becomes "a]]]]><![CDATA[>b": the first CDATA section ends after "a]]", a new one
        // begins with ">b", and a reader joins them back to "a]]>b". null becomes "null".
        return String.valueOf(oValue).replace("]]>", "]]]]><![CDATA[>");
    }
}
