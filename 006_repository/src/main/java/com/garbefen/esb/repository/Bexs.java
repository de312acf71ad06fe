/*
 * Builds an in-memory registry of bex definitions from XML files and answers lookups on it by bex
 * id. setConfigHandle first fills mapHandles from a handle file, keyed by type, where each handle
 * names a class and a verify method. setConfigDefine then reads a define file listing resource
 * paths, walks them with loadBexFiles, and hands each .xml file to loadBexs, which turns every bex
 * element into a Bex, validates it with checkJavaBex or the handle's verify method called by
 * reflection, and stores it in mapBexs when validation returns true. Handles must be loaded before
 * definitions, since a non-java-bex whose type has no handle is logged and skipped. The getters
 * share one pattern: find the Bex by id and delegate to it, or log and throw RuntimeException when
 * the id is absent.
 */
package com.garbefen.esb.repository;

import com.garbefen.core.context.ContextProperties;
import com.garbefen.core.exception.WsException;
import com.garbefen.core.repository.Dict;
import com.garbefen.core.repository.ResponseField;
import com.garbefen.core.repository.SpellField;
import com.garbefen.core.repository.TransferField;
import com.garbefen.utils.LogUtil;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.springframework.core.io.Resource;
import org.springframework.web.context.support.ServletContextResource;

/**
 * The unchecked and rawtypes warnings come from dom4j node lists, raw Iterator use and the raw
 * HashMap parameters passed to the verify methods.
 */
@SuppressWarnings({ "unchecked", "rawtypes" })
public class Bexs {
	// bex列表,Bex为具体bex的描述,key为bex的编号
	private HashMap<String, Bex> mapBexs; 
	
	// bex类型列表,BexHandle为bex类型的处理描述,key为bex的类型
	private HashMap<String, BexHandle> mapHandles;	
	
	// 构造函数，进行初始化
	public Bexs() {
		
		super();
		
		// 初始化bex列表
		mapBexs = new HashMap<String, Bex>();	
		// Both maps start empty. In the shown code mapHandles is filled only by setConfigHandle
		// and mapBexs only by loadBexs, so any getter called before loading throws
		// RuntimeException for every id.
		mapHandles = new HashMap<String, BexHandle>();
		
	}
	
	// 设置Bex handle配置文件，以类型区分不同的handle
	public void setConfigHandle(Resource configHandle) {
		
		// 初始化定义文件读取器(读取xml文件)
		SAXReader saxReader = new SAXReader(); 
		
		// A WsException for an incomplete handle is caught below and only printed. Handles read
		// before the bad one stay registered, the rest of the file is skipped, and nothing reaches
		// the caller.
		try {	
			
			// 得到定义文件的文档树
			Document doc = saxReader.read(configHandle.getInputStream());
	
			// 一次获取所有的handle的结点
			Iterator itHandles = doc.selectNodes("//bexHandle").iterator();
			
			// 遍历每个handle结点	
			while(itHandles.hasNext()) {
				
				// 获取handle的结点
				Element eleHandle = (Element)itHandles.next();

				// 获取类型
				String sType = eleHandle.attributeValue("type");
				
				// type is an attribute, while bean, class, method and verify below are child
				// element texts. A missing attribute or missing child element gives null, and null
				// and the empty string are both rejected.
				if(sType == null || sType.equals("")) {
					
					throw new WsException("配置文件["+configHandle+"]中存在[type]为空bex handle,请检查!");	
				
				}
				
				// 获取bean
				String sBean = eleHandle.elementText("bean");
				if(sBean == null || sBean.equals("")) {
					
					throw new WsException("类型为["+sType+"]的bex handle未配置[bean]!");	
				
				}
				
				// 获取javaClass
				String sClass = eleHandle.elementText("class");
				if(sClass == null || sClass.equals("")) {
					
					throw new WsException("类型为["+sType+"]的bex handle未配置[class]!");	
				
				}
				
				// 获取method
				String sMethod = eleHandle.elementText("method");
				if(sMethod == null || sMethod.equals("")) {
					
					throw new WsException("类型为["+sType+"]的bex handle未配置[method]!");	
				
				}
				
				// 获取verify
				String sVerify = eleHandle.elementText("verify");
				if(sVerify == null || sVerify.equals("")) {
					
					throw new WsException("类型为["+sType+"]的bex handle未配置[verify]!");	
				
				}
			
				// handle包装成BexHandle对象
				BexHandle handle = new BexHandle();
				handle.setType(sType);
				handle.setBean(sBean);
				handle.setJavaClass(sClass);				
				handle.setMethod(sMethod);
				// The put below uses the type as key, so a second handle with the same type
				// silently replaces the first.
				handle.setVerify(sVerify);
				
				// 加入bex类型表中
				mapHandles.put(sType,handle);

			}		
			
			// 输出加载信息
			LogUtil.info("load bexs handle from "+configHandle+"  successful!");
	
		} catch(WsException e) {
			
			e.printStackTrace();		
		
		} catch(DocumentException e) {
			
			// Any dom4j parse failure, including malformed XML as well as an unreadable resource,
			// lands here; it is logged with the resource and no further handles are read from it.
			LogUtil.error("NoSuchConfigFile:"+configHandle);
		
		} catch (IOException e) {
			
			e.printStackTrace();
		
		}
	
	}
	
	/**
	 * 递归加载服务文件集合
	 * */
	public void loadBexFiles(HashMap<String, Object> mapBeans, File file , int directoryLevel, boolean isSearchSubDirecory){
		// The level is raised on entry, so a root passed with 0 sits at level 1 and its direct
		// children are entered at level 2. Example with isSearchSubDirecory false: root lists
		// a.xml and sub/; both pass 1 < 2, a.xml is loaded, but inside sub/ the test 2 < 2 fails,
		// so nothing under sub/ is visited.
		directoryLevel ++;
		
		if (file.isDirectory()) {
			// listFiles returns null when the directory cannot be listed, and the check below then
			// treats it as empty.
			File[] files = file.listFiles();
			if (null != files) {
				for (int f = 0; f < files.length; f++) {
					// The condition depends only on the flag and the current level, never on the
					// entry, so for one directory it admits either all entries or none.
					if(isSearchSubDirecory || directoryLevel < 2){
						loadBexFiles(mapBeans, files[f], directoryLevel, isSearchSubDirecory);
					}
				}
			}
			return;
		}
		
		// Every plain file reaches loadBexs, which drops names that do not end in .xml.
		loadBexs(file.getAbsolutePath(), mapBeans);
	}
	
