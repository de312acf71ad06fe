/*
 * Plain bean of five string settings (type, bean, class name, method and verify) with no logic;
 * all start null.
 */
package com.garbefen.esb.repository;

public class BexHandle {
    private String sType;
    private String sBean;
    private String sClass;
    private String sMethod;
    private String sVerify;

    public BexHandle() {
    }

    public String getType() {
        return sType;
    }

    public void setType(String sType) {
        this.sType = sType;
    }

    public String getBean() {
        return sBean;
    }

    public void setBean(String sBean) {
        this.sBean = sBean;
    }

    /**
     * A no-argument getClass could not be declared here because Object.getClass is final, hence
     * the JavaClass accessor pair.
     */
    public String getJavaClass() {
        return sClass;
    }

    public void setJavaClass(String sClass) {
        this.sClass = sClass;
    }

    public String getMethod() {
        return sMethod;
    }

    public void setMethod(String sMethod) {
        this.sMethod = sMethod;
    }

    public String getVerify() {
        return sVerify;
    }

    public void setVerify(String sVerify) {
        this.sVerify = sVerify;
    }


}
