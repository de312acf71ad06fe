/*
 * Validates and runs bex entries of type mybatis-bex against an injected IBatisDao.
 * checkMyBatisBex rejects a description that has a duplicate id, an empty ibatis or operate, an
 * operate other than the four verbs, or request parameters named ibatis or operate. doMybatisBex
 * reads those properties back from the "bexproperty" entry of the request parameters. It merges
 * session login info into the parameters, dispatches on operate to the DAO, and writes a status
 * code and message into the IResult. Select queries are paged only when isPage finds both paging
 * parameters, and setBatisDaoImpl must have run before doMybatisBex.
 */
package com.garbefen.esb.plugins.mybatis;

import com.garbefen.core.exception.WsRuntimeException;
import com.garbefen.core.request.WsHttpServletRequest;
import com.garbefen.core.response.IResult;
import com.garbefen.core.response.WsHttpServletResponse;
import com.garbefen.dao.IBatisDao;
import com.garbefen.dao.page.PageInfo;
import com.garbefen.utils.LogUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpSession;

import org.springframework.dao.DataIntegrityViolationException;

/**
 * MyBatis BEX
 * 
 * 校验并执行类型为mybatis-bex的bex配置，通过ibatis的操作语句执行DAO操作。<br>
 * 
 * var<br>
 * batisDaoImpl:ibatis dao层实现对象<br>
 * 
 */
public class MyBatisBex
{
	/** ibatis dao层对象 */
	private IBatisDao batisDaoImpl;

	/**
	 * getBatisDaoImpl
	 * 
	 * @return ibatis dao层实现对象
	 */
	public IBatisDao getBatisDaoImpl()
	{
		return batisDaoImpl;
	}

	/**
	 * setBatisDaoImpl
	 * 
	 * @param batisDaoImpl
	 *            ibatis dao层实现对象
	 */
	public void setBatisDaoImpl(IBatisDao batisDaoImpl)
	{
		this.batisDaoImpl = batisDaoImpl;
	}

	/**
	 * 校验ibatis类型的bex配置描述<br>
	 * 
	 * 配置项检查有问题的情况，打印错误信息, 返回false<br>
	 * 
	 * 序号 #属性 校验规则 <br>
	 * 1 #id 不存在同名 <br>
	 * 2 #ibatis 非空 <br>
	 * #operate 非空, insert/delete/update/select之一 <br>
	 * 3 请求的参数 ibatis 非ws框架关键字 <br>
	 * 4 请求的参数 operate 非ws框架关键字 <br>
	 * 
	 * @param mapBexs
	 *            当前已经加载的Bexs列表（用于判重）
	 * @param mapProp
	 *            bex描述信息对象
	 * @param mapParam
	 *            请求参数列表
	 * @return 检查完全通过true
	 */
	public boolean checkMyBatisBex(HashMap mapBexs, HashMap<String, String> mapProp, HashMap mapParam)
	{
		// 获取bex的属性
		String sBex = mapProp.get("id");
		String sMyBatis = mapProp.get("ibatis");
		String sOperate = mapProp.get("operate"); // 操作方式
		// #id 不存在同名
		if (mapBexs.containsKey(sBex))
		{
			LogUtil.error("编号为[:" + sBex + "]" + "的Bex已经存在,请检查bex配置文件!");
			return false;
		}
		// #ibatis 非空
		if ((sMyBatis == null) || (sMyBatis.equals("")))
		{
			LogUtil.error("编号[" + sBex + "]类型[mybatis-bex]的bex属性[ibatis]不能为空!");
			return false;
		}
		// #operate insert/delete/update/select之一
		if ((sOperate == null) || (sOperate.equals("")))
		{
			LogUtil.error("编号[" + sBex + "]类型[mybatis-bex]的bex属性[operate]不能为空!");
			return false;
		}
		// The comparison is case-sensitive, so "SELECT" is rejected here even though doMybatisBex
		// later compares ignoring case.
		if (!sOperate.equals("select") && !sOperate.equals("insert") && !sOperate.equals("delete") && !sOperate.equals("update"))
		{
			LogUtil.error("编号[" + sBex + "]类型[mybatis-bex]的bex的操作方式[" + sOperate + "]非法,只能是insert/delete/update/select之一!");
			return false;
		}
		// ibatis bex追加属性
		mapProp.put("operate", sOperate);
		// 3 请求的参数 ibatis 非ws框架关键字
		if (mapParam.containsKey("ibatis"))
		{
			LogUtil.error("编号[" + sBex + "]类型[mybatis-bex]的bex参数[ibatis]为ws框架关键字!");
			return false;
		}
		// 4 请求的参数 operate 非ws框架关键字
		if (mapParam.containsKey("operate"))
		{
			LogUtil.error("编号[" + sBex + "]类型[mybatis-bex]的bex参数[operate]为ws框架关键字!");
			return false;
		}
		return true;
	}

