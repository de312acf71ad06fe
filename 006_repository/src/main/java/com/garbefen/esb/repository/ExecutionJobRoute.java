/*
 * Plain bean with name, from and value strings for one route of an ExecutionJob; same shape as
 * ActionForwardRoute but a separate type.
 */
package com.garbefen.esb.repository;

public class ExecutionJobRoute {
    private String sName;
    private String sFrom;
    private String sValue;

    public ExecutionJobRoute() {
    }

    public String getName() {
        return sName;
    }

    public void setName(String sName) {
        this.sName = sName;
    }

    public String getFrom() {
        return sFrom;
    }

    public void setFrom(String sFrom) {
        this.sFrom = sFrom;
    }

    public String getValue() {
        return sValue;
    }

    public void setValue(String sValue) {
        this.sValue = sValue;
    }

}
