package com.garbefen.esb.plugins.mybatis;

import com.garbefen.core.request.WsHttpServletRequest;
import com.garbefen.core.response.IResult;
import com.garbefen.core.response.WsHttpServletResponse;
import com.garbefen.dao.IBatisDao;
import com.garbefen.utils.FileUtil;
import com.garbefen.utils.LogUtil;
import com.garbefen.utils.StringUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.springframework.core.io.Resource;

/**
 * MyBatis Group BEX
 * 
 * 分组就是维护一组mybatis语句的组合，它可以根据bex属性设定的mybatisgroup<br>
 * 执行分组中的每条mybatis语句，<br>
 * 然后将select语句执行的结果作为一个结果区域返回。<br>
 * 
 * var<br>
 * batisDaoImpl:ibatis dao层实现对象<br>
 * mapGroups:mybatis group的运行期表结构: group编号[mybatis语句列表(MyBatisSql)]<br>
 * 
 */
public class MyBatisGroupBex
{
	private IBatisDao batisDaoImpl;

	public IBatisDao getBatisDaoImpl()
	{
		return batisDaoImpl;
	}

	public void setBatisDaoImpl(IBatisDao batisDaoImpl)
	{
		this.batisDaoImpl = batisDaoImpl;
	}

	/** ibatis group容器 */
	private HashMap<String, List<MyBatisSql>> mapGroups = new HashMap<String, List<MyBatisSql>>();

	/**
	 * 加载sql mapping配置文件中sqlMapGroup节点指定的mybatis分组配置文件
	 * 
	 * @param configLocation
	 *            sql mapping配置文件
	 */
	public void setConfigLocation(Resource configLocation)
	{
		// The root is every path segment before the first "WEB-INF" segment, joined with the
		// platform separator. For example, segments a, b, WEB-INF, c give a + separator + b. With
		// no WEB-INF segment, the whole path, file name included, becomes the root.
		String sConfigLocation = FileUtil.ToFilePath(configLocation);
		// 从绝对路径中截取WEB-INF之前的部分作为根路径
		String separator = File.separator;
		String[] arrToken = StringUtil.split(separator, sConfigLocation);
		String sRoot = "";
		for (int i = 0; i < arrToken.length; i++)
		{
			if (arrToken[i].equals("WEB-INF"))
			{
				break;

			}
			if (i > 0)
			{
				sRoot = sRoot + separator;
			}
			sRoot = sRoot + arrToken[i];
		}
		sConfigLocation = FileUtil.ToFilePath(sConfigLocation);
		SAXReader saxReader = new SAXReader();
		try
		{
			Document doc = saxReader.read(new File(sConfigLocation));
			@SuppressWarnings("rawtypes")
			List listGroup = doc.selectNodes("//sqlMapGroup");
			if (listGroup != null)
			{
				@SuppressWarnings("rawtypes")
				Iterator itGroup = listGroup.iterator();
				while (itGroup.hasNext())
				{

					Element eleGroup = (Element) itGroup.next();
					String sResource = eleGroup.attributeValue("resource");
					// The resource path is appended to the root with nothing in between, so it has
					// to begin with its own separator.
					sResource = sRoot + FileUtil.ToFilePath(sResource);
					// 读取mybatis分组配置文件
					loadGroup(sResource);
				}

			}
			LogUtil.info("load mybatis group from " + sConfigLocation + "  successful!");
		} catch (DocumentException e)
		{
			// A read or parse failure is only logged. Startup goes on with whatever groups
			// mapGroups already holds.
			LogUtil.error("找不到配置文件:" + sConfigLocation);
		}
	}

