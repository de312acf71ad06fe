/*
 * Describes one request parameter: its name, type, source, from, formula, format and value, plus a
 * side map of field names to sources. The from property defaults to "request" and the value to an
 * empty string, so both are non-null before any setter runs.
 */
package com.garbefen.esb.repository;

import java.util.HashMap;

public class RequestParam {
    /*
    <request-param name="S1001_username" type="string" source="username" from="request" />
    <request-param name="S1001_password" type="string" source="password" from="request" />
    <request-param name="LSZVSN" type="string" source="PLATFORMID" from="session" />
    <request-param name="XXXX" type="string" source="YYYY" from="field" />
    <request-element name="username" type="string" from="request" />

     */
    private String sName;
    private String sType;
    private String sSource;

    private String sFrom = "request";
    private String sFormula;
    private String sFormat;
    private String sValue = "";

    private HashMap mapField = new HashMap();

    public RequestParam() {
    }

    public String getName() {
        return sName;
    }

    public void setName(String sName) {
        this.sName = sName;
    }

    public String getSource() {
        return sSource;
    }

    public void setSource(String sSource) {
        this.sSource = sSource;
    }

    public String getType() {
        return sType;
    }

    public void setType(String sType) {
        this.sType = sType;
    }

    public String getFrom() {
        return sFrom;
    }

    public void setFrom(String sFrom) {
        // Null or empty input keeps the previous value, so from stays "request" unless a non-empty
        // value is given.
        if (null != sFrom && !"".equals(sFrom)) {
            this.sFrom = sFrom;
        }

    }

    public String getFormula() {
        return sFormula;
    }

    public void setFormula(String sFormula) {
        this.sFormula = sFormula;
    }

    public String getFormat() {
        return sFormat;
    }

    public void setFormat(String sFormat) {
        this.sFormat = sFormat;
    }

    public String getValue() {
        return this.sValue;
    }

    /**
     * No null check here, unlike setFrom, so setValue(null) makes getValue return null.
     */
    public void setValue(String sValue) {
        this.sValue = sValue;
    }

    public HashMap getField() {
        return mapField;
    }

    /**
     * Puts into the same map that getField returns; a repeated name replaces the earlier source.
     */
    public void setField(String sName, String sSource) {
        mapField.put(sName, sSource);
    }
}
