/*
 * Holds the name, type, target, formula, format and original text of one response field as string
 * properties; only setOriginal has logic, falling back to the format when given null.
 */
package com.garbefen.core.repository;

public class ResponseField {
    private String sName;
    private String sType;
    private String sTarget;
    private String sFormula;
    private String sFormat;
    private String sOriginal;

    public ResponseField() {
    }

    public String getName() {
        return sName;
    }

    public void setName(String sName) {
        this.sName = sName;
    }

    public String getType() {
        return sType;
    }

    public void setType(String sType) {
        this.sType = sType;
    }

    public String getTarget() {
        return sTarget;
    }

    public void setTarget(String sTarget) {
        this.sTarget = sTarget;
    }

    public String getFormula() {
        return this.sFormula;
    }

    public void setFormula(String sFormula) {
        this.sFormula = sFormula;
    }

    public String getOriginal() {
        return this.sOriginal;
    }

    /**
     * A null argument copies the format set at that moment, so setFormat must run first: after
     * setFormat("x"), setOriginal(null) makes getOriginal return "x", and a later setFormat does
     * not change it.
     */
    public void setOriginal(String sOriginal) {
        if (sOriginal == null) {
            this.sOriginal = this.sFormat;
        } else {
            this.sOriginal = sOriginal;
        }

    }

    public String getFormat() {
        return this.sFormat;
    }

    public void setFormat(String sFormat) {
        this.sFormat = sFormat;
    }

}