	/**
	 * 过滤获得指定文件的集合
	 * */
	public boolean fileNamesFilter(String regex, String sBexFile){
		// The regex is compiled again on every call and matches() anchors it at both ends; an
		// invalid regex throws PatternSyntaxException to the caller.
		Pattern pattern = Pattern.compile(regex);		
		return pattern.matcher(sBexFile).matches();
	}

	// 设置Bex定义配置文件
	public void setConfigDefine(Resource configDefine) {
		LogUtil.info("GarbeFen Build 20121212 未经授权，请勿擅自修改和使用!");
		
		// Sub-directory search stays on unless the property is "false" or "0" after trimming,
		// ignoring case; a missing property or any other value keeps it on.
		boolean isSearchSubDirecory = true;
		/** 是否加载子目录*/
		String sLoadSubFolders = ContextProperties.getPropertyContext().getProperty("garbefen.init.load.bexfiles");
		if(sLoadSubFolders != null){
			if("false".equalsIgnoreCase(sLoadSubFolders.trim()) || "0".equalsIgnoreCase(sLoadSubFolders.trim())){
				isSearchSubDirecory = false;
				LogUtil.info("Current setting is not load bex files from sub directories...");
			}
		}
		
		// 初始化定义文件读取器
		SAXReader saxReader = new SAXReader(); 
		
		// mapBeans lives for this one call, so each handle type's verify object is created at most
		// once per define file and shared by all bexes of that type across every listed directory.
		try {	
			// 按bex类型保存校验bean实例的集合映射
			HashMap<String,Object> mapBeans = new HashMap<String, Object>(); 
			
			// 得到定义文件的文档树
			Document doc = saxReader.read(configDefine.getInputStream());
	
			// Each bexFile element gives a path in its resource attribute; several may be listed
			// and all feed the same mapBexs, so ids must be unique across every file loaded.
			Iterator itBexs = doc.selectNodes("//bexFile").iterator();
			
			while(itBexs.hasNext()) {
				
				Element eleBex = (Element)itBexs.next();
				String sResource = eleBex.attributeValue("resource");
				
				// configDefine must be a ServletContextResource or this cast throws
				// ClassCastException, which no catch here handles. The path is resolved in the
				// same servlet context, and getFile throws IOException when it has no file system
				// form, ending the loop and skipping later bexFile entries.
				ServletContextResource scr = new ServletContextResource(
						((ServletContextResource) configDefine).getServletContext(),
						sResource);//对资源的路径进行转换
				
				//这里加载指定目录下的bex文件
				loadBexFiles(mapBeans, scr.getFile(), 0, isSearchSubDirecory);

			}		
			
			// 输出加载信息
			LogUtil.info("load bexs define from "+configDefine+"  successful!");
			
		} catch(DocumentException e) {
			
			LogUtil.error("找不到配置文件:"+configDefine);
		
		} catch (IOException e) {
			
			e.printStackTrace();
		
		}
	
	}
	
