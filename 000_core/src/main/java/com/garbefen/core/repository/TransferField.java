/*
 * Holds a transfer field's name, target, dict and more values as plain strings, each stored and
 * read back unchanged; only more starts non-null.
 */
package com.garbefen.core.repository;

public class TransferField {
    private String sName;
    private String sTarget;
    private String sDict;
    /**
     * Defaults to the string "false", not a boolean. setMore stores any string, null included,
     * unchecked.
     */
    private String sMore = "false";

    public TransferField() {
    }

    public String getName() {
        return sName;
    }

    public void setName(String sName) {
        this.sName = sName;
    }

    public String getTarget() {
        return sTarget;
    }

    public void setTarget(String sTarget) {
        this.sTarget = sTarget;
    }

    public String getDict() {
        return sDict;
    }

    public void setDict(String sDict) {
        this.sDict = sDict;
    }

    /**
     * Returns the raw string, so a caller needs a string comparison, for example against "false",
     * to test it as a flag.
     */
    public String getMore() {
        return sMore;
    }

    public void setMore(String sMore) {
        this.sMore = sMore;
    }


}
