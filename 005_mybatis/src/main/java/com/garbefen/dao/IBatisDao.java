package com.garbefen.dao;

import com.garbefen.dao.page.PageInfo;

import java.util.List;

/**
 * MyBatis DAO
 * 
 * 通过数据源名称和mybatis语句编号执行DAO操作。<br>
 * 
 */
public interface IBatisDao
{
	/**
	 * 执行mybatis新增语句
	 * 
	 * @param sDataSource
	 *            数据源名称
	 * @param sStatement
	 *            mybatis语句编号
	 * @param objParam
	 *            语句参数
	 * @return 影响的行数
	 */
	public int insert(String sDataSource, String sStatement, Object objParam);

	/**
	 * 执行mybatis更新语句
	 */
	public int update(String sDataSource, String sStatement, Object objParam);

	/**
	 * 执行mybatis删除语句
	 */
	public int delete(String sDataSource, String sStatement, Object objParam);

	/**
	 * 执行mybatis查询语句，返回全部行
	 */
	@SuppressWarnings("rawtypes")
	public List queryList(String sDataSource, String sStatement, Object objParam);

	/**
	 * 分页执行mybatis查询语句
	 * 
	 * @param iCurrentPage
	 *            当前页号(从1开始)
	 * @param iNumPerPage
	 *            每页行数
	 * @return 该页的行和查询的总行数
	 */
	public PageInfo queryList(String sDataSource, String sStatement, Object objParam, int iCurrentPage, int iNumPerPage);
}