	// 由文件名生成bex
	public void loadBexs(String sBexFile, HashMap mapBeans) {
		
		// matches() needs the whole path to fit, so only a path ending in ".xml" passes.
		if(!fileNamesFilter(".*\\.(xml)$", sBexFile))
			return ;
		
		// Declared outside the try so the catch blocks can name them in their messages. They hold
		// the values of the most recent handle lookup, which is the failing bex's handle when a
		// reflection step throws.
		String sBeanName = "";
		String sClassName = "";
		String sMethodName = "";
		String sVerifyName = "";
		
		// One try wraps the whole loop, so an exception from any bex stops reading the rest of
		// this file, while bexes already stored stay in mapBexs.
		try {			
			// 初始化Bex定义文件读取器
			SAXReader saxReader = new SAXReader(); 
			
			// 得到Bex配置文件的文档树
			Document doc = saxReader.read(new File(sBexFile));

			// //bex matches bex elements at any depth, and they are processed in document order.
			Iterator itBexs = doc.selectNodes("//bex").iterator();

			// 获取bex
			while(itBexs.hasNext()) {
				    
				// 从bex节点枚举器获取bex节点
				Element eleBex = (Element)itBexs.next();

				// 获取bex编号
				String sRealBex = eleBex.attributeValue("id");
				
				// break rather than continue: a bex without an id ends reading of every later bex
				// in this file, and the success message after the loop is still logged.
				if(sRealBex == null || sRealBex.equals("")) {
					
					LogUtil.error("bex配置文件中存在编号[id]为空的bex,请检查!");	
					
					break;
				
				}
				
				// 获取bex类型
				String sBexType = eleBex.attributeValue("type");

				// As with a missing id, a missing type ends the loop for the rest of the file.
				if(sBexType == null || sBexType.equals("")) {
					
					LogUtil.error("bex配置文件中存在类型[type]为空的bex["+sRealBex+"],请检查!");	
					
					break;
				
				}

				// bex属性
				HashMap<String, String>  mapProp = new HashMap<String, String>();
				
				// 获取bex属性列表
				Iterator itAttr = eleBex.attributeIterator();
				
				// Every attribute, id and type included, is copied into mapProp, which becomes the
				// Bex's property table. For handle-typed bexes the bean, class and method entries
				// are later overwritten from the handle.
				while(itAttr.hasNext()) {
					
					// 获取属性节点
					Attribute attr = (Attribute) itAttr.next();
					
					// 获取属性名称
					String sPropKey = attr.getName();
					
					// 获取属性值
					String sPropValue = attr.getValue();
					
					// 加入属性表中
					mapProp.put(sPropKey, sPropValue);
				} 
				
				// 请求参数临时表
				HashMap<String, String>  mapParam = new HashMap<String, String>();
						
				// 请求参数列表
				List<RequestParam> listRequestParams = new ArrayList<RequestParam>(); 
								 
				// 获取请求参数
				Element eleRequest = eleBex.element("request");
				
				// Only the first request child is read. Each of its child elements becomes one
				// RequestParam whatever its element name, and mapParam collects name to type for
				// the verify step.
				if(eleRequest != null) {
					
					// 获取所有请求参数列表
					Iterator itParams = eleRequest.elementIterator();
					
					while(itParams.hasNext()) {
						
						// 获取一个请求参数
						Element eleParam = (Element)itParams.next();
						
						String sParamName = eleParam.attributeValue("name");
						String sParamSource = eleParam.attributeValue("source");
						String sParamType = eleParam.attributeValue("type");
						String sParamFrom = eleParam.attributeValue("from");
						String sParamValue = eleParam.attributeValue("value");
						String sParamFormula = eleParam.attributeValue("formula");
						String sParamFormat = eleParam.attributeValue("format");
						
						// 校验关键字
						if(!checkKeyWord(sRealBex,sParamName)) continue;
						
						// 生成请求参数
						RequestParam param = new RequestParam();
						param.setName(sParamName);
						param.setSource(sParamSource);
						param.setType(sParamType);
						param.setFormula(sParamFormula);
						param.setFormat(sParamFormat);
						
						// from不为空的情况,value和from必须配套使用
						if(sParamFrom != null) {
							
							// from, when present, must be one of eight literal values compared
							// case-sensitively, and any other value drops the whole parameter.
							// value is stored only together with a valid from, so a value given
							// without from is ignored.
							if(!sParamFrom.equals("request") && !sParamFrom.equals("constant") && 
								!sParamFrom.equals("session") && !sParamFrom.equals("splogininfo") && 
									!sParamFrom.equals("kcbplogininfo") && !sParamFrom.equals("mybatislogininfo") &&
									!sParamFrom.equals("ejblogininfo") && !sParamFrom.equals("servicelogininfo")) {
								
								LogUtil.error(
										"编号为["
												+ sRealBex 
												+ "]" 
												+ "的Bex参数[" 
												+ sParamName 
												+ "]数据来源["
												+ sParamFrom 
												+ "]错误");
								
								continue;
			
							} else {								
								
								param.setFrom(sParamFrom);
								param.setValue(sParamValue);
							}						
						}
						
						// 获取本节点下还有没有field定义,做进一步解析
						Iterator itFields = eleParam.elementIterator();
						
						// After its fields are read the parameter goes into listRequestParams and
						// its name into mapParam. With duplicate names both parameters stay in the
						// list, while mapParam keeps only the later type.
						if(itFields != null) {
							
							while(itFields.hasNext()) {
								
								// 取一个field定义
								Element eleField = (Element)itFields.next();
								
								// 获取field的name,source
								String sFieldName = eleField.attributeValue("name");
								// Each child element of a parameter passes its name and source to
								// setField; a missing attribute is passed as null.
								String sFieldSource = eleField.attributeValue("source");
								
								// 把field的定义加入参数对象中
								param.setField(sFieldName,sFieldSource);								
								
							}
							
						}								

						// 加入参数列表中
						listRequestParams.add(param);
						
						// 加入request参数临时表中
						mapParam.put(sParamName, sParamType);
						
					}
					
				}//<request>		
				
				// 拼写信息列表
				List<SpellField> listSpellFields = new ArrayList<SpellField>();
				
				// 获取拼写信息
				Element eleSpell = eleBex.element("spellcode");
				
				// spellcode children are taken as they are with name and target; unlike request
				// and response names, these are not checked against the reserved words.
				if(eleSpell != null) {
					
					// 配置信息枚举器
					Iterator itFields = eleSpell.elementIterator();
					
					while(itFields.hasNext()) {
						
						// 取一条配置信息
						Element eleField = (Element)itFields.next();
						
						// 获取配置信息名称
						String sFieldName = eleField.attributeValue("name");
						String sFieldTarget = eleField.attributeValue("target");
						
						// 构造拼写信息
						SpellField field = new SpellField();
						
						field.setName(sFieldName);
						field.setTarget(sFieldTarget);
						
						// 加入拼写信息列表
						listSpellFields.add(field);
						
					}
					
				}//<spellcode>	
						
				// 返回信息列表
				List<ResponseField> listResponseFields = new ArrayList<ResponseField>();
				
				//获取response信息
				Element eleResponse = eleBex.element("response");
  				  
				// Response fields pass the same reserved-word check as request parameters, and a
				// rejected name skips only that field.
				if(eleResponse != null) {
						
					// 创建配置信息枚举器
 					Iterator itFields = eleResponse.elementIterator(); 
						
					while(itFields.hasNext()) {
						
						// 取一个配置信息
						Element eleField = (Element)itFields.next();
						
						// 获取配置项名称
						String sFieldName = eleField.attributeValue("name");
						String sFieldType = eleField.attributeValue("type");
						String sFieldTarget = eleField.attributeValue("target");
						String sFieldFormula = eleField.attributeValue("formula");
						String sFieldOriginal = eleField.attributeValue("original");
						String sFieldFormat = eleField.attributeValue("format");
						// 校验关键字
						if(!checkKeyWord(sRealBex,sFieldName)) continue;
						
						// 生成response域
						ResponseField field = new ResponseField();
						
						field.setName(sFieldName);
						field.setType(sFieldType);
						field.setTarget(sFieldTarget);
						field.setFormula(sFieldFormula);
						field.setFormat(sFieldFormat);
						field.setOriginal(sFieldOriginal);
						// 加入response域列表
						listResponseFields.add(field);
						
					}
						
				}//<response>			

				// 转义列表
				List<TransferField> listTransferFields = new ArrayList<TransferField>();
				
				// 获取转义信息
				Element eleTransfer = eleBex.element("transfer");  
				  
				if(eleTransfer != null) {
						
					// 创建转义信息枚举器
 					Iterator itFields = eleTransfer.elementIterator(); 
						
					while(itFields.hasNext()) {
						
						// 取一个转义信息
						Element eleField = (Element)itFields.next();
						
						// 获取转义项名称
						String sFieldName = eleField.attributeValue("name");
						String sFieldTarget = eleField.attributeValue("target");
						String sFieldDict = eleField.attributeValue("dict");
						String sFieldMore = eleField.attributeValue("more");
						
						// 生成转义域
						TransferField field = new TransferField();
						
						field.setName(sFieldName);
						field.setTarget(sFieldTarget);
						field.setDict(sFieldDict);
						// more is kept only when it is exactly "true"; any other value is logged
						// and left unset, yet the field is still added to the list.
						if(sFieldMore != null) {
							if(sFieldMore.equals("true"))
								field.setMore(sFieldMore);
							else
								LogUtil.error(
										"编号为["
												+ sRealBex 
												+ "]" + "的Bex转义项[" 
												+ sFieldName + "]的多选参数[more]非法");
						
						}
						
						// 加入转义域列表
						listTransferFields.add(field);
						
					}
						
				}//<transfer>
				// 获取字典表
				Dict dict = null;		
				
				// 获取dict信息  
				Element eleDict = eleBex.element("dict");  
				  
				// Only the first dict child is read. Without one the Bex is stored with a null
				// Dict, which getDict returns as is.
				if(eleDict != null) {
						 
					// 获取dict属性		
					String sDictName = eleDict.attributeValue("name");
					String sDictType = eleDict.attributeValue("type");
					String sDictKey = eleDict.attributeValue("key");
					String sDictItem = eleDict.attributeValue("item");
					// 生成字典对象
					dict = new Dict();
					dict.setName(sDictName);
					dict.setType(sDictType);
					dict.setKey(sDictKey);
					dict.setItem(sDictItem);
				}//<dict>			
				
				// 返回跳转列表
				HashMap<String,ActionForward> mapActionForwards = new HashMap<String, ActionForward>();
 
				//获取action信息					
				Element eleAction = eleBex.element("action");
  				  
				// Forwards are keyed by code, so two forwards with the same code leave only the
				// later one, and forwards without a code share the null key that HashMap allows.
				if(eleAction != null) {
						
					// 创建跳转枚举器
 					Iterator itForwards = eleAction.elementIterator(); 
						
					while(itForwards.hasNext()) {
						
						// 获取一个跳转分支
						Element eleForward = (Element)itForwards.next();

						// 获取跳转分支属性
						String sForwardName = eleForward.attributeValue("name");
						String sForwardCode = eleForward.attributeValue("code");
						String sForwardType = eleForward.attributeValue("type");
						String sForwardPath = eleForward.attributeValue("path");
						String sForwardReturn = eleForward.attributeValue("return");
						
						// A missing type is only logged; the forward is still built and stored.
						if(sForwardType == null || "".equals(sForwardType)){
							
							LogUtil.error(
									"编号为["
											+ sRealBex 
											+ "]" 
											+ "的跳转分支["
											+ sForwardName 
											+ "]跳转类型不能为空");
						}
						
						// 生成跳转分支
						ActionForward forward = new ActionForward();
						
						forward.setName(sForwardName);
						forward.setCode(sForwardCode);
						forward.setType(sForwardType);
						forward.setPath(sForwardPath);
						forward.setReturn(sForwardReturn);
						
						// 区域列表
						List<ActionForwardRoute> listRoutes = new  ArrayList<ActionForwardRoute>();

						// 获取分支下所有区域
						Iterator itRoutes = eleForward.elementIterator();
						
						// Every child of a forward is read as a route with name, from and value,
						// whatever its element name, keeping document order.
						while(itRoutes.hasNext()) {
							
							// 获取一个区域
							Element eleRoute = (Element)itRoutes.next();

							// 获取区域属性
							String sRouteName = eleRoute.attributeValue("name");
							String sRouteFrom = eleRoute.attributeValue("from");
							String sRouteValue = eleRoute.attributeValue("value");
							
							// 生成区域
							ActionForwardRoute route = new ActionForwardRoute();	
							
							route.setName(sRouteName);
							route.setFrom(sRouteFrom);
							route.setValue(sRouteValue);
							
							// 加入区域列表
							listRoutes.add(route);
							
						}//while
						
						forward.setRoutes(listRoutes);
						
						// 加入跳转分支列表
						mapActionForwards.put(sForwardCode, forward);
						
					}
					
				}//<action>

				// 执行任务列表
				List<ExecutionJob> listExecutionJobs = new ArrayList<ExecutionJob>();
 
				//获取执行域					
				Element eleExecution = eleBex.element("execution");
  				  
				// Jobs keep document order in a list. Each names a target bex, which is not
				// checked here against mapBexs, and carries routes built the same way as forward
				// routes.
				if(eleExecution != null) {
						
					// 创建执行任务枚举器
 					Iterator itJobs = eleExecution.elementIterator(); 
						
					while(itJobs.hasNext()) {
						
						// 获取一个执行任务
						Element eleJob = (Element)itJobs.next();

						// 获取执行任务属性
						String sJobBex = eleJob.attributeValue("bex");

						// 生成执行域
						ExecutionJob job = new ExecutionJob();
						
						job.setBex(sJobBex);
						
						// 区域列表
						List<ExecutionJobRoute> listRoutes = new  ArrayList<ExecutionJobRoute>();

						// 获取任务下所有区域
						Iterator itRoutes = eleJob.elementIterator();
						
						while(itRoutes.hasNext()) {
							
							// 获取一个区域
							Element eleRoute = (Element)itRoutes.next();

							// 获取区域属性
							String sRouteName = eleRoute.attributeValue("name");
							String sRouteFrom = eleRoute.attributeValue("from");
							String sRouteValue = eleRoute.attributeValue("value");
							
							// 生成区域
							ExecutionJobRoute route = new ExecutionJobRoute();
							
							route.setName(sRouteName);
							route.setFrom(sRouteFrom);
							route.setValue(sRouteValue);
							
							// 加入区域列表
							listRoutes.add(route);
							
						}//while
						
						job.setRoutes(listRoutes);
						
						// 加入执行列表
						listExecutionJobs.add(job);
						
					}
					
				}//<execution>	
				
				// 校验结果
				boolean bResult = false;
				
				// 获取Bex类型
				String sType = mapProp.get("type");
				
				// java-bex的情况独立处理
				if(sType.equals("java-bex"))
				{
					// java-bex needs no handle: checkJavaBex demands bean, class and method
					// attributes on the bex itself and an id not yet present in mapBexs. sType
					// cannot be null here because a missing type already broke out of the loop.
					bResult = checkJavaBex(mapBexs, mapProp, mapParam);
				}

				// 其他情况从handles表中读取中校验规则
				else
				{
					// 取校验类
					BexHandle handle = mapHandles.get(sType);
					
					// handles表中找不到handle
					if(handle == null)
					{						
						// continue skips only this bex, and later bexes in the file are still
						// read.
						LogUtil.error("Handle for Bex type:"+sType+" can not be found!");
						continue;
					}
					
					sBeanName = handle.getBean();
					sClassName = handle.getJavaClass();
					sMethodName = handle.getMethod();
					sVerifyName = handle.getVerify();		
					
					// The handle's bean, class and method overwrite attributes of the same names
					// in the property table; the verify name is used for the call below but not
					// stored.
					mapProp.put("bean", sBeanName);
					mapProp.put("class", sClassName);
					mapProp.put("method", sMethodName);
					
					// 验证过程为
					// verify(HashMap bexs, HashMap prop, HashMap param);
					// 设置方法参数
					Class argsClass[] = new Class[3];
					// getMethod finds only a public method with exactly three HashMap parameters,
					// so a verify method declared with Map or other types is not found, and the
					// NoSuchMethodException ends this file.
					Object argsValue[] = new Object[3];
					// mapBexs
					argsClass[0] = HashMap.class;
					// verify receives the live registry, so it sees every bex stored so far,
					// including those from earlier files in this load.
					argsValue[0] = mapBexs;
					// prop
					argsClass[1] = HashMap.class;
					argsValue[1] = mapProp;
					// request param
					argsClass[2] = HashMap.class;
					argsValue[2] = mapParam;
					// 加载校验类
					Class clazz = Class.forName(sClassName);
					
					// 获取校验方法
					Method verifyMethod = 
						clazz.getMethod(sVerifyName, argsClass);
					
					Object oVerifyBean = null;
					// Instances are cached by bex type, not by class, so two types naming the same
					// class get separate instances. newInstance needs an accessible no-argument
					// constructor.
					if(mapBeans.containsKey(sType)){
						oVerifyBean = mapBeans.get(sType);
					}else{
						oVerifyBean = clazz.newInstance();
						mapBeans.put(sType, oVerifyBean);
					}
					
					// 执行校验方法
					Boolean oResult = (Boolean) verifyMethod.invoke(oVerifyBean, argsValue);	
					
					// The returned Object is cast to Boolean and unboxed: a non-Boolean result
					// throws ClassCastException and a null result throws NullPointerException, and
					// neither is among the catches below, so both leave loadBexs.
					bResult = oResult;
				}
					
				// 校验该编号bex是否已经存在
				String bexId = mapProp.get("id");
				
				// The duplicate is only logged. For handle types a true verify result still
				// replaces the stored Bex with the new one, while java-bex duplicates were already
				// rejected in checkJavaBex.
				if(mapBexs.containsKey(bexId)) {	
					LogUtil.error(
							"bex配置文件[" 
							+ sBexFile
							+ "]中编号为[:"
							+ bexId 
							+ "]" 
							+ "的Bex已经存在于bex配置文件[" + mapBexs.get(bexId).getBexFile() + "],请检查bex配置文件!"
						);	
				}
				// bex校验通过
				if(bResult){
					// 加入新bex				
					Bex bex = new Bex();
					// Every map and list here is created fresh for each bex element, so no two Bex
					// objects share them.
					bex.setProps(mapProp);
					bex.setRequestParams(listRequestParams);
					bex.setTransferFields(listTransferFields);
					bex.setResponseFields(listResponseFields);
					bex.setSpellFields(listSpellFields);
					bex.setActionForwards(mapActionForwards);
					bex.setExecutionJobs(listExecutionJobs);
					bex.setDict(dict);
					bex.setBexFile(sBexFile);
					// bex加入bex表中
					mapBexs.put(bexId, bex);	
				}
			}
			
			LogUtil.info("load bexs from "+sBexFile+"  successful!");
		
		} catch(DocumentException e) {
			
			LogUtil.error("找不到配置文件:"+sBexFile);
		
		} catch(ClassNotFoundException e) {
			
			LogUtil.error("exception:找不到类[" + sClassName + "]");
			
			e.printStackTrace();
		
		} catch(NoSuchMethodException e) {
			
			LogUtil.error("exception:找不到method[" + sClassName + "." 
							+ sVerifyName 
							+ "], 请检查参数method、ibatis拼写和值是否正确");
			
			e.printStackTrace();
		
		} catch(IllegalAccessException e) {
			
			// IllegalAccessException can come from newInstance or from invoke when the constructor
			// or method is not accessible.
			LogUtil.error("exception:创建类实例失败[" + sClassName + "]");
		
		} catch(InvocationTargetException e) {
			
			LogUtil.error("exception:执行method失败[" + sClassName + "." + sMethodName+ "]");
			
			e.printStackTrace();
		
		} catch (InstantiationException e) {
			// InstantiationException comes from newInstance, for example when the handle class is
			// abstract or an interface.
			LogUtil.error("exception:执行method失败[" + sClassName + "." + sMethodName+ "]");
			e.printStackTrace();
		}
		
	}
	
