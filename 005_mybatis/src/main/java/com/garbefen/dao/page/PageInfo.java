/*
 * Holds one page of a paged query: the 1-based page number, the page size, the total number of
 * matching rows across all pages, and the rows of that page. Each value is set on its own, and no
 * setter checks it against the others.
 */
package com.garbefen.dao.page;

import java.util.List;

/**
 * 分页信息: 当前页号(从1开始)、每页行数、查询的总行数和该页的行
 */
public class PageInfo
{
	private int currentPage;
	private int numPerPage;
	private int totalRows;
	@SuppressWarnings("rawtypes")
	private List resultList;

	public int getCurrentPage()
	{
		return currentPage;
	}

	public void setCurrentPage(int currentPage)
	{
		this.currentPage = currentPage;
	}

	public int getNumPerPage()
	{
		return numPerPage;
	}

	public void setNumPerPage(int numPerPage)
	{
		this.numPerPage = numPerPage;
	}

	public int getTotalRows()
	{
		return totalRows;
	}

	public void setTotalRows(int totalRows)
	{
		this.totalRows = totalRows;
	}

	@SuppressWarnings("rawtypes")
	public List getResultList()
	{
		return resultList;
	}

	@SuppressWarnings("rawtypes")
	public void setResultList(List resultList)
	{
		this.resultList = resultList;
	}
}
