/*
 * Bex gathers what is loaded for one Bex definition: a props map whose "id" and "type" entries
 * back getBex and getType, lists of request params, session params, transfer fields, response
 * fields, spell fields and execution jobs, a map of ActionForward objects keyed by forward code, a
 * Dict and a file name. Setters store the given list or map itself, and the list getters hand back
 * that same object, so callers share state with this instance. Lookups by name scan a list in
 * order and stop at the first match.
 */
package com.garbefen.esb.repository;

import com.garbefen.core.repository.Dict;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class Bex {

    /**
     * Raw map; getBex, getType and getPropValue cast its values to String, so a non-String value
     * stored here causes ClassCastException on read.
     */
    private HashMap mapProps = new HashMap();//Props

    private List listRequestParams = new ArrayList();//请求参数
    private List listSessionParams = new ArrayList();//会话(Session)参数
    private List listTransferFields = new ArrayList();//传输的字段
    private List listResponseFields = new ArrayList();//返回的字段
    private List listSpellFields = new ArrayList();//拼装的字段
    /**
     * Keyed by forward code as passed to getActionForward; values must be ActionForward objects or
     * the cast there fails.
     */
    private HashMap mapActionForwards = new HashMap();//Action
    private List listExecutionJobs = new ArrayList(); //执行的任务
    private Dict dict = null;
    private String bexFile = null;

    public Bex() {
    }

    public String getBexFile() {
        return bexFile;
    }

    public void setBexFile(String bexFile) {
        this.bexFile = bexFile;
    }

    /**
     * 获取Bex ID
     *
     * @return
     */
    public String getBex() {
        return (String) this.mapProps.get("id");
    }

    /**
     * 获取Bex 类型
     *
     * @return
     */

    public String getType() {
        return (String) this.mapProps.get("type");
    }

    /**
     * 设置请求参数
     *
     * @param listRequestParams
     */
    public void setRequestParams(List listRequestParams) {
        // Stores the reference as is; after a null argument the count, iterator and lookup methods
        // for this list throw NullPointerException.
        this.listRequestParams = listRequestParams;
    }

    /**
     * 设置Session参数
     *
     * @param listSessionParams
     */
    public void setSessionParams(List listSessionParams) {
        this.listSessionParams = listSessionParams;
    }

    public void setTransferFields(List listTransferFields) {
        this.listTransferFields = listTransferFields;
    }

    public void setResponseFields(List listResponseFields) {
        this.listResponseFields = listResponseFields;
    }

    public void setSpellFields(List listSpellFields) {
        this.listSpellFields = listSpellFields;
    }

    /**
     * 设置Action
     *
     * @param mapActionForwards
     */
    public void setActionForwards(HashMap mapActionForwards) {
        this.mapActionForwards = mapActionForwards;
    }

    public void setExecutionJobs(List listExecutionJobs) {
        this.listExecutionJobs = listExecutionJobs;
    }

    public void setDict(Dict dict) {
        this.dict = dict;
    }

    public int getRequestParamCount() {
        return this.listRequestParams.size();
    }

    public int getSessionParamCount() {
        return this.listSessionParams.size();
    }

    public int getTransferFieldCount() {
        return this.listTransferFields.size();
    }

    public int getResponseFieldCount() {
        return this.listResponseFields.size();
    }

    public int getSpellFieldCount() {
        return this.listSpellFields.size();
    }

    public int getExecutionJobCount() {
        return this.listExecutionJobs.size();
    }

    /**
     * 获取请求参数
     *
     * @return
     */
    public Iterator getRequestParamIterator() {
        return this.listRequestParams.iterator();
    }

    public Iterator getSessionParamsIterator() {
        return this.listSessionParams.iterator();
    }

    public Iterator getTransferFieldIterator() {
        return this.listTransferFields.iterator();
    }

    public Iterator getResponseFieldIterator() {
        return this.listResponseFields.iterator();
    }

    public Iterator getSpellFieldIterator() {
        return this.listSpellFields.iterator();
    }

    public Iterator getExecutionJobIterator() {
        return this.listExecutionJobs.iterator();
    }

    /**
     * Returns the live list, not a copy, so adding to it changes what the count and iterator
     * methods report.
     */
    public List getRequestParamList() {
        return this.listRequestParams;
    }

    public List getSessionParamsList() {
        return this.listSessionParams;
    }

    public List getTransferFieldList() {
        return this.listTransferFields;
    }

    public List getResponseFieldList() {
        return this.listResponseFields;
    }

    public List getSpellFieldList() {
        return this.listSpellFields;
    }

    public List getExecutionJobList() {
        return this.listExecutionJobs;
    }

    /**
     * 获取Action
     *
     * @param sForwardCode
     * @return
     */

    public ActionForward getActionForward(String sForwardCode) {
        // A missing code gives null, and so does a code that is mapped to null.
        if (mapActionForwards.containsKey(sForwardCode)) {
            return (ActionForward) mapActionForwards.get(sForwardCode);
        } else {
            return null;
        }
    }

    public Dict getDict() {
        return this.dict;
    }

    /**
     * 获取Request参数的类型
     *
     * @param sParamName
     * @return
     */
    public String getRequestParamType(String sParamName) {
        // Linear scan in list order, so with two params named "a" the first one's type wins. Each
        // element must be a RequestParam with a non-null name, otherwise the cast or equals call
        // throws; returns null when no name matches.
        Iterator it = listRequestParams.iterator();
        while (it.hasNext()) {
            RequestParam param = (RequestParam) it.next();
            String sName = param.getName();
            if (sName.equals(sParamName)) {
                return param.getType();
            }
        }
        return null;
    }

    /**
     * 返回Request 参数值
     *
     * @param sParamName
     * @return
     */
    public String getRequestParamValue(String sParamName) {
        Iterator it = listRequestParams.iterator();
        while (it.hasNext()) {
            RequestParam param = (RequestParam) it.next();
            String sName = param.getName();
            if (sName.equals(sParamName)) {
                return param.getValue();
            }
        }
        // Unlike getRequestParamType, a missing name yields an empty string rather than null, so
        // callers cannot tell it apart from a param whose value is empty.
        return "";
    }

    /**
     * 返回传输字段
     *
     * @param sFieldName
     * @return
     */
    public String getTransferFiledTarget(String sFieldName) {
        // Same first-match scan as the request lookups, but over TransferField elements; returns
        // null when no name matches.
        Iterator it = listTransferFields.iterator();
        while (it.hasNext()) {
            com.garbefen.core.repository.TransferField field = (com.garbefen.core.repository.TransferField) it.next();
            String sName = field.getName();
            if (sName.equals(sFieldName)) {
                return field.getTarget();
            }
        }

        return null;
    }

    /**
     * 返回传输字段
     *
     * @param sFieldName
     * @return
     */
    public String getTransferFiledDict(String sFieldName) {
        // Mirrors getTransferFiledTarget but returns the matched field's dict, so null means
        // either no match or a field whose dict is null.
        Iterator it = listTransferFields.iterator();
        while (it.hasNext()) {
            com.garbefen.core.repository.TransferField field = (com.garbefen.core.repository.TransferField) it.next();
            String sName = field.getName();
            if (sName.equals(sFieldName)) {
                return field.getDict();
            }
        }

        return null;
    }

    /**
     * 返回Props 属性
     *
     * @param sPropKey
     * @return
     */
    public String getPropValue(String sPropKey) {
        if (this.mapProps.containsKey(sPropKey)) {
            return (String) mapProps.get(sPropKey);
        } else {
            return null;
        }
    }

    /**
     * Returns the live props map, so entries put through it are seen by getBex, getType and
     * getPropValue.
     */
    public HashMap getProp() {
        return mapProps;
    }

    /**
     * 获取Bex 属性值
     *
     * @return
     */
    public Iterator getPropIterator() {
        // Yields Map.Entry objects in HashMap order, which is not insertion order.
        return this.mapProps.entrySet().iterator();
    }

    /**
     * 设置Bex 属性值
     *
     * @param mapProp
     */
    public void setProps(HashMap mapProp) {
        // Replaces the whole map, so earlier entries, including "id" and "type", are gone unless
        // the new map has them.
        this.mapProps = mapProp;
    }


}