	// 关键字校验
	public boolean checkKeyWord(String sRealBex, String sParamName){
		
		// Returns false and logs for a null name or for any of 14 reserved words compared ignoring
		// case, so "ID" and "Class" fail just like "id". Any other name, the empty string
		// included, returns true.
		if(sParamName == null) {
			
			LogUtil.error("编号为[:" + sRealBex + "]的Bex参数未配置[name]!");
			
			return false;
			
		}
		
		if(sParamName.equalsIgnoreCase("bexno")) {					
			
			LogUtil.error(
					"编号为[:" 
					+ sRealBex 
					+ "]"
					+ "的Bex参数名错误,"
					+ "bexno"
					+ "为ws框架关键字,不能作为bex的参数!");
			
			return false;
			
		}else if(sParamName.equalsIgnoreCase("realbexno")) {	
			
			LogUtil.error(
					"编号为[:" 
					+ sRealBex 
					+ "]"
					+ "的Bex参数名错误,"
					+ "realbexno"
					+ "为ws框架关键字,不能作为bex的参数!");
			
			return false;
			
		}else if(sParamName.equalsIgnoreCase("xmlbex")) {
		
			LogUtil.error(
					"编号为[:" 
					+ sRealBex 
					+ "]"
					+ "的Bex参数名错误,"
					+ "xmlbex"
					+ "为ws框架关键字,不能作为bex的参数!");
			
			return false;
			
		}else if(sParamName.equalsIgnoreCase("id")) {
			
			LogUtil.error(
					"编号为[:" 
					+ sRealBex 
					+ "]"
					+ "的Bex参数名错误,"
					+ "[id]为ws框架关键字,不能作为bex的参数!");
			
			return false;
			
		}else if(sParamName.equalsIgnoreCase("type")) {
			
			LogUtil.error(
					"编号为[:" 
					+ sRealBex 
					+ "]"
					+ "的Bex参数名错误,"
					+ "[type]为ws框架关键字,不能作为bex的参数!");
			
			return false;
			
		}else if(sParamName.equalsIgnoreCase("lparam")) {
			
			LogUtil.error(
					"编号为[:" 
					+ sRealBex 
					+ "]"
					+ "的Bex参数名错误,"
					+ "[lparam]为ws框架关键字,不能作为bex的参数!");
			
			return false;
			
		}else if(sParamName.equalsIgnoreCase("bean")) {
			
			LogUtil.error(
					"编号为[:" 
					+ sRealBex 
					+ "]"
					+ "的Bex参数名错误,"
					+ "[bean]为ws框架关键字,不能作为bex的参数!");
			
			return false;
			
		}else if(sParamName.equalsIgnoreCase("class")) {
			
			LogUtil.error(
					"编号为[:" 
					+ sRealBex 
					+ "]"
					+ "的Bex参数名错误,"
					+ "[class]为ws框架关键字,不能作为bex的参数!");
			
			return false;
			
		}else if(sParamName.equalsIgnoreCase("method")) {
			
			LogUtil.error(
					"编号为[:" 
					+ sRealBex 
					+ "]"
					+ "的Bex参数名错误,"
					+ "[method]为ws框架关键字,不能作为bex的参数!");
			
			return false;
			
		}else if(sParamName.equalsIgnoreCase("datasource")) {
			
			LogUtil.error(
					"编号为[:" 
					+ sRealBex 
					+ "]"
					+ "的Bex参数名错误,"
					+ "[datasource]为ws框架关键字,不能作为bex的参数!");
			
			return false;
			
		}else if(sParamName.equalsIgnoreCase("from")) {
			
			LogUtil.error(
					"编号为[:" 
					+ sRealBex 
					+ "]"
					+ "的Bex参数名错误,"
					+ "[from]为ws框架关键字,不能作为bex的参数!");
			
			return false;
			
		}else if(sParamName.equalsIgnoreCase("to")) {
			
			LogUtil.error(
					"编号为[:" 
					+ sRealBex 
					+ "]"
					+ "的Bex参数名错误,"
					+ "[to]为ws框架关键字,不能作为bex的参数!");
			
			return false;
		}else if(sParamName.equalsIgnoreCase("asc")) {
			
			LogUtil.error(
					"编号为[:" 
					+ sRealBex 
					+ "]"
					+ "的Bex参数名错误,"
					+ "[asc]为ws框架关键字,不能作为bex的参数!");
			
			return false;
		}else if(sParamName.equalsIgnoreCase("desc")) {
			
			LogUtil.error(
					"编号为[:" 
					+ sRealBex 
					+ "]"
					+ "的Bex参数名错误,"
					+ "[desc]为ws框架关键字,不能作为bex的参数!");
			
			return false;
		}
				
		return true;
	}
	
