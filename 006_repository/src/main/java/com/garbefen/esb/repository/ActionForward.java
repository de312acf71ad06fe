/*
 * Serializable holder for a forward's name, code, type, path and return strings plus an ordered
 * list of ActionForwardRoute entries; routes go in through setRoutes and come back out only
 * through getRouteIterator.
 */
package com.garbefen.esb.repository;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ActionForward implements Serializable {
	private static final long serialVersionUID = 1L;

	private String sName;
	private String sCode;
	private String sType;
	private String sPath;
	private String sReturn;
	/**
	 * Starts empty and is never replaced, so getRouteIterator never returns null.
	 */
	private List<ActionForwardRoute> listRoutes = new ArrayList<ActionForwardRoute>();

	public String getName() {
		return sName;
	}

	public void setCode(String sCode) {
		this.sCode = sCode;
	}

	public String getCode() {
		return sCode;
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

	public String getPath() {
		return sPath;
	}

	public void setPath(String sPath) {
		this.sPath = sPath;
	}

	public String getReturn() {
		return sReturn;
	}

	public void setReturn(String sReturn) {
		this.sReturn = sReturn;
	}

	/**
	 * Appends rather than replaces: two calls with two routes each leave four routes; a null list
	 * throws NullPointerException from iterator().
	 */
	public void setRoutes(List<ActionForwardRoute> listRoutes) {
		Iterator it = listRoutes.iterator();
		while (it.hasNext()) {
			ActionForwardRoute route = (ActionForwardRoute) it.next();

			this.listRoutes.add(route);
		}
	}

	public Iterator getRouteIterator() {
		return this.listRoutes.iterator();
	}

}