	/**
	 * 读取mybatis分组配置文件<br>
	 * 这些文件从setConfigLocation()方法调用。
	 * 
	 * group格式如下：
	 * 
	 * 一：属性id - 分组编号 二：ibatis命令的配置列表，可以有任意个命令编号，组织成这个分组
	 * 
	 * <pre>
	 * 	&lt;?xml version="1.0" encoding="UTF-8" ?&gt;
	 * 
	 * 	&lt;group id="SD_S99999"&gt;
	 * 		&lt;select id="SYS.common.getDegreeInfo" /&gt;
	 * 		&lt;select id="SD_S02000" /&gt;
	 * 		&lt;select id="SD_S02001" /&gt;
	 * 		&lt;select id="SD_S0200a" /&gt;
	 * 		&lt;select id="SD_S0200b" /&gt;
	 * 	&lt;/group&gt;
	 * </pre>
	 * 
	 * @param sGroupFile
	 *            mybatis分组配置文件的物理路径
	 */
	public void loadGroup(String sGroupFile)
	{
		// Bad entries are skipped, not fatal: a group without an id, a child whose tag is not
		// select/insert/delete/update, or a child without an id. The child's tag name, lowercased,
		// becomes its operation, and children keep their file order.
		SAXReader saxReader = new SAXReader();
		try
		{
			// 读取配置文件
			Document doc = saxReader.read(new File(sGroupFile));
			// 获取配置文件中所有group节点
			@SuppressWarnings("rawtypes")
			List listGroup = doc.selectNodes("//group");
			// 循环每个分组
			@SuppressWarnings("rawtypes")
			Iterator itGroup = listGroup.iterator();
			while (itGroup.hasNext())
			{
				// 读取配置文件中的group
				Element eleGroup = (Element) itGroup.next();

				// 获取group的id属性，
				String sID = eleGroup.attributeValue("id");
				if ((sID == null) || (sID.equalsIgnoreCase(""))) // id非空
				{
					LogUtil.error("配置文件[" + sGroupFile + "]中存在未指定属性[id]的分组!");
					// 加载下一个分组
					continue;
				}
				// 该分组的mybatis命令列表
				List<MyBatisSql> listSql = new ArrayList<MyBatisSql>();
				// 获取分组节点下所有Sql节点
				Iterator itSql = eleGroup.elementIterator();
				while (itSql.hasNext())
				{
					// 读取配置文件中的所有Sql节点
					Element eleSql = (Element) itSql.next();
					String sSqlOperate = eleSql.getName();

					// mybatis group的操作方式
					if (!sSqlOperate.equalsIgnoreCase("select") && !sSqlOperate.equalsIgnoreCase("insert") && !sSqlOperate.equalsIgnoreCase("delete")
							&& !sSqlOperate.equalsIgnoreCase("update"))
					{
						LogUtil.error("mybatis分组[" + sID + "]中存在非法的单词[" + sSqlOperate + "],只能是insert/delete/update/select之一!");
						// 无法进行该句sql的分析，所以忽略
						continue;
					}
					// 获取group下mybatis的id属性，
					String sSqlID = eleSql.attributeValue("id");
					if ((sSqlID == null) || (sSqlID.equalsIgnoreCase(""))) // id非空
					{

						// 该语句没有指定ID,无法使用
						// 无法进行该句sql的分析，所以忽略
						LogUtil.error("mybatis分组[" + sID + "]中存在为设置属性[id]的字句!");
						continue;
					}
					// 构建该分组group对应的ibatis命令的List
					MyBatisSql mybatisSql = new MyBatisSql();
					mybatisSql.setID(sSqlID);
					mybatisSql.setOperate(sSqlOperate.toLowerCase());
					listSql.add(mybatisSql);
				}

				// 为该mybatis分组创建的ibatis命令组插入分组容器
				if (mapGroups.containsKey(sID.toLowerCase()))
				{
					// The first group loaded with a given id wins, and later groups with the same
					// id in any case are dropped, even from other files. A group whose children were all
					// skipped is still registered, with an empty list.
					LogUtil.error("编号为[:" + sID + "]" + "的mybatis分族已经存在,请检查mybatis group配置文件!");
					continue; // 加载下一个分组
				}
				else
				{
					mapGroups.put(sID.toLowerCase(), listSql);
				}
			}
			LogUtil.info("load mybatis group from " + sGroupFile + "  successful!");
		} catch (DocumentException e)
		{
			// A missing or malformed group file is only logged; the other group files still load.
			LogUtil.error("找不到配置文件:" + sGroupFile);
		}

	}

	/**
	 * 校验mybatis-group类型的Bex的配置描述
	 * 
	 * 配置项检查有问题的情况，打印错误信息, 返回false
	 * 
	 * 序号 #属性 校验规则
	 * 1 #id 不存在同名
	 * 2 #mybatisgroup 非空
	 * 3 请求的参数 mybatisgroup 非ws框架关键字
	 * 
	 * @param mapBexs
	 *            当前已经加载的Bexs列表（用于判重）
	 * @param mapProp
	 *            bex描述信息对象
	 * @param mapParam
	 *            请求参数列表
	 * @return 检查完全通过true
	 */
	@SuppressWarnings("rawtypes")
	public boolean checkMyBatisGroupBex(HashMap mapBexs, HashMap<String, String> mapProp, HashMap mapParam)
	{
		// 获取bex的属性
		String sBex = mapProp.get("id");
		String sMyBatisGroup = mapProp.get("mybatisgroup");

		// #id 不存在同名
		if (mapBexs.containsKey(sBex))
		{
			LogUtil.error("编号为[:" + sBex + "]" + "的Bex已经存在,请检查bex配置文件!");
			return false;
		}
		// #mybatisgroup 非空
		if ((sMyBatisGroup == null) || (sMyBatisGroup.equals("")))
		{
			LogUtil.error("编号[" + sBex + "]类型[mybatis-group-bex]的bex属性[mybatisgroup]不能为空!");
			return false;
		}
		// 分组编号转换为小写
		mapProp.put("mybatisgroup", sMyBatisGroup.toLowerCase());
		// 3 请求的参数 mybatisgroup 非ws框架关键字
		if (mapParam.containsKey("mybatisgroup"))
		{
			LogUtil.error("编号[" + sBex + "]类型[mybatis-group-bex]的bex参数[mybatisgroup]为ws框架关键字!");
			return false;
		}
		return true;
	}