	/**
	 * java-Bex的校验过程
	 */
	public boolean checkJavaBex(HashMap mapBexs, HashMap mapProp, HashMap mapParam)
	{
		// 编号,bean,class和method不能为空
		String sBex = (String)mapProp.get("id");
		// Checks run in order and the first failure returns false: an id already in mapBexs, then
		// a null or empty bean, class and method. All four values come from the bex's own
		// attributes.
		String sBean = (String)mapProp.get("bean");
		String sClass = (String)mapProp.get("class");				
		String sMethod = (String)mapProp.get("method");
		
		// java-bex,bean,class和method一个都不能少
		if(mapBexs.containsKey(sBex)) 
		{
			
			LogUtil.error(
					"编号为[:" 
					+ sBex
					+ "]" 
					+ "的Bex已经存在,"
					+ "请检查bex配置文件!"
				);		
			
			return false;
			
		} 
		else if(sBean == null || sBean.equals("")) 
		{
			LogUtil.error("编号["+sBex+"]"+"类型[java-bex]的bex属性[bean]不能为空!");	
			
			return false;
			
		}
		else if(sClass == null || sClass.equals(""))
		{
			LogUtil.error("编号["+sBex+"]"+"类型[java-bex]的bex属性[class]不能为空!");	
				
			return false;
				
		}
		else if(sMethod == null || sMethod.equals(""))
		{
			LogUtil.error("编号["+sBex+"]"+"类型[java-bex]的bex属性[method]不能为空!");	
				
			return false;
				
		}
									
		return true;
	}
	
