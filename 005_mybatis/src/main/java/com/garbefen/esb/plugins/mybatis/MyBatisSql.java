/*
 * Holds one grouped statement's id and its lower-cased operate verb, set by
 * MyBatisGroupBex.loadGroup and read when the group runs.
 */
package com.garbefen.esb.plugins.mybatis;

/**
 * MyBatis sql
 */
public class MyBatisSql
{
	private String sID;
	private String sOperate;

	public String getID()
	{
		return sID;
	}

	public void setID(String sID)
	{
		this.sID = sID;
	}

	public String getOperate()
	{
		return sOperate;
	}

	public void setOperate(String sOperate)
	{
		this.sOperate = sOperate;
	}
}
