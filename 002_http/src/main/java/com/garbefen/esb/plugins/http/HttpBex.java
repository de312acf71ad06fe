/*
 * Sends a bex call to a configured server as an XML document by HTTP POST and fills a result
 * object from the JSON reply. Both doHttpBex variants pick a server name, serialize the parameters
 * with bexParamToXml and objectToXml, URL-encode the XML as UTF-8, and then loop over the attempt
 * count taken from the server's ConnectionParam. factory must be set before either variant runs.
 * checkHttpBex validates a bex definition against those already registered and against parameter
 * names that doHttpBex reserves.
 */
package com.garbefen.esb.plugins.http;

import com.garbefen.core.exception.WsException;
import com.garbefen.core.request.WsHttpServletRequest;
import com.garbefen.core.response.IResult;
import com.garbefen.core.response.WsHttpServletResponse;
import com.garbefen.esb.response.IPluginResult;
import com.garbefen.utils.JsonUtil;
import com.garbefen.utils.LogUtil;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpSession;

/**
 * 基于HTTP协议的BEX
 */
public class HttpBex {
	/*
	 * HTTP连接工厂
	 */
	protected ConnectionFactory factory;

	// 登陆用户信息
	protected String sLoginInfo;

	// 存放公共参数列表
	protected Map<String, Properties> mapPublicParam = new HashMap<String, Properties>();
	

	/**
	 * @return factory
	 */
	public ConnectionFactory getFactory() {
		return factory;
	}

	/**
	 * @param factory
	 *            要设置的 factory
	 */
	public void setFactory(ConnectionFactory factory) {
		this.factory = factory;
	}

	/**
	 * @return sLoginInfo
	 */
	public String getLoginInfo() {
		return sLoginInfo;
	}

	/**
	 * @param loginInfo
	 *            要设置的 sLoginInfo
	 */
	public void setLoginInfo(String loginInfo) {
		this.sLoginInfo = loginInfo;
	}

	/**
	 * 校验HTTP BEX 方法
	 * 
	 * @param mapBexs
	 *            已存在的BEX列表
	 * @param mapProp
	 *            BEX属性
	 * @param mapParam
	 *            BEX参数
	 * @return 校验结果 true 校验通过；false 校验未通过
	 */
	public boolean checkHttpBex(HashMap mapBexs, HashMap mapProp,
			HashMap mapParam) {
		// Rules are checked in order, and the first one that fails logs an error and returns
		// false. The id is compared to mapBexs keys exactly as given.
		String sBex = (String) mapProp.get("id");

		/*
		 * BEX编号不能重复
		 */
		if (mapBexs.containsKey(sBex)) {
			// 告警日志
			LogUtil.error("编号为[:" + sBex + "]" + "的Bex已经存在,请检查bex配置文件!");
			return false;
		}

		/*
		 * httpserver、transaction为框架关键字，不能作为bex参数
		 */
		if (mapParam.containsKey("httpserver")) {
			// 告警日志
			LogUtil.error("编号[" + sBex + "]类型[http-bex]的bex参数[httpserver]为ws框架关键字!");
			return false;
		}

		// Both names are reserved because doHttpBex reads "httpserver" from the same parameter map
		// to choose the target. A bex parameter with that name would therefore redirect the call.
		if (mapParam.containsKey("transaction")) {
			// 告警日志
			LogUtil.error("编号[" + sBex + "]类型[http-bex]的bex参数[transaction]为ws框架关键字!");
			return false;
		}

		return true;
	}