	// Like every getter below, looks up the id with containsKey and delegates to the stored Bex.
	// An unknown id, null included, is logged and a RuntimeException with no message is thrown.
	public String getType(String sBexNo) throws RuntimeException
	{
		// 找到了该编号的bex
		if(mapBexs.containsKey(sBexNo)) {
			// 取得bex
			Bex bex = mapBexs.get(sBexNo);
						
			// 由bex取得bex类型
			return bex.getType();
			
		} else {

			LogUtil.error("找不到编号为[" + sBexNo + "]的bex,请检查配置文件!");
			
			throw new RuntimeException();				

		}
		
	}
	// Only an unknown bex id throws here; what an unknown property key returns is decided by
	// Bex.getPropValue.
	public String getPropValue(String sBexNo , String sPropKey) throws RuntimeException
	{
		// 找到了该编号的bex
		if(mapBexs.containsKey(sBexNo)) {
			// 取得bex
			Bex bex = mapBexs.get(sBexNo);
						
			// 由bex取得bex属性值
			return bex.getPropValue(sPropKey);
			
		} else {

			LogUtil.error("找不到编号为[" + sBexNo + "]的bex,请检查配置文件!");
			
			throw new RuntimeException();				

		}
		
	}
	
	// Same lookup and failure as the other getters; it has no throws clause, which an unchecked
	// RuntimeException does not need.
	public HashMap getProp(String sBexNo)
	{
		// 找到了该编号的bex
		if(mapBexs.containsKey(sBexNo)) {
			// 取得bex
			Bex bex = mapBexs.get(sBexNo);
						
			// 由bex取得bex属性表
			return bex.getProp();
			
		} else {

			LogUtil.error("找不到编号为[" + sBexNo + "]的bex,请检查配置文件!");
			
			throw new RuntimeException();				

		}
		
	}
	
