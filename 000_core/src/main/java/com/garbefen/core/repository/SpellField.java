/*
 * Plain pair of name and target strings with no logic; both stay null until their setters are
 * called.
 */
package com.garbefen.core.repository;

public class SpellField {
    private String sName;
    private String sTarget;

    public SpellField() {
    }

    public String getName() {
        return this.sName;
    }

    public void setName(String sName) {
        this.sName = sName;
    }

    public String getTarget() {
        return this.sTarget;
    }

    public void setTarget(String sTarget) {
        this.sTarget = sTarget;
    }


}
