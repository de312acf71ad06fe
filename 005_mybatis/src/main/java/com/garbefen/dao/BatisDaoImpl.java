/*
 * Routes MyBatis insert, update, delete and select calls to a SqlSessionTemplate chosen by data
 * source name, so one DAO can serve several databases. The name-to-template map is injected
 * through setSqlSessionTemplates, and every public method resolves its template through
 * getTemplate first. An unknown name fails with IllegalArgumentException before any SQL runs. A
 * paged query makes two reads on the same template: it counts all matching rows by wrapping the
 * statement's SQL in select count(*), then fetches the rows of one page with RowBounds.
 */
package com.garbefen.dao;

import com.garbefen.dao.page.PageInfo;
import com.garbefen.utils.LogUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.ibatis.exceptions.PersistenceException;
import org.apache.ibatis.mapping.BoundSql;
import org.apache.ibatis.mapping.MappedStatement;
import org.apache.ibatis.reflection.ParamNameResolver;
import org.apache.ibatis.session.Configuration;
import org.apache.ibatis.session.RowBounds;
import org.mybatis.spring.SqlSessionTemplate;
import org.springframework.jdbc.datasource.DataSourceUtils;

/**
 * MyBatis DAO实现
 * 
 * 每个数据源名称对应一个mybatis-spring的SqlSessionTemplate(在Spring中配置)，<br>
 * 模板把数据库异常转换为Spring的DataAccessException(如主键重复为DataIntegrityViolationException)。<br>
 * 
 * var<br>
 * mapTemplates:数据源名称 - SqlSessionTemplate<br>
 * 
 */
public class BatisDaoImpl implements IBatisDao
{
	/** 数据源名称 - SqlSessionTemplate */
	private Map<String, SqlSessionTemplate> mapTemplates = new HashMap<String, SqlSessionTemplate>();

	/**
	 * Replaces the whole map instead of merging into it, so the default empty map only applies
	 * when nothing is injected; a null map makes every later lookup throw NullPointerException.
	 */
	public void setSqlSessionTemplates(Map<String, SqlSessionTemplate> mapTemplates)
	{
		this.mapTemplates = mapTemplates;
	}

	/**
	 * 取得数据源对应的SqlSessionTemplate
	 * 
	 * @param sDataSource
	 *            数据源名称
	 * @return SqlSessionTemplate
	 */
	private SqlSessionTemplate getTemplate(String sDataSource)
	{
		SqlSessionTemplate template = mapTemplates.get(sDataSource);
		// A name with no template ends up here; the error is logged before it is thrown, so a
		// trace remains even if a caller swallows the exception.
		if (template == null)
		{
			LogUtil.error("不存在的mybatis数据源[" + sDataSource + "]");
			throw new IllegalArgumentException("不存在的mybatis数据源[" + sDataSource + "]");
		}
		return template;
	}

	public int insert(String sDataSource, String sStatement, Object objParam)
	{
		return getTemplate(sDataSource).insert(sStatement, objParam);
	}

	public int update(String sDataSource, String sStatement, Object objParam)
	{
		return getTemplate(sDataSource).update(sStatement, objParam);
	}

	public int delete(String sDataSource, String sStatement, Object objParam)
	{
		return getTemplate(sDataSource).delete(sStatement, objParam);
	}

	@SuppressWarnings("rawtypes")
	public List queryList(String sDataSource, String sStatement, Object objParam)
	{
		return getTemplate(sDataSource).selectList(sStatement, objParam);
	}

	/**
	 * 分页查询: 该页的行通过RowBounds取得, 总行数由语句的SQL外包 select count(*) 取得
	 */
	public PageInfo queryList(String sDataSource, String sStatement, Object objParam, int iCurrentPage, int iNumPerPage)
	{
		SqlSessionTemplate template = getTemplate(sDataSource);
		// Page numbers start at 1; zero or a negative number is treated as the first page, so the
		// page side of the offset below is never negative.
		if (iCurrentPage < 1)
		{
			iCurrentPage = 1;
		}
		PageInfo pageRows = new PageInfo();
		pageRows.setCurrentPage(iCurrentPage);
		pageRows.setNumPerPage(iNumPerPage);
		// The count runs as its own query before the page query, so the total and the page rows
		// come from two separate reads of the database.
		pageRows.setTotalRows(count(template, sStatement, objParam));
		// Example: page 3 with 2 rows per page gives RowBounds offset (3-1)*2 = 4 and limit 2,
		// which selects the fifth and sixth matching rows.
		pageRows.setResultList(template.selectList(sStatement, objParam, new RowBounds((iCurrentPage - 1) * iNumPerPage, iNumPerPage)));
		return pageRows;
	}

	/**
	 * 查询语句的总行数: 语句的SQL外包 select count(*)，参数按原语句绑定
	 */
	private int count(SqlSessionTemplate template, String sStatement, Object objParam)
	{
		Configuration configuration = template.getConfiguration();
		MappedStatement statement = configuration.getMappedStatement(sStatement);
		// Wraps a Collection or array parameter in a map the same way a MyBatis session does, so
		// the bound SQL and its parameter names match what selectList will later use.
		Object objBound = ParamNameResolver.wrapToMapIfCollection(objParam, null);
		BoundSql boundSql = statement.getBoundSql(objBound);
		// Example: "select id from user where score >= ?" becomes "select count(*) from (select id
		// from user where score >= ?) t_count". The placeholders keep their order, so the
		// statement's own parameter handler can bind them unchanged. The t_count alias names the
		// derived table, which many databases require.
		String sCountSql = "select count(*) from (" + boundSql.getSql() + ") t_count";
		DataSource dataSource = configuration.getEnvironment().getDataSource();
		// DataSourceUtils hands back the connection bound to the current Spring transaction if
		// there is one. The count therefore sees that transaction's changes, and releaseConnection
		// in the finally block leaves such a bound connection open.
		Connection conn = DataSourceUtils.getConnection(dataSource);
		try
		{
			PreparedStatement ps = conn.prepareStatement(sCountSql);
			try
			{
				// The statement's language driver builds the same kind of parameter handler the
				// normal query uses, and it binds the values of objBound to the placeholders of
				// the count SQL.
				statement.getLang().createParameterHandler(statement, objBound, boundSql).setParameters(ps);
				ResultSet rsCount = ps.executeQuery();
				// A count(*) query returns exactly one row, so the result of next() is not
				// checked; the result set is closed along with ps in the finally block.
				rsCount.next();
				return rsCount.getInt(1);
			} finally
			{
				ps.close();
			}
		} catch (SQLException e)
		{
			LogUtil.error("mybatis语句[" + sStatement + "]统计总行数失败:" + e.getMessage());
			// Wrapping the SQLException in PersistenceException lets the template's translator
			// turn it into a Spring DataAccessException, the same kind of exception the template's
			// own calls throw.
			throw template.getPersistenceExceptionTranslator().translateExceptionIfPossible(new PersistenceException(e));
		} finally
		{
			DataSourceUtils.releaseConnection(conn, dataSource);
		}
	}
}