	/**
	 * 基于http的bex处理，请求为xml，响应为json
	 * 
	 * @param mapParam
	 *            参数列表
	 * @param rs
	 *            结果集
	 */
	public void doHttpBex(HashMap mapParam, IPluginResult rs) throws WsException {
		// Lookup order is the "httpserver" call parameter, then "httpserver" inside bexproperty,
		// then the factory default. For example, with no such parameter and bexproperty
		// {httpserver=b}, the target is "b".
		String sHttpServer = (String) mapParam.get("httpserver");
		if (sHttpServer == null) {
			HashMap mapProp = (HashMap) mapParam.get("bexproperty");
			if (mapProp != null)
				sHttpServer = (String) mapProp.get("httpserver");
		}
		if (sHttpServer == null) {
			sHttpServer = this.factory.getDefaultServer();
		}

		// Fallback happens only on null, so an explicit "" from a caller throws here instead of
		// taking the default.
		if (sHttpServer == null || "".equals(sHttpServer)) {
			// 参数[httpserver]不能为空!
			throw new WsException("参数[httpserver]不能为空!");
		}

		// 转化HashMap为xml
		StringBuffer xmlParam = bexParamToXml(mapParam);
		// 以utf-8做URL编码，避免string转换成byte[]时产生乱码
		String sRequest = xmlParam.toString();

		LogUtil.info(xmlParam.toString());
		try {
			// Form encoding turns the XML into ASCII text, with spaces becoming "+" and non-ASCII
			// characters becoming %XX of their UTF-8 bytes. Because of this, the default-charset
			// getBytes below yields the same bytes on any ASCII-compatible platform. The receiver
			// has to URL-decode the body.
			sRequest = URLEncoder.encode(sRequest, "utf-8");
			LogUtil.info("发送报文前做utf-8的encode操作后结果==" + sRequest);

		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		byte[] byteParam = sRequest.getBytes();

		// 获取HTTP连接参数
		ConnectionParam connectionParam = this.factory
				.getConnectionParam(sHttpServer);

		String sProtocal = connectionParam.getProtocal();
		String sServer = connectionParam.getServer();
		int iPort = connectionParam.getPort();
		String sUri = connectionParam.getUri();
		int iConnectTimeOut = connectionParam.getConnectTimeOut();
		int iReadTimeOut = connectionParam.getReadTimeOut();
		int iReConnect = connectionParam.getReConnect();
		int iSleepTime = connectionParam.getSleepTime();

		String sUrl = sProtocal + "://" + sServer + ":" + iPort + "/" + sUri;

		LogUtil.info(sUrl);
		// Post-decrement runs the body once per unit of the count: reconnect=3 tests 3, 2 and 1,
		// giving three attempts. A count of 0 goes straight to the failure at the end.
		while (iReConnect-- > 0) {
			HttpURLConnection connection = null;
			try {

				URL url = new URL(sUrl);
				// openConnection does not connect yet, so every request setting below has to come
				// before connect(). HttpURLConnection rejects most of them once connected.
				connection = (HttpURLConnection) url.openConnection();
				connection.setRequestProperty("Charset", "utf-8");
				connection.setRequestProperty("Content-Type", "text/xml");
				connection.setUseCaches(false);
				connection.setDoOutput(true);
				connection.setDoInput(true);
				connection.setConnectTimeout(iConnectTimeOut);
				connection.setReadTimeout(iReadTimeOut);
				connection.setRequestMethod("POST");

				// Connecting explicitly makes a refused connection surface here as
				// ConnectException, which is the retried case.
				connection.connect();
				
				LogUtil.info("connect now...");
				
				// post params
				OutputStream out = connection.getOutputStream();
				out.write(byteParam);
				out.flush();
				out.close();
				
				LogUtil.info("send data complete, waiting response...");
				
				// response
				InputStream in = connection.getInputStream();

				int count = -1;
				ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
				byte[] byteBuff = new byte[1024];
				// The whole body is buffered before decoding, so a multi-byte UTF-8 character
				// split across two 1024-byte reads still decodes correctly.
				while ((count = in.read(byteBuff, 0, 1024)) != -1) {
					byteStream.write(byteBuff, 0, count);
				}

				String result = byteStream.toString("UTF-8");
				byteStream.close();
				in.close();
				connection.disconnect();
				
				LogUtil.info("receive data complete");
				LogUtil.info("http response size:"+result.length());
				LogUtil.info("http response :"+result);

				// transform json to list result

				Map mapResult = JsonUtil.jsonToResult(result);

				// The reply must carry flag, prompt, data and lengths. A missing flag or prompt
				// throws NullPointerException, and a non-Integer lengths throws
				// ClassCastException. Neither is caught below, so both leave the method.
				String sFlag = mapResult.get("flag").toString();
				String sPrompt = mapResult.get("prompt").toString();
				List listResult = (List) mapResult.get("data");
				int nLengths = (Integer) mapResult.get("lengths");

				rs.setLengths(nLengths);
				rs.setResult(listResult);
				rs.setResType(4);
				// The reply's flag and prompt become the result's error code and message, whether
				// or not the call succeeded.
				rs.setErrorCode(sFlag);
				rs.setErrorMessage(sPrompt);

				return;
			} catch (MalformedURLException e) {

				e.printStackTrace();

				rs.failed("MalformedURLException error");
				return;
			} catch (ProtocolException e) {

				e.printStackTrace();

				rs.failed("ProtocolException error");
				return;

			} catch (SocketTimeoutException e) {

				rs.failed("SocketTimeoutException error");
				return;

			} catch (ConnectException e) {

				e.printStackTrace();
				
				// If the sleep is interrupted, the interrupt flag is restored and the loop goes on
				// to the next attempt without waiting.
				try{
					Thread.sleep(iSleepTime);			
				}catch (InterruptedException ie)   
		        {
					Thread.currentThread().interrupt();
		        }
				
				LogUtil.info("ConnectException, try again...");
				
				if(connection!= null)
					connection.disconnect();
			} catch (UnsupportedEncodingException e) {

				e.printStackTrace();

				rs.failed("UnsupportedEncoding error");

				return;
			} catch (IOException e) {

				e.printStackTrace();

				rs.failed("IOException error");

				return;
			} finally {
				// Also runs on each return above, so every attempt ends with the connection
				// disconnected.
				if (connection != null)
					connection.disconnect();
			}

		}
		// Reached only when every attempt ended in ConnectException, or when the count allowed no
		// attempt.
		rs.failed("连接失败,可能是目标服务器太忙或网络异常");
	}
	
	
	/**
	 * 基于http的bex处理，附带会话中的http登录信息
	 * 
	 * @param request
	 * @param response
	 * @param mapParam
	 * @param rs
	 * @throws WsException
	 */
	public void doHttpBex(WsHttpServletRequest request,
			WsHttpServletResponse response, HashMap mapParam, IResult rs)
			throws WsException {
		
		// Unlike the other variant, bexproperty is required here: the fallback below reads it
		// without a null check.
		HashMap mapProp = (HashMap) mapParam.get("bexproperty");
		
		LogUtil.info(mapProp);
		
		String sHttpServer = (String) mapParam.get("httpserver");
		if (sHttpServer == null)
			sHttpServer = (String) mapProp.get("httpserver");
		// This variant adds one step before the factory default: the session attribute
		// "httpserver", used only when a request is present.
		if (sHttpServer == null && request != null) {
			HttpSession session = request.getSession();
			sHttpServer = (String) session.getAttribute("httpserver");
		}
		if (sHttpServer == null) {
			sHttpServer = this.factory.getDefaultServer();
		}

		if (sHttpServer == null || "".equals(sHttpServer)) {
			// 参数[httpserver]不能为空!
			throw new WsException("参数[httpserver]不能为空!");
		}

		// The session's "httplogininfo" entries are merged into the caller's own mapParam,
		// overwriting any same-named parameters. They are then serialized as ordinary bexparam
		// elements. The server has already been chosen, so a "httpserver" entry here does not
		// change the target.
		if (request != null) {
			HttpSession session = request.getSession();
			HashMap mapHttpLoginInfo = (HashMap) session
					.getAttribute("httplogininfo");

			if(mapHttpLoginInfo!= null){
				LogUtil.info(mapHttpLoginInfo);
				mapParam.putAll(mapHttpLoginInfo);
			}else{
				LogUtil.info("http login info is null");
			}
		}

		// 转化HashMap为xml
		StringBuffer xmlParam = bexParamToXml(mapParam);
		// 以utf-8做URL编码，避免string转换成byte[]时产生乱码
		String sRequest = xmlParam.toString();

		LogUtil.info(xmlParam.toString());
		try {
			sRequest = URLEncoder.encode(sRequest, "utf-8");
			LogUtil.info("发送报文前做utf-8的encode操作后结果==" + sRequest);

		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		byte[] byteParam = sRequest.getBytes();

		LogUtil.info("get server param : " + sHttpServer);

		// 获取HTTP连接参数
		ConnectionParam connectionParam = this.factory
				.getConnectionParam(sHttpServer);

		String sProtocal = connectionParam.getProtocal();
		String sServer = connectionParam.getServer();
		int iPort = connectionParam.getPort();
		String sUri = connectionParam.getUri();
		int iConnectTimeOut = connectionParam.getConnectTimeOut();
		int iReadTimeOut = connectionParam.getReadTimeOut();
		int iReConnect = connectionParam.getReConnect();
		int iSleepTime = connectionParam.getSleepTime();

		String sUrl = sProtocal + "://" + sServer + ":" + iPort + "/" + sUri;

		LogUtil.info(sUrl);

		while (iReConnect-- > 0) {
			HttpURLConnection connection = null;
			try {
				URL url = new URL(sUrl);
				connection = (HttpURLConnection) url.openConnection();
				connection.setRequestProperty("Charset", "UTF-8");
				connection.setRequestProperty("Content-Type", "text/xml");
				connection.setUseCaches(false);
				connection.setDoOutput(true);
				connection.setDoInput(true);
				connection.setConnectTimeout(iConnectTimeOut);
				connection.setReadTimeout(iReadTimeOut);
				connection.setRequestMethod("POST");

				connection.connect();

				LogUtil.info("connect now...");
				// post params
				OutputStream out = connection.getOutputStream();
				out.write(byteParam);
				out.flush();
				out.close();
				
				LogUtil.info("send data complete, waiting response...");

				// response
				InputStream in = connection.getInputStream();

				int count = -1;
				ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
				byte[] byteBuff = new byte[1024];
				while ((count = in.read(byteBuff, 0, 1024)) != -1) {
					byteStream.write(byteBuff, 0, count);
				}

			
				String result = byteStream.toString("UTF-8");
				byteStream.close();
				in.close();
				connection.disconnect();
				
				LogUtil.info("receive data complete");
				LogUtil.info("http response size:"+result.length());
				LogUtil.info("http response :"+result);

				// transform json to list result

				Map mapResult = JsonUtil.jsonToResult(result);

				String sFlag = mapResult.get("flag").toString();
				String sPrompt = mapResult.get("prompt").toString();
				List listResult = (List) mapResult.get("data");
				int nLengths = (Integer) mapResult.get("lengths");

				rs.setLengths(nLengths);
				rs.setResult(listResult);
				rs.setResType(4);
				rs.setErrorCode(sFlag);
				rs.setErrorMessage(sPrompt);

				return;

			} catch (MalformedURLException e) {

				e.printStackTrace();

				rs.failed("MalformedURLException error");

				return;
			} catch (ProtocolException e) {

				e.printStackTrace();

				rs.failed("ProtocolException error");

				return;
			} catch (SocketTimeoutException e) {
				e.printStackTrace();
				
				try{
					Thread.sleep(iSleepTime);			
				}catch (InterruptedException ie)   
		        {
					Thread.currentThread().interrupt();
		        }
				
				LogUtil.info("SocketTimeoutException, try again...");
				if(connection!= null)
					connection.disconnect();

			} catch (ConnectException e) {

				e.printStackTrace();
				
				try{
					Thread.sleep(iSleepTime);			
				}catch (InterruptedException ie)   
		        {
					Thread.currentThread().interrupt();
		        }
				
				LogUtil.info("ConnectException, try again...");
				
				if(connection!= null)
					connection.disconnect();

			} catch (UnsupportedEncodingException e) {

				e.printStackTrace();

				rs.failed("UnsupportedEncoding error");

				return;
			} catch (IOException e) {

				e.printStackTrace();

				rs.failed("IOException error");

				return;
			} finally {
				if (connection != null)
					connection.disconnect();
			}

		}
		rs.failed("连接失败,可能是目标服务器太忙或网络异常");
	}

	/**
	 * 将bex参数转化为xml
	 * 
	 * @param mapParam
	 *            bex请求参数(HashMap)
	 * @throws WsException
	 */
	private StringBuffer bexParamToXml(HashMap mapParam) throws WsException {
		// 定义XML输出流
		StringBuffer xmlRequest = new StringBuffer();

		// HTTP处理
		xmlRequest.append("<http>");

		// 公共参数
		HashMap mapProp = (HashMap) mapParam.get("bexproperty");

		// 公共参数开始
		xmlRequest.append("<bexproperty>");

		// mapParam must hold a "bexproperty" map. Its entries become <key><![CDATA[value]]></key>,
		// with the key used unescaped as the element name and no clazz attribute.
		Iterator itProp = mapProp.entrySet().iterator();
		while (itProp.hasNext()) {

			Map.Entry entry = (Map.Entry) itProp.next();

			Object oKey = entry.getKey();
			Object oValue = entry.getValue();

			xmlRequest.append("<" + oKey);

			xmlRequest.append(">");
			// For example, a value "a]]>b" is written as "<![CDATA[a]]]]><![CDATA[>b]]>", which a
			// parser reads back as "a]]>b".
			xmlRequest.append("<![CDATA[");
			// 拆分值中的"]]>"，防止提前结束CDATA
			xmlRequest.append(String.valueOf(oValue).replace("]]>", "]]]]><![CDATA[>"));
			xmlRequest.append("]]></" + oKey + ">");
		}

		// 公共参数结束
		xmlRequest.append("</bexproperty>");

		// bex参数开始
		xmlRequest.append("<bexparam>");

		// All call parameters go out except the four control keys, matched without regard to case.
		// For example, {bexno=1, name="x"} yields <bexparam><name
		// clazz="java.lang.String"><![CDATA[x]]></name></bexparam>.
		Iterator itParam = mapParam.entrySet().iterator();

		while (itParam.hasNext()) {
			Map.Entry entry = (Map.Entry) itParam.next();

			String strKey = entry.getKey().toString();

			if (strKey.equalsIgnoreCase("bexno")
					|| strKey.equalsIgnoreCase("realbexno")
					|| strKey.equalsIgnoreCase("bexproperty")
					|| strKey.equalsIgnoreCase("xmlbex"))
				continue;

			Object oValue = entry.getValue();

			xmlRequest.append(objectToXml(strKey, oValue));
		}

		xmlRequest.append("</bexparam>");

		xmlRequest.append("</http>");

		return xmlRequest;
	}

	private StringBuffer objectToXml(String sName, Object oValue)
			throws WsException {
		StringBuffer xmlString = new StringBuffer();

		// A null value throws NullPointerException here. Null top-level parameters are not
		// filtered, while null fields are skipped before recursion.
		Class clazz = oValue.getClass();

		String className = clazz.getName();

		// 判断是否为java内置类型
		if (className.startsWith("java")) {
			// Any class whose name starts with "java", including java.util collections and javax
			// types, is written as its String.valueOf text and not walked field by field. For
			// example, an Integer 5 named "n" gives <n
			// clazz="java.lang.Integer"><![CDATA[5]]></n>.
			xmlString.append("<" + sName);

			xmlString.append(" clazz=\"");

			xmlString.append(className);

			xmlString.append("\">");

			xmlString.append("<![CDATA[");
			// 拆分值中的"]]>"，防止提前结束CDATA
			xmlString.append(String.valueOf(oValue).replace("]]>", "]]]]><![CDATA[>"));
			xmlString.append("]]></" + sName + ">");

			return xmlString;
		}

		// 对对象进行解析
		xmlString.append("<" + sName);

		xmlString.append(" clazz=\"");

		xmlString.append(className);

		xmlString.append("\">");

		// Walks the declared fields of the class and then of each superclass. Each field, static
		// or private included, needs a matching bean getter and setter, or the PropertyDescriptor
		// constructor throws IntrospectionException. Any reflection error becomes a WsException
		// that aborts the whole request.
		while (clazz != null) {
			for (Field field : clazz.getDeclaredFields()) {
				String fieldName = field.getName();

				try {
					PropertyDescriptor propertyDescriptor = new PropertyDescriptor(
							fieldName, clazz);
					Method getMethod = propertyDescriptor.getReadMethod();

					Object oField = getMethod.invoke(oValue);

					if (oField != null) {
						xmlString.append(objectToXml(fieldName, oField));
					}
				} catch (IntrospectionException e) {
					e.printStackTrace();

					throw new WsException();
				} catch (IllegalArgumentException e) {
					e.printStackTrace();

					throw new WsException();
				} catch (IllegalAccessException e) {
					e.printStackTrace();

					throw new WsException();
				} catch (InvocationTargetException e) {
					e.printStackTrace();

					throw new WsException();
				}
			}
			// Ends after Object, whose superclass is null. Subclass fields are emitted before
			// inherited ones.
			clazz = clazz.getSuperclass();
		}
		xmlString.append("</" + sName + ">");
		return xmlString;
	}
}
