/*
 * Names a Bex by its string and keeps an ordered list of ExecutionJobRoute entries, filled by
 * setRoutes and read through getRouteIterator.
 */
package com.garbefen.esb.repository;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ExecutionJob {
    private String sBex;
    private List<ExecutionJobRoute> listRoutes = new ArrayList<ExecutionJobRoute>();

    public ExecutionJob() {
    }

    public String getBex() {
        return sBex;
    }

    public void setBex(String bex) {
        this.sBex = bex;
    }

    /**
     * Appends each given route to the existing list, so repeated calls accumulate.
     */
    public void setRoutes(List<ExecutionJobRoute> listRoutes) {
        Iterator it = listRoutes.iterator();
        while (it.hasNext()) {
            ExecutionJobRoute route = (ExecutionJobRoute) it.next();

            this.listRoutes.add(route);
        }
    }

    public Iterator getRouteIterator() {
        return this.listRoutes.iterator();
    }
}