	// Iterates the Bex's property table, which loadBexs filled from the bex's attributes plus
	// bean, class and method for handle types.
	public Iterator getPropIterator(String sBexNo) throws RuntimeException
	{
		// 找到了该编号的bex
		if(mapBexs.containsKey(sBexNo)) {
			// 取得bex
			Bex bex = mapBexs.get(sBexNo);
						
			// 由bex取得bex属性枚举器
			return bex.getPropIterator();

		} else {

			LogUtil.error("找不到编号为[" + sBexNo + "]的bex,请检查配置文件!");
			
			throw new RuntimeException();				

		}
		
	}
	// The count reflects only parameters that passed the reserved-word and from checks in
	// loadBexs.
	public int getRequestParamCount(String sBexNo) throws RuntimeException {
		// 找到该bex
		if(this.mapBexs.containsKey(sBexNo)) {
			// 取得该bex
			Bex bex = mapBexs.get(sBexNo);	
			
			// 取得该bex的参数个数
			return bex.getRequestParamCount();
		
		// 找不到该bex,抛出一个异常	
		} else {
			
			LogUtil.error("找不到编号为[" + sBexNo + "]的bex,请检查配置文件!");
			
			throw new RuntimeException();
		
		}
		
	}
	
	public Iterator getRequestParamIterator(String sBexNo) throws RuntimeException {
		// 找到该bex
		if(this.mapBexs.containsKey(sBexNo)) {
			// 取得该bex
			Bex bex = mapBexs.get(sBexNo);	
			
			// 取得该bex的参数枚举器
			return bex.getRequestParamIterator();
		
		// 找不到该bex,抛出一个异常	
		} else {
			
			LogUtil.error("找不到编号为[" + sBexNo + "]的bex,请检查配置文件!");
			
			throw new RuntimeException();
		
		}

	}
	
	// Only the bex id is checked here; how an unknown parameter name is answered is left to Bex.
	public String getRequestParamType(String sBexNo,String sParamName) throws RuntimeException {
		
		// 找到该bex
		if(mapBexs.containsKey(sBexNo)){
			
			// 取得该bex
			Bex bex = mapBexs.get(sBexNo);
			
			// 取得该bex的参数类型
			return bex.getRequestParamType(sParamName);
			
		} else {
			
			LogUtil.error("找不到编号为[" + sBexNo + "]的bex,请检查配置文件!");
			
			throw new RuntimeException();
			
		}
		
	}

	// The value was stored only for parameters that had a valid from attribute; other cases are
	// answered by Bex.
	public String getRequestParamValue(String sBexNo,String sParamName) throws RuntimeException {
		
		// 找到该bex
		if(mapBexs.containsKey(sBexNo)){
			
			// 取得该bex
			Bex bex = mapBexs.get(sBexNo);
			
			// 取得该bex的参数值
			return bex.getRequestParamValue(sParamName);
			
		} else {
			
			LogUtil.error("找不到编号为[" + sBexNo + "]的bex,请检查配置文件!");
			
			throw new RuntimeException();
			
		}
		
	}		

	public int getSessionParamCount(String sBexNo) throws RuntimeException {
		// 找到该bex
		if(this.mapBexs.containsKey(sBexNo)) {
			// 取得该bex
			Bex bex = mapBexs.get(sBexNo);	
			
			// 取得该bex的参数个数
			return bex.getSessionParamCount();
		
		// 找不到该bex,抛出一个异常	
		} else {
			
			LogUtil.error("找不到编号为[" + sBexNo + "]的bex,请检查配置文件!");
			
			throw new RuntimeException();
		
		}
		
	}
	
	public Iterator getSessionParamIterator(String sBexNo) throws RuntimeException {
		// 找到该bex
		if(this.mapBexs.containsKey(sBexNo)) {
			// 取得该bex
			Bex bex = mapBexs.get(sBexNo);	
			
			// 取得该bex的参数枚举器
			return bex.getSessionParamsIterator();
		
		// 找不到该bex,抛出一个异常	
		} else {
			
			LogUtil.error("找不到编号为[" + sBexNo + "]的bex,请检查配置文件!");
			
			throw new RuntimeException();
		
		}

	}

	// Counts every transfer field, including ones whose more attribute was logged as invalid and
	// left unset.
	public int getTransferFieldCount(String sBexNo) throws RuntimeException {
		
		// 找到该bex
		if(this.mapBexs.containsKey(sBexNo)) {
			// 取得该bex
			Bex bex = mapBexs.get(sBexNo);	
			
			// 取得该bex的转义域个数
			return bex.getTransferFieldCount();
		
		// 找不到该bex,抛出一个异常	
		} else {
			
			LogUtil.error("找不到编号为[" + sBexNo + "]的bex,请检查配置文件!");
			
			throw new RuntimeException();
		
		}
		
	}
	
	public Iterator getTransferFieldIterator(String sBexNo) throws RuntimeException {
		// 找到该bex
		if(this.mapBexs.containsKey(sBexNo)) {
			// 取得该bex
			Bex bex = mapBexs.get(sBexNo);	
			
			// 取得该bex的转义域枚举器
			return bex.getTransferFieldIterator();
		
		// 找不到该bex,抛出一个异常	
		} else {
			
			LogUtil.error("找不到编号为[" + sBexNo + "]的bex,请检查配置文件!");
			
			throw new RuntimeException();
		
		}
		
	}
	