	/**
	 * 类型为mybatis-group的bex的执行
	 * 
	 * @param request
	 *            请求对象
	 * @param response
	 *            回复对象
	 * @param mapParam
	 *            http请求关键字-请求参数表
	 * @param rs
	 *            Bex处理结果(多个结果转换为多结果的ArrayList)
	 */
	@SuppressWarnings({ "unchecked" })
	public void doMyBatisGroupBex(WsHttpServletRequest request, WsHttpServletResponse response, HashMap mapParam, IResult rs)
	{
		// mapParam must hold the bex properties under "bexproperty". Every statement in the group
		// receives the same mapParam, in file order, so a write listed before a select has already
		// run when the select executes.
		HashMap mapProp = (HashMap) mapParam.get("bexproperty");
		// mybatisgroup - 执行的ibatis分组编号
		String sMyBatisGroup = (String) mapProp.get("mybatisgroup");

		if (mapGroups.containsKey(sMyBatisGroup))
		{
			// 创建请求的返回的各组数据
			List listRecords = new ArrayList();
			// 取得该分组中mybatis命令列表
			List listSql = mapGroups.get(sMyBatisGroup);
			Iterator itSql = listSql.iterator();
			while (itSql.hasNext())
			{
				// 取得mybatis命令的属性
				MyBatisSql mybatisSql = (MyBatisSql) itSql.next();
				// ibatis - 执行的ibatis操作语句编号
				String sMyBatis = mybatisSql.getID();
				// operate - 执行操作类型（insert/delete/update/select）
				String sOperate = mybatisSql.getOperate();
				// datasource - 数据源
				String sDataSource = "default";
				if (mapProp.containsKey("datasource"))
				{
					sDataSource = (String) mapProp.get("datasource");
				}

				// 所有请求参数作为DAO操作的输入数据
				if (sOperate.equalsIgnoreCase("insert"))
				{
					batisDaoImpl.insert(sDataSource, sMyBatis, mapParam);
				}
				else if (sOperate.equalsIgnoreCase("delete"))
				{
					batisDaoImpl.delete(sDataSource, sMyBatis, mapParam);
				}
				else if (sOperate.equalsIgnoreCase("update"))
				{
					batisDaoImpl.update(sDataSource, sMyBatis, mapParam);
				}
				else
				{
					// Each row is cast to HashMap and handed to rs.transfer before its list is
					// kept.
					List listRows = batisDaoImpl.queryList(sDataSource, sMyBatis, mapParam);
					Iterator itRows = listRows.iterator();
					while (itRows.hasNext())
					{
						HashMap mapRow = (HashMap) itRows.next();
						rs.transfer(mapRow);
					}

					// 保存该mybatis命令查询得到的数据
					listRecords.add(listRows);
					// 分组中所有的查询数据，作为一个返回值的ArrayList
				}
			}
			// 将分组中所有命令的查询结果，以数组的形式返回给客户端
			int iList = listRecords.size();
			// Only select results are counted. A group of only writes returns no result. One
			// select returns its row list directly with resType 4. Two or more return a list of
			// row lists with resType 6, in statement order.
			if (iList == 0) // 分组中没有查询命令
			{
				rs.setErrorCode("1");
				rs.setErrorMessage("成功");
			}
			else if (iList == 1) // 分组中只有一个查询命令
			{
				Iterator itRecords = listRecords.iterator();
				// 查询操作，返回列表数据
				// IResult对象的状态转换为1
				rs.setErrorCode("1");
				rs.setErrorMessage("成功");
				rs.setResType(4);
				rs.setResult(itRecords.next());
			}
			else
			// 查询操作，返回各查询结果列表组成的列表
			// IResult对象的状态转换为1
			{
				rs.setErrorCode("1");
				rs.setErrorMessage("成功");
				rs.setResType(6);
				rs.setResult(listRecords);
			}
		}
		else
		{
			// 请求的ibatis分组编号不存在
			// 记录一个错误
			LogUtil.error("请求错误:不存在的mybatis分组[" + sMyBatisGroup + "]");
			// An unknown group id runs nothing and leaves error code 0.
			rs.setErrorCode("0");
			rs.setErrorMessage("请求错误:不存在的mybatis分组[" + sMyBatisGroup + "]");
		}
	}
}