	/**
	 * http请求中指定的BexEnum的type属性为mybatis-bex的处理 通过ibatis的操作语句执行DAO操作<br>
	 * 在请求的bexs的关键字中存在以下定义: <br>
	 * 1:"ibatis"- 执行的ibatis操作语句编号 <br>
	 * 2:"operate"- 执行操作类型（insert/delete/update/select） <br>
	 * 3:"datasource"- 数据源 <br>
	 * 4:"pageSize" 每页显示 <br>
	 * 5:"pageNumber" 当前页号 <br>
	 * 
	 * @param request
	 *            http请求对象
	 * @param response
	 *            http回应对象
	 * @param mapParam
	 *            请求参数
	 * @param rs
	 *            处理结果
	 */
	public void doMybatisBex(WsHttpServletRequest request, WsHttpServletResponse response, HashMap mapParam, IResult rs)
	{
		// This entry must hold the property map that checkMyBatisBex validated; if it is missing,
		// mapProp is null and the next line throws NullPointerException.
		HashMap mapProp = (HashMap) mapParam.get("bexproperty");
		// ibatis - 执行的ibatis操作语句编号
		String sMyBatis = (String) mapProp.get("ibatis");
		// operate - 执行操作类型（insert/delete/update/select）
		String sOperate = (String) mapProp.get("operate");
		// datasource - 数据源
		String sDataSource = "defaultDataSource";
		// An explicit datasource property overrides "defaultDataSource"; a key that is present
		// with a null value yields a null data source.
		if (mapProp.containsKey("datasource"))
		{
			sDataSource = (String) mapProp.get("datasource");
		}
		Map mapLoginInfo = null;
		if (request != null)
		{
			HttpSession session = request.getSession();
			// Keys from this session map overwrite same-named request parameters in the putAll
			// below.
			mapLoginInfo = (Map) session.getAttribute("mybatislogininfo");
			if (mapLoginInfo == null)
			{
				mapLoginInfo = new HashMap();
			}
		}
		else
		{
			// Without a request, an empty map makes the later putAll a no-op.
			mapLoginInfo = new HashMap();
		}

		// 会话中的登录信息并入请求参数，作为DAO操作的输入数据
		mapParam.putAll(mapLoginInfo);

		// Any operate other than insert, delete or update falls through to the query branch.
		if (sOperate.equalsIgnoreCase("insert"))
		{
			try
			{
				batisDaoImpl.insert(sDataSource, sMyBatis, mapParam);

			} catch (DataIntegrityViolationException e)
			{
				// Only integrity violations set rs before rethrowing, and the rethrow skips the
				// success code; other exceptions propagate with rs untouched.
				rs.setErrorCode("-1");
				rs.setErrorMessage("该记录已经存在，新增数据失败");
				throw new WsRuntimeException(e.getMessage());
			}
			rs.setErrorCode("1");
			rs.setErrorMessage("新增成功");
		}
		else if (sOperate.equalsIgnoreCase("delete"))
		{
			batisDaoImpl.delete(sDataSource, sMyBatis, mapParam);
			rs.setErrorCode("1");
			rs.setErrorMessage("删除成功");
		}
		else if (sOperate.equalsIgnoreCase("update"))
		{
			batisDaoImpl.update(sDataSource, sMyBatis, mapParam);
			rs.setErrorCode("1");
			rs.setErrorMessage("更新成功");
		}
		else
		{

			List listRows = null;
			PageInfo pageRows = null;

			// Both pageNumber and pageSize must be non-null, otherwise the whole result is fetched
			// unpaged.
			if (isPage(mapParam))
			{
				// getPage casts both values to Integer, so paging parameters passed as strings
				// throw ClassCastException here.
				PageInfo pageParam = getPage(mapParam);

				pageRows = batisDaoImpl.queryList(sDataSource, sMyBatis, mapParam, pageParam.getCurrentPage(), pageParam.getNumPerPage());
				LogUtil.info("=========" + sMyBatis + "=total===" + pageRows.getTotalRows());
				listRows = pageRows.getResultList();
				if ((listRows != null) && (listRows.size() > 0))
				{
					// 在第一行中记录总行数
					HashMap mapFirstRow = (HashMap) listRows.get(0);
					// A row_count column that the query already returned is left as is.
					if (!mapFirstRow.containsKey("row_count"))
					{
						int row_count = pageRows.getTotalRows();
						// The larger of the DAO total and the page size wins: a total of 57 with a
						// 10-row page stores 57, while a total of 0 with 3 rows returned stores 3.
						if (listRows.size() > row_count)
						{
							row_count = listRows.size();
						}
						mapFirstRow.put("row_count", row_count);
					}
				}
			}
			else
			{
				// The paging calculation is skipped, so no row_count is added to unpaged results.
				listRows = batisDaoImpl.queryList(sDataSource, sMyBatis, mapParam);
			}
			// 查询操作，返回列表数据
			// IResult对象的状态转换为1
			rs.setErrorCode("1");
			rs.setErrorMessage("查询成功");
			rs.setResType(4);
			// The result is the same row list in both the paged and the unpaged case, so callers
			// get only the row_count hint in the first row.
			rs.setResult(listRows);
		}

	}

	/**
	 * Returns false for a null map; it checks only presence, not the type or range of the values.
	 */
	public boolean isPage(HashMap mapParam)
	{
		if (mapParam == null)
		{
			return false;
		}
		Object pageNumber = mapParam.get("pageNumber");
		Object pageSize = mapParam.get("pageSize");
		return pageNumber != null && pageSize != null;

	}

	/**
	 * Expects isPage to have returned true; the returned PageInfo carries only the current page
	 * and the page size.
	 */
	public PageInfo getPage(HashMap mapParam)
	{
		Integer pageNumber = (Integer) mapParam.get("pageNumber");
		Integer pageSize = (Integer) mapParam.get("pageSize");
		PageInfo pageParam = new PageInfo();
		pageParam.setNumPerPage(pageSize);
		pageParam.setCurrentPage(pageNumber);
		return pageParam;
	}
}