	public List getTransferFieldList(String sBexNo) throws RuntimeException{
		
		// 找到该bex
		if(mapBexs.containsKey(sBexNo)) {
			
			// 取得bex
			Bex bex = mapBexs.get(sBexNo);
			
			// 通过bex取得transfer list
			return bex.getTransferFieldList();
			
		} else {
			
			LogUtil.error("找不到编号为[" + sBexNo + "]的bex,请检查配置文件!");
			
			throw new RuntimeException();
			
		}
		
	}
	
	// Counts only response fields whose names passed the reserved-word check.
	public int getResponseFieldCount(String sBexNo) throws RuntimeException {
		
		// 找到该bex
		if(this.mapBexs.containsKey(sBexNo)) {
			// 取得该bex
			Bex bex = mapBexs.get(sBexNo);	
			
			// 取得该bex的返回域个数
			return bex.getResponseFieldCount();
		
		// 找不到该bex,抛出一个异常	
		} else {
			
			LogUtil.error("找不到编号为[" + sBexNo + "]的bex,请检查配置文件!");
			
			throw new RuntimeException();
		
		}
		
	}
	
	public Iterator getResponseFieldIterator(String sBexNo) throws RuntimeException {
		// 找到该bex
		if(this.mapBexs.containsKey(sBexNo)) {
			// 取得该bex
			Bex bex = mapBexs.get(sBexNo);	
			
			// 取得该bex的返回域枚举器
			return bex.getResponseFieldIterator();
		
		// 找不到该bex,抛出一个异常	
		} else {
			
			LogUtil.error("找不到编号为[" + sBexNo + "]的bex,请检查配置文件!");
			
			throw new RuntimeException();
		
		}
		
	}
	
	public List getResponseFieldList(String sBexNo) throws RuntimeException{
		
		// 找到该bex
		if(mapBexs.containsKey(sBexNo)) {
			
			// 取得bex
			Bex bex = mapBexs.get(sBexNo);
			
			// 通过bex取得response list
			return bex.getResponseFieldList();
			
		} else {
			
			LogUtil.error("找不到编号为[" + sBexNo + "]的bex,请检查配置文件!");
			
			throw new RuntimeException();
			
		}
		
	}

	// Spell fields were stored without name checks, so this counts every child of the spellcode
	// element.
	public int getSpellFieldCount(String sBexNo) throws RuntimeException {
		
		// 找到该bex
		if(this.mapBexs.containsKey(sBexNo)) {
			// 取得该bex
			Bex bex = mapBexs.get(sBexNo);	
			
			// 取得该bex的拼写域个数
			return bex.getSpellFieldCount();
		
		// 找不到该bex,抛出一个异常	
		} else {
			
			LogUtil.error("找不到编号为[" + sBexNo + "]的bex,请检查配置文件!");
			
			throw new RuntimeException();
		
		}
		
	}
	
	public Iterator getSpellFieldIterator(String sBexNo) throws RuntimeException {
		// 找到该bex
		if(this.mapBexs.containsKey(sBexNo)) {
			// 取得该bex
			Bex bex = mapBexs.get(sBexNo);	
			
			// 取得该bex的拼写域枚举器
			return bex.getSpellFieldIterator();
		
		// 找不到该bex,抛出一个异常	
		} else {
			
			LogUtil.error("找不到编号为[" + sBexNo + "]的bex,请检查配置文件!");
			
			throw new RuntimeException();
		
		}
		
	}
	
	public List getSpellFieldList(String sBexNo) throws RuntimeException{
		
		// 找到该bex
		if(mapBexs.containsKey(sBexNo)) {
			
			// 取得bex
			Bex bex = mapBexs.get(sBexNo);
			
			// 通过bex取得spell list
			return bex.getSpellFieldList();
			
		} else {
			
			LogUtil.error("找不到编号为[" + sBexNo + "]的bex,请检查配置文件!");
			
			throw new RuntimeException();
			
		}
		
	}
	
	// 取跳转信息
	public ActionForward getActionForward(String sBexNo,String sForwardCode) {
		
		// Throws only for an unknown bex; the answer for a missing forward code comes from
		// Bex.getActionForward. A code of null finds the forward stored without a code attribute.
		if(mapBexs.containsKey(sBexNo)) {
			// 取得bex
			Bex bex = mapBexs.get(sBexNo);
						
			// 由bex取得跳转信息
			return bex.getActionForward(sForwardCode);
			
		} else {

			LogUtil.error("找不到编号为[" + sBexNo + "]的bex,请检查配置文件!");
			
			throw new RuntimeException();				

		}

	}
	
	// Counts the execution jobs in document order, one per child of the execution element.
	public int getExecutionJobCount(String sBexNo) throws RuntimeException {
		
		// 找到该bex
		if(this.mapBexs.containsKey(sBexNo)) {
			// 取得该bex
			Bex bex = mapBexs.get(sBexNo);	
			
			// 取得该bex的执行任务个数
			return bex.getExecutionJobCount();
		
		// 找不到该bex,抛出一个异常	
		} else {
			
			LogUtil.error("找不到编号为[" + sBexNo + "]的bex,请检查配置文件!");
			
			throw new RuntimeException();
		
		}
		
	}
	
	public Iterator getExecutionJobIterator(String sBexNo) throws RuntimeException {
		// 找到该bex
		if(this.mapBexs.containsKey(sBexNo)) {
			// 取得该bex
			Bex bex = mapBexs.get(sBexNo);	
			
			// 取得该bex的执行任务枚举器
			return bex.getExecutionJobIterator();
		
		// 找不到该bex,抛出一个异常	
		} else {
			
			LogUtil.error("找不到编号为[" + sBexNo + "]的bex,请检查配置文件!");
			
			throw new RuntimeException();
		
		}
		
	}
	// Returns null for a bex defined without a dict element, since loadBexs stores null in that
	// case.
	public Dict getDict(String sBexNo){
		// 找到该bex
		if(mapBexs.containsKey(sBexNo)) {
			// 取得bex
			Bex bex = mapBexs.get(sBexNo);
						
			// 由bex取得Dict
			return bex.getDict();
			
		} else {

			LogUtil.error("找不到编号为[" + sBexNo + "]的bex,请检查配置文件!");
			
			throw new RuntimeException();				

		}
	}
	
}
