/*
 * Runs configured backend programs ("bexes") on a KCBP middleware node over a connection borrowed
 * from this.factory, then turns the reply into the framework's result objects or writes it
 * straight to the HTTP response. Each entry point picks the node name, merges that node's public
 * parameters and any session login info into mapParam, sets g_funcid and every remaining parameter
 * on the handle, and calls the program named by the lbm property. The first result set holds a
 * status row, with the code in column 2 and the message in column 3; any later sets carry data.
 * Connection-level return codes drop the connection, sleep, switch node and retry up to the
 * factory's reconnect count. mapParam is modified in place, so merged keys remain in the caller's
 * map.
 */
package com.garbefen.esb.plugins.kcbp;

import com.szkingdom.kcbpcli.KCBPClient;
import com.szkingdom.kcbpcli.KCBPInt;
import com.garbefen.core.exception.WsException;
import com.garbefen.core.request.WsHttpServletRequest;
import com.garbefen.core.response.IResult;
import com.garbefen.core.response.WsHttpServletResponse;
import com.garbefen.utils.LogUtil;
import com.garbefen.utils.ProgressUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpSession;

public class KcbpBex extends KcbpModule
{
	/**
	 * Validates one bex definition and stops at the first failure, logging the reason and
	 * returning false: a duplicate id in mapBexs, a missing or empty lbm property, or a parameter
	 * named lbm or kcbp, both reserved keys. It only checks and never adds the bex to mapBexs.
	 */
	public boolean checkKcbpBex(HashMap mapBexs, HashMap mapProp, HashMap mapParam)
	{
		String sBex = (String)mapProp.get("id");
		String sLbm = (String)mapProp.get("lbm");

		if (mapBexs.containsKey(sBex))
		{
			LogUtil.error("编号为[:" + sBex + "]" + "的Bex已经存在,请检查bex配置文件!");
			return false;
		}

		if ((sLbm == null) || (sLbm.equals("")))
		{
			LogUtil.error("编号[" + sBex + "]类型[kcbp-bex]的bex属性[lbm]不能为空!");
			return false;
		}

		if (mapParam.containsKey("lbm"))
		{
			LogUtil.error("编号[" + sBex + "]类型[kcbp-bex]的bex参数[lbm]为ws框架关键字!");
			return false;
		}

		if (mapParam.containsKey("kcbp"))
		{
			LogUtil.error("编号[" + sBex + "]类型[kcbp-bex]的bex参数[kcbp]为ws框架关键字!");
			return false;
		}

		return true;
	}

	/**
	 * Fills rs from the program's reply. One data set sets resType 4 with its row list, more than
	 * one sets resType 6 with a list of row lists, and none leaves the result unset. Status codes
	 * 2 through 9 record code and message without calling failed; any other nonzero code marks rs
	 * failed.
	 */
	public void doKcbpBex(WsHttpServletRequest request, WsHttpServletResponse response, HashMap mapParam, IResult rs) throws WsException
	{
		HashMap mapProp = (HashMap)mapParam.get("bexproperty");
		Object oPackageName = mapProp.get("package");
		Object oProcedureName = mapProp.get("procedure");
		Object oReadByteField = mapProp.get("readbytefield");
		// Both names are needed: the lower-cased package and procedure names and the string from
		// getProcParam are put in mapParam, so the loop below sends them to the program like any
		// other parameter.
		if ((oPackageName != null) && (oProcedureName != null))
		{
			mapParam.put("package", oPackageName.toString().toLowerCase());
			mapParam.put("procedure", oProcedureName.toString().toLowerCase());
			String sProcParam = getProcParam(oPackageName.toString().toLowerCase(), oProcedureName.toString().toLowerCase());
			mapParam.put("procparam", sProcParam);
		}

		// This 0 to 1000 window is only applied when bJavaPagination is true; otherwise every
		// fetched row is kept.
		int nStartRow = 0;
		int nEndRow = 1000;
		boolean bJavaPagination = checkPagination(mapParam, mapProp);
		if (bJavaPagination)
		{
			Integer nPageNumber = new Integer(mapParam.get("pageNumber").toString());
			Integer nPageSize = new Integer(mapParam.get("pageSize").toString());
			// Example: pageNumber 3 and pageSize 20 give nStartRow 40 and nEndRow 60, so rows 40
			// through 59 of each data set are kept. A non-numeric page value makes the Integer
			// constructor throw NumberFormatException.
			nStartRow = (nPageNumber.intValue() - 1) * nPageSize.intValue();
			nEndRow = nPageNumber.intValue() * nPageSize.intValue();
		}

		// The node comes from the bex's kcbp property, then the session attribute "kcbp", then the
		// factory default. Only the fallback path rejects a null or empty result.
		String sKcbp = (String)mapProp.get("kcbp");
		if (sKcbp == null)
		{
			if (request != null)
			{
				HttpSession session = request.getSession();
				sKcbp = (String)session.getAttribute("kcbp");
			}

			if (sKcbp == null)
			{
				sKcbp = this.factory.getDefaultNode();
			}

			if ((sKcbp == null) || ("".equals(sKcbp)))
			{
				throw new WsException("参数[kcbp]不能为空!");
			}
		}

		// The public parameters are looked up once, for the node chosen before the loop.
		Properties publicParamProps = mapPublicParam.get(sKcbp);
		LogUtil.info("获取连接kcbp = " + sKcbp + " lbm = " + (String)mapProp.get("lbm"));

		// The post-decrement test runs the body at most getReConnect times. A count of zero or
		// less skips the loop and reaches the final exception.
		int iReConnect = this.factory.getReConnect(sKcbp);
		while (iReConnect-- > 0)
		{
			Connection conn = this.factory.getConnection(sKcbp);
			int handle = conn.getHandle();

			LogUtil.info("handle = " + conn.getHandle());
			// A -1 handle means the factory had no usable connection. It throws at once instead of
			// using up another attempt.
			if (handle == -1)
			{
				throw new WsException("kcbp中间件未开启或连接数不够");
			}
			KCBPClient pKCBPCli = new KCBPClient();

			// BeginWrite starts the request on this handle; every SetValue and SetVal call after
			// it adds a parameter to that request.
			pKCBPCli.KCBPCLI_BeginWrite(conn.getHandle());

			if (publicParamProps != null)
			{
				// putAll replaces caller values that have the same key. Session login info is
				// merged after the public parameters, so it wins over both.
				mapParam.putAll(publicParamProps);
			}

			if (request != null)
			{
				HttpSession session = request.getSession();
				HashMap mapKcbpLoginInfo = (HashMap)session.getAttribute("kcbplogininfo");
				if (mapKcbpLoginInfo != null)
				{
					mapParam.putAll(mapKcbpLoginInfo);
				}

			}

			pKCBPCli.KCBPCLI_SetValue(conn.getHandle(), "g_funcid", (String)mapProp.get("lbm"));
			LogUtil.info("g_funcid:" + (String)mapProp.get("lbm"));
			Iterator itMap = mapParam.entrySet().iterator();
			while (itMap.hasNext())
			{
				Map.Entry element = (Map.Entry)itMap.next();

				String strKey = element.getKey().toString();
				Object oValue = element.getValue();

				// Framework bookkeeping keys, matched without regard to case, and null values are
				// never sent to the program.
				if ((strKey.equalsIgnoreCase("bexno")) || (strKey.equalsIgnoreCase("realbexno")) || (strKey.equalsIgnoreCase("bexproperty")) || (strKey.equalsIgnoreCase("xmlbex")) || (oValue == null))
				{
					continue;
				}

				// The stream's remaining bytes are copied out, and mark and reset put the position
				// back, so the same stream can be read again on a retry or by later code. Only the
				// word "blob" is logged, not the bytes.
				if ((oValue instanceof ByteArrayInputStream))
				{
					ByteArrayInputStream in = (ByteArrayInputStream)oValue;
					int nSize = in.available();
					byte[] buff = new byte[nSize];
					in.mark(nSize);
					in.read(buff, 0, nSize);
					in.reset();
					LogUtil.info(strKey + ":blob");
					pKCBPCli.KCBPCLI_SetVal(conn.getHandle(), strKey, buff, nSize);
				}
				else if ((oValue instanceof byte[]))
				{
					byte[] buff = (byte[])oValue;
					int nSize = buff.length;
					// The platform default charset is used only to log the text; the raw bytes are
					// what is sent.
					LogUtil.info(strKey + ":" + new String(buff));
					pKCBPCli.KCBPCLI_SetVal(conn.getHandle(), strKey, buff, nSize);
				}
				else
				{
					String strValue = oValue.toString();
					LogUtil.info(strKey + ":" + strValue);
					pKCBPCli.KCBPCLI_SetValue(conn.getHandle(), strKey, strValue);
				}
			}

			String sLbm = (String)mapProp.get("lbm");
			LogUtil.info("---------------------" + sLbm + "---------------------");

			// A return of 0 means the call committed and its result sets can be read from the same
			// handle.
			int ret = pKCBPCli.KCBPCLI_CallProgramAndCommit(handle, sLbm);
			if (ret != 0)
			{
				// For these three connection-level codes the connection is removed from the pool
				// rather than released, the thread sleeps for the node's configured time, and the
				// loop retries on the node returned by changeDefaultNode. An interrupt during the
				// sleep restores the thread's interrupt flag and still goes on to the retry.
				if ((ret == KCXP_RC_CONNECTION_BROKEN) || (ret == KCXP_RC_CONNECTION_STOPPING) || (ret == KCXP_RC_HCONN_ERROR))
				{
					try
					{
						this.factory.removeConnection(conn);
						LogUtil.info("获取连接kcbp = " + sKcbp + "失败,请检查结点【" + this.factory.getServer(sKcbp) + "】上的KCXP服务是否正常");
						int iSleepTime = this.factory.getSleepTime(sKcbp);
						Thread.sleep(iSleepTime);
					}
					catch (InterruptedException e)
					{
						Thread.currentThread().interrupt();
					}
					sKcbp = this.factory.changeDefaultNode(sKcbp);
				}
				else
				{
					// The error text is read from the handle before the connection is removed.
					String sErrorMsg = pKCBPCli.KCBPCLI_GetErrorMsg(handle);
					this.factory.removeConnection(conn);
					throw new WsException("KCBPCLI_CallProgramAndCommit error : " + sErrorMsg);
				}
			}
			else
			{
				// This first fetch reads the status row of the first result set.
				pKCBPCli.KCBPCLI_SQLNumResultCols(handle);
				if (pKCBPCli.KCBPCLI_SQLFetch(handle) == 0)
				{
					// Column 2 must hold a decimal integer, or Integer.parseInt throws
					// NumberFormatException.
					String sErrorCode = pKCBPCli.KCBPCLI_RsGetCol(handle, 2);
					int bpReturnCode = Integer.parseInt(sErrorCode);
					if (bpReturnCode != 0)
					{
						String sErrorMsg = pKCBPCli.KCBPCLI_RsGetCol(handle, 3);
						this.factory.releaseConnection(conn);
						// Example: status 5 sets return code, error code and message but does not
						// call failed, whereas status 1 or 12 calls rs.failed with the message. In
						// both cases the connection is released first.
						if ((bpReturnCode >= 2) && (bpReturnCode < 10))
						{
							rs.setReturnCode(sErrorCode);
							rs.setErrorCode(sErrorCode);
							rs.setErrorMessage(sErrorMsg);
						}
						else
						{
							rs.setReturnCode(sErrorCode);
							rs.failed(sErrorMsg);
						}

						return;
					}

					rs.setReturnCode(sErrorCode);
					// On success the status message from column 3 goes to rs.successful before any
					// data rows are read.
					rs.successful(pKCBPCli.KCBPCLI_RsGetCol(handle, 3));

					List<List<HashMap<String, String>>> listResult = new ArrayList();
					// Each further result set becomes one list of rows. Column names arrive as a
					// single comma-separated string, and name i is read from column i+1 because
					// the column getters count from 1.
					while (pKCBPCli.KCBPCLI_SQLMoreResults(handle) == 0)
					{
						String[] colNames = pKCBPCli.KCBPCLI_RsGetColNames(handle, 1500).split(",");
						int iResultNum = 0;
						List<HashMap<String, String>> listRows = new ArrayList();

						while (pKCBPCli.KCBPCLI_SQLFetch(handle) == 0)
						{
							// iResultNum counts every fetched row, skipped ones included, so after
							// the loop it is the set's total. Example: 45 rows with page 3 of size
							// 20 keep rows 40 to 44 and give row_count 45.
							if ((bJavaPagination) && ((iResultNum < nStartRow) || (iResultNum >= nEndRow)))
							{
								iResultNum++;
							}
							else
							{
								// LinkedHashMap keeps the columns in result order. Keys are
								// lower-cased and trimmed.
								HashMap<String, String> mapRow = new LinkedHashMap();
								for (int iCol = 0; iCol < colNames.length; iCol++)
								{
									// A column is read as raw bytes and decoded as GBK when its
									// name occurs anywhere in the readbytefield text. The test is
									// indexOf, a substring match, so a short name also matches
									// inside a longer listed name.
									if ((oReadByteField != null) && (oReadByteField.toString().indexOf(colNames[iCol]) >= 0))
									{
										KCBPInt pRet = new KCBPInt();
										byte[] buf = pKCBPCli.KCBPCLI_RsGetVal(handle, iCol + 1, pRet);
										mapRow.put(colNames[iCol].toLowerCase().trim(), new String(buf, Charset.forName("GBK")));
									}
									else
									{
										mapRow.put(colNames[iCol].toLowerCase().trim(), pKCBPCli.KCBPCLI_RsGetCol(handle, iCol + 1));
									}
								}

								listRows.add(mapRow);
								iResultNum++;
							}
						}
						if ((bJavaPagination) && (listRows.size() > 0))
						{
							// row_count goes only into the first row of a non-empty page. Through
							// the raw Map it is stored as an Integer, not a String.
							Map mapFirstRow = listRows.get(0);
							mapFirstRow.put("row_count", iResultNum);
						}

						listResult.add(listRows);
					}

					if (listResult.size() == 1)
					{
						rs.setResType(4);
						rs.setResult(listResult.get(0));
					}

					if (listResult.size() > 1)
					{
						rs.setResType(6);
						rs.setResult(listResult);
					}
					// The cursor is closed before the connection goes back to the pool.
					pKCBPCli.KCBPCLI_SQLCloseCursor(handle);
					LogUtil.info("release handle = " + conn.getHandle());
					this.factory.releaseConnection(conn);
				}
				else
				{
					// With no status row, the connection is released before the exception so the
					// pool gets it back.
					LogUtil.info("release handle = " + conn.getHandle());
					this.factory.releaseConnection(conn);
					throw new WsException("KCBPCLI_SQLFetch error");
				}
				// Every path that reaches a reply returns here. Only the connection-level codes
				// loop for another attempt.
				return;
			}

		}

		// Reached when every attempt ended in a connection-level failure, or when the reconnect
		// count allowed none.
		throw new WsException("获取连接失败,可能是KCXP中间件未启动或网络异常");
	}

	/**
	 * Streams progress to the response through response.send as rows arrive instead of filling rs.
	 * Login info is read from the session attribute named by sLoginInfo. An IOException from
	 * sending releases the connection and is thrown as a WsException.
	 */
	public void doKcbpProgressBex(WsHttpServletRequest request, WsHttpServletResponse response, HashMap mapParam, IResult rs) throws WsException
	{
		// Unlike doKcbpBex, this method does no package, procedure or pagination handling.
		try
		{
			HashMap mapProp = (HashMap)mapParam.get("bexproperty");
			String sKcbp = (String)mapProp.get("kcbp");
			if (sKcbp == null)
			{
				if (request != null)
				{
					HttpSession session = request.getSession();
					sKcbp = (String)session.getAttribute("kcbp");
				}

				if (sKcbp == null)
				{
					sKcbp = this.factory.getDefaultNode();
				}

				if ((sKcbp == null) || ("".equals(sKcbp)))
				{
					throw new WsException("参数[kcbp]不能为空!");
				}
			}

			Properties publicParamProps = mapPublicParam.get(sKcbp);
			int iReConnect = this.factory.getReConnect(sKcbp);
			while (iReConnect-- > 0)
			{
				Connection conn = this.factory.getConnection(sKcbp);
				int handle = conn.getHandle();

				LogUtil.info("handle = " + conn.getHandle());
				// A -1 handle does not throw here: an error detail is written to the response and
				// the loop goes on. Each such attempt uses up one retry, and once none remain the
				// method throws the final exception.
				if (handle != -1)
				{
					KCBPClient pKCBPCli = new KCBPClient();

					pKCBPCli.KCBPCLI_BeginWrite(conn.getHandle());

					if (publicParamProps != null)
					{
						mapParam.putAll(publicParamProps);
					}

					if (request != null)
					{
						HttpSession session = request.getSession();
						HashMap mapLoginInfo = (HashMap)session.getAttribute(this.sLoginInfo);
						if (mapLoginInfo != null)
						{
							mapParam.putAll(mapLoginInfo);
						}

					}

					pKCBPCli.KCBPCLI_SetValue(conn.getHandle(), "g_funcid", (String)mapProp.get("lbm"));
					LogUtil.info("g_funcid:" + (String)mapProp.get("lbm"));

					Iterator itMap = mapParam.entrySet().iterator();
					while (itMap.hasNext())
					{
						Map.Entry element = (Map.Entry)itMap.next();

						String strKey = element.getKey().toString();
						Object oValue = element.getValue();

						if ((strKey.equalsIgnoreCase("bexno")) || (strKey.equalsIgnoreCase("realbexno")) || (strKey.equalsIgnoreCase("bexproperty")) || (strKey.equalsIgnoreCase("xmlbex")) || (oValue == null))
						{
							continue;
						}

						if ((oValue instanceof ByteArrayInputStream))
						{
							ByteArrayInputStream in = (ByteArrayInputStream)oValue;
							int nSize = in.available();
							byte[] buff = new byte[nSize];
							in.mark(nSize);
							in.read(buff, 0, nSize);
							in.reset();
							LogUtil.info(strKey + ":blob");
							pKCBPCli.KCBPCLI_SetVal(conn.getHandle(), strKey, buff, nSize);
						}
						else if ((oValue instanceof byte[]))
						{
							byte[] buff = (byte[])oValue;
							int nSize = buff.length;
							LogUtil.info(strKey + ":" + new String(buff));
							pKCBPCli.KCBPCLI_SetVal(conn.getHandle(), strKey, buff, nSize);
						}
						else
						{
							String strValue = oValue.toString();
							LogUtil.info(strKey + ":" + strValue);
							pKCBPCli.KCBPCLI_SetValue(conn.getHandle(), strKey, strValue);
						}
					}

					String sLbm = (String)mapProp.get("lbm");
					LogUtil.info("---------------------" + sLbm + "---------------------");

					int ret = pKCBPCli.KCBPCLI_CallProgramAndCommit(handle, sLbm);
					if (ret != 0)
					{
						if ((ret == KCXP_RC_CONNECTION_BROKEN) || (ret == KCXP_RC_CONNECTION_STOPPING) || (ret == KCXP_RC_HCONN_ERROR))
						{
							try
							{
								this.factory.removeConnection(conn);
								LogUtil.info("获取连接kcbp = " + sKcbp + "失败,请检查结点【" + this.factory.getServer(sKcbp) + "】上的KCXP服务是否正常");
								int iSleepTime = this.factory.getSleepTime(sKcbp);
								Thread.sleep(iSleepTime);
							}
							catch (InterruptedException e)
							{
								Thread.currentThread().interrupt();
							}
							sKcbp = this.factory.changeDefaultNode(sKcbp);
						}
						else
						{
							String sErrorMsg = pKCBPCli.KCBPCLI_GetErrorMsg(handle);
							this.factory.removeConnection(conn);
							throw new WsException("KCBPCLI_CallProgramAndCommit error : " + sErrorMsg);
						}
					}
					else
					{
						pKCBPCli.KCBPCLI_SQLNumResultCols(handle);
						if (pKCBPCli.KCBPCLI_SQLFetch(handle) == 0)
						{
							int bpReturnCode = Integer.parseInt(pKCBPCli.KCBPCLI_RsGetCol(handle, 2));
							// A nonzero status sends one row with returncode "1" and the status
							// message, then returns normally without touching rs.
							if (bpReturnCode != 0)
							{
								String sErrorMsg = pKCBPCli.KCBPCLI_RsGetCol(handle, 3);
								this.factory.releaseConnection(conn);
								List<HashMap<String,String>> listRows = new ArrayList();

								HashMap<String, String> mapRow = new LinkedHashMap();

								mapRow.put("returncode", "1");
								mapRow.put("returnmsg", sErrorMsg);
								listRows.add(mapRow);
								response.send(mapParam, listRows);

								return;
							}

							while (pKCBPCli.KCBPCLI_SQLMoreResults(handle) == 0)
							{
								// Each data row is sent at once as its own one-row list. Rows of
								// type "0" are skipped, "2" marks a progress row, and type "10"
								// rows carry no returnmsg.
								while (pKCBPCli.KCBPCLI_SQLFetch(handle) == 0)
								{
									String sType = pKCBPCli.KCBPCLI_RsGetColByName(handle, "type");

									if (sType.equals("0"))
									{
										continue;
									}

									List<HashMap<String, String>> listRows = new ArrayList();

									HashMap<String, String> mapRow = new LinkedHashMap();

									mapRow.put("returncode", "2");
									mapRow.put("type", sType);
									mapRow.put("code", pKCBPCli.KCBPCLI_RsGetColByName(handle, "code"));
									mapRow.put("color", pKCBPCli.KCBPCLI_RsGetColByName(handle, "color"));
									mapRow.put("percent", pKCBPCli.KCBPCLI_RsGetColByName(handle, "percent"));
									if (!sType.equals("10"))
									{
										mapRow.put("returnmsg", pKCBPCli.KCBPCLI_RsGetColByName(handle, "msg"));
									}
									listRows.add(mapRow);

									try
									{
										response.send(mapParam, listRows);
									}
									catch (IOException e)
									{
										// The connection is released before the IOException is
										// rethrown; the outer catch wraps it in a WsException.
										this.factory.releaseConnection(conn);
										throw e;
									}
								}

							}

							pKCBPCli.KCBPCLI_SQLCloseCursor(handle);
							LogUtil.info("release handle = " + conn.getHandle());
							this.factory.releaseConnection(conn);
						}
						else
						{
							// A missing status row is reported through ProgressUtil instead of an
							// exception, after the connection is released.
							LogUtil.info("release handle = " + conn.getHandle());
							this.factory.releaseConnection(conn);
							ProgressUtil.ShowError_Detail(response, mapParam, "KCBPCLI_SQLFetch error");
						}

						return;
					}
				}
				else
				{
					ProgressUtil.ShowError_Detail(response, mapParam, "kcbp中间件未开启或连接数不够");
				}
			}
			// Reached only when every attempt failed at the connection level or got a -1 handle.
			throw new WsException("获取连接失败,可能是KCXP中间件未启动或网络异常");
		}
		catch (IOException e)
		{
			throw (WsException)new WsException(e.getMessage()).initCause(e);
		}
	}

	/**
	 * Writes a file download from the result sets that follow the status set. Column 1 is the file
	 * name, 2 the content type, 3 the size and 4 the bytes. A nonzero status code returns without
	 * writing anything and marks rs failed with the status message.
	 */
	public void doKcbpBlobBex(WsHttpServletRequest request, WsHttpServletResponse response, HashMap mapParam, IResult rs) throws WsException
	{
		HashMap mapProp = (HashMap)mapParam.get("bexproperty");
		String sKcbp = (String)mapProp.get("kcbp");
		if (sKcbp == null)
		{
			if (request != null)
			{
				HttpSession session = request.getSession();
				sKcbp = (String)session.getAttribute("kcbp");
			}

			if (sKcbp == null)
			{
				sKcbp = this.factory.getDefaultNode();
			}

			if ((sKcbp == null) || ("".equals(sKcbp)))
			{
				throw new WsException("参数[kcbp]不能为空!");
			}
		}

		Properties publicParamProps = mapPublicParam.get(sKcbp);

		int iReConnect = this.factory.getReConnect(sKcbp);
		while (iReConnect-- > 0)
		{
			Connection conn = this.factory.getConnection(sKcbp);
			int handle = conn.getHandle();

			// A -1 handle throws at once, as in doKcbpBex.
			if (handle == -1)
			{
				throw new WsException("kcbp中间件未开启或连接数不够");
			}
			KCBPClient pKCBPCli = new KCBPClient();

			pKCBPCli.KCBPCLI_BeginWrite(conn.getHandle());

			if (publicParamProps != null)
			{
				mapParam.putAll(publicParamProps);
			}

			if (request != null)
			{
				HttpSession session = request.getSession();
				HashMap mapLoginInfo = (HashMap)session.getAttribute(this.sLoginInfo);
				if (mapLoginInfo != null)
				{
					mapParam.putAll(mapLoginInfo);
				}

			}

			pKCBPCli.KCBPCLI_SetValue(conn.getHandle(), "g_funcid", (String)mapProp.get("lbm"));
			LogUtil.info("g_funcid:" + (String)mapProp.get("lbm"));

			Iterator itMap = mapParam.entrySet().iterator();
			while (itMap.hasNext())
			{
				Map.Entry element = (Map.Entry)itMap.next();

				String strKey = element.getKey().toString();
				Object oValue = element.getValue();

				if ((strKey.equalsIgnoreCase("bexno")) || (strKey.equalsIgnoreCase("realbexno")) || (strKey.equalsIgnoreCase("bexproperty")) || (strKey.equalsIgnoreCase("xmlbex")) || (oValue == null))
				{
					continue;
				}

				if ((oValue instanceof ByteArrayInputStream))
				{
					ByteArrayInputStream in = (ByteArrayInputStream)oValue;
					int nSize = in.available();
					byte[] buff = new byte[nSize];
					in.mark(nSize);
					in.read(buff, 0, nSize);
					in.reset();
					LogUtil.info(strKey + ":blob");
					pKCBPCli.KCBPCLI_SetVal(conn.getHandle(), strKey, buff, nSize);
				}
				else if ((oValue instanceof byte[]))
				{
					byte[] buff = (byte[])oValue;
					int nSize = buff.length;
					LogUtil.info(strKey + ":" + new String(buff));
					pKCBPCli.KCBPCLI_SetVal(conn.getHandle(), strKey, buff, nSize);
				}
				else
				{
					String strValue = oValue.toString();
					LogUtil.info(strKey + ":" + strValue);
					pKCBPCli.KCBPCLI_SetValue(conn.getHandle(), strKey, strValue);
				}
			}

			String sLbm = (String)mapProp.get("lbm");
			LogUtil.info("---------------------" + sLbm + "---------------------");

			int ret = pKCBPCli.KCBPCLI_CallProgramAndCommit(handle, sLbm);
			if (ret != 0)
			{
				if ((ret == KCXP_RC_CONNECTION_BROKEN) || (ret == KCXP_RC_CONNECTION_STOPPING) || (ret == KCXP_RC_HCONN_ERROR))
				{
					try
					{
						this.factory.removeConnection(conn);
						LogUtil.info("获取连接kcbp = " + sKcbp + "失败,请检查结点【" + this.factory.getServer(sKcbp) + "】上的KCXP服务是否正常");
						int iSleepTime = this.factory.getSleepTime(sKcbp);
						Thread.sleep(iSleepTime);
					}
					catch (InterruptedException e)
					{
						Thread.currentThread().interrupt();
					}
					sKcbp = this.factory.changeDefaultNode(sKcbp);
				}
				else
				{
					String sErrorMsg = pKCBPCli.KCBPCLI_GetErrorMsg(handle);
					this.factory.removeConnection(conn);
					throw new WsException("KCBPCLI_CallProgramAndCommit error : " + sErrorMsg);
				}
			}
			else
			{
				pKCBPCli.KCBPCLI_SQLNumResultCols(handle);
				if (pKCBPCli.KCBPCLI_SQLFetch(handle) == 0)
				{
					int bpReturnCode = Integer.parseInt(pKCBPCli.KCBPCLI_RsGetCol(handle, 2));
					if (bpReturnCode != 0)
					{
						rs.failed(pKCBPCli.KCBPCLI_RsGetCol(handle, 3));
						this.factory.releaseConnection(conn);
						return;
					}

					// Only the first row of each data set is read, and empty sets are skipped. If
					// several sets each hold a row, each one adds its own header and writes its
					// bytes to the same response.
					while (pKCBPCli.KCBPCLI_SQLMoreResults(handle) == 0)
					{
						if (pKCBPCli.KCBPCLI_SQLFetch(handle) != 0)
							continue;
						String sFileName = pKCBPCli.KCBPCLI_RsGetCol(handle, 1);
						String sFileType = pKCBPCli.KCBPCLI_RsGetCol(handle, 2);
						String sFileSize = pKCBPCli.KCBPCLI_RsGetCol(handle, 3);

						KCBPInt pRet = new KCBPInt();
						// Column 4 is read as raw bytes so that binary file content is written
						// unchanged.
						byte[] buf = pKCBPCli.KCBPCLI_RsGetVal(handle, 4, pRet);
						try
						{
							// The name's GB2312 bytes are rewrapped as an ISO-8859-1 string, so
							// each byte reaches the header as a single character.
							response.addHeader("Content-Disposition", "attachment;filename=" + new String(sFileName.getBytes("GB2312"), "ISO_8859_1"));
							response.setContentType(sFileType);
							// The size column must be a decimal integer, or the Integer
							// constructor throws NumberFormatException, which fails the bex.
							response.setContentLength(new Integer(sFileSize).intValue());
							response.getOutputStream().write(buf);
						}
						catch (IOException | NumberFormatException e)
						{
							this.factory.releaseConnection(conn);
							throw (WsException)new WsException(e.getMessage()).initCause(e);
						}

					}

					pKCBPCli.KCBPCLI_SQLCloseCursor(handle);
					this.factory.releaseConnection(conn);
				}
				else
				{
					// If the status row cannot be fetched, the connection is released and rs
					// fails without anything written.
					this.factory.releaseConnection(conn);
					rs.failed("KCBPCLI_SQLFetch error");
				}
				return;
			}

		}

		throw new WsException("获取连接失败,可能是KCXP中间件未启动或网络异常");
	}

	@Override
	public void doKcbpBex(HashMap mapParam, IKcbpResult rs) throws WsException
	{
		// This form has no request, so the node is either the bex property or the factory default,
		// and no session login info is merged.
		HashMap mapProp = (HashMap)mapParam.get("bexproperty");
		Object oPackageName = mapProp.get("package");
		Object oProcedureName = mapProp.get("procedure");
		Object oReadByteField = mapProp.get("readbytefield");
		if ((oPackageName != null) && (oProcedureName != null))
		{
			Object oPageNumber = mapParam.get("pageNumber");
			Object oPageSize = mapParam.get("pageSize");
			if ((oPageNumber != null) && (oPageSize != null))
			{
				mapParam.put("pageNumber", oPageNumber);
				mapParam.put("pageSize", oPageSize);
			}
			mapParam.put("package", oPackageName.toString().toLowerCase());
			mapParam.put("procedure", oProcedureName.toString().toLowerCase());
			String sProcParam = getProcParam(oPackageName.toString().toLowerCase(), oProcedureName.toString().toLowerCase());
			mapParam.put("procparam", sProcParam);
		}

		// The same pagination window is used as in the request form: page 2 of size 10 keeps rows
		// 10 through 19.
		int nStartRow = 0;
		int nEndRow = 1000;
		boolean bJavaPagination = checkPagination(mapParam, mapProp);
		if (bJavaPagination)
		{
			Integer nPageNumber = new Integer(mapParam.get("pageNumber").toString());
			Integer nPageSize = new Integer(mapParam.get("pageSize").toString());
			nStartRow = (nPageNumber.intValue() - 1) * nPageSize.intValue();
			nEndRow = nPageNumber.intValue() * nPageSize.intValue();
		}

		String sKcbp = (String)mapProp.get("kcbp");
		if (sKcbp == null)
		{
			sKcbp = this.factory.getDefaultNode();
			if ((sKcbp == null) || ("".equals(sKcbp)))
			{
				throw new WsException("参数[kcbp]不能为空!");
			}
		}

		Properties publicParamProps = mapPublicParam.get(sKcbp);

		int iReConnect = this.factory.getReConnect(sKcbp);
		while (iReConnect-- > 0)
		{
			Connection conn = this.factory.getConnection(sKcbp);
			int handle = conn.getHandle();

			if (handle == -1)
			{
				throw new WsException("kcbp中间件未开启或连接数不够");
			}
			KCBPClient pKCBPCli = new KCBPClient();

			pKCBPCli.KCBPCLI_BeginWrite(conn.getHandle());

			if (publicParamProps != null)
			{
				mapParam.putAll(publicParamProps);
			}

			Iterator itMap = mapParam.entrySet().iterator();
			while (itMap.hasNext())
			{
				Map.Entry element = (Map.Entry)itMap.next();

				String strKey = element.getKey().toString();
				Object oValue = element.getValue();

				if ((strKey.equalsIgnoreCase("bexno")) || (strKey.equalsIgnoreCase("realbexno")) || (strKey.equalsIgnoreCase("bexproperty")) || (strKey.equalsIgnoreCase("xmlbex")) || (oValue == null))
				{
					continue;
				}

				// Unlike the other methods, blob parameters are sent here without a log line.
				if ((oValue instanceof ByteArrayInputStream))
				{
					ByteArrayInputStream in = (ByteArrayInputStream)oValue;
					int nSize = in.available();
					byte[] buff = new byte[nSize];
					in.mark(nSize);
					in.read(buff, 0, nSize);
					in.reset();
					pKCBPCli.KCBPCLI_SetVal(conn.getHandle(), strKey, buff, nSize);
				}
				else if ((oValue instanceof byte[]))
				{
					byte[] buff = (byte[])oValue;
					int nSize = buff.length;
					LogUtil.info(strKey + ":" + new String(buff));
					pKCBPCli.KCBPCLI_SetVal(conn.getHandle(), strKey, buff, nSize);
				}
				else
				{
					String strValue = oValue.toString();
					LogUtil.info(strKey + ":" + strValue);
					pKCBPCli.KCBPCLI_SetValue(conn.getHandle(), strKey, strValue);
				}
			}

			String sLbm = (String)mapProp.get("lbm");
			// lbm is checked only after all parameters have been set on the handle, so an empty
			// lbm gives the connection back before it throws.
			if ((sLbm == null) || ("".equals(sLbm)))
			{
				this.factory.releaseConnection(conn);
				throw new WsException("参数[lbm]不能为空!");
			}
			int ret = pKCBPCli.KCBPCLI_CallProgramAndCommit(handle, sLbm);
			// Here the error text is read and the connection removed for every nonzero code,
			// before the connection-level codes are told apart.
			if (ret != 0)
			{
				String sErrorMsg = pKCBPCli.KCBPCLI_GetErrorMsg(handle);
				this.factory.removeConnection(conn);
				if ((ret == KCXP_RC_CONNECTION_BROKEN) || (ret == KCXP_RC_CONNECTION_STOPPING) || (ret == KCXP_RC_HCONN_ERROR))
				{
					try
					{
						LogUtil.info("获取连接kcbp = " + sKcbp + "失败,请检查结点【" + this.factory.getServer(sKcbp) + "】上的KCXP服务是否正常");
						int iSleepTime = this.factory.getSleepTime(sKcbp);
						Thread.sleep(iSleepTime);
					}
					catch (InterruptedException e)
					{
						// An interrupt during the wait ends the call with an exception instead of
						// retrying.
						throw new WsException("等待重新连接中间件失败!");
					}
					sKcbp = this.factory.changeDefaultNode(sKcbp);
				}
				else
				{
					throw new WsException("KCBPCLI_CallProgramAndCommit error : " + sErrorMsg);
				}
			}
			else
			{
				pKCBPCli.KCBPCLI_SQLNumResultCols(handle);
				if (pKCBPCli.KCBPCLI_SQLFetch(handle) == 0)
				{
					int bpReturnCode = Integer.parseInt(pKCBPCli.KCBPCLI_RsGetCol(handle, 2));
					// The error code is inverted: status 0 gives 1 and any other status gives 0.
					// Example: status 3 sets error code 0 with the column 3 message. The message
					// is set in both cases.
					rs.setErrorCode(bpReturnCode == 0 ? 1 : 0);
					rs.setErrorMessage(pKCBPCli.KCBPCLI_RsGetCol(handle, 3));
					if (bpReturnCode != 0)
					{
						this.factory.releaseConnection(conn);
						return;
					}

					List<List<HashMap<String,String>>> listResult = new ArrayList();
					// No row_count is added in this form, and rs always gets the list of row
					// lists, even when there is only one data set.
					while (pKCBPCli.KCBPCLI_SQLMoreResults(handle) == 0)
					{
						String[] colNames = pKCBPCli.KCBPCLI_RsGetColNames(handle, 1500).split(",");
						int iResultNum = 0;
						List<HashMap<String,String>> listRows = new ArrayList();

						while (pKCBPCli.KCBPCLI_SQLFetch(handle) == 0)
						{
							if ((bJavaPagination) && ((iResultNum < nStartRow) || (iResultNum >= nEndRow)))
							{
								iResultNum++;
							}
							else
							{
								HashMap<String,String> mapRow = new LinkedHashMap();
								for (int iCol = 0; iCol < colNames.length; iCol++)
								{
									if ((oReadByteField != null) && (oReadByteField.toString().indexOf(colNames[iCol]) >= 0))
									{
										KCBPInt pRet = new KCBPInt();
										byte[] buf = pKCBPCli.KCBPCLI_RsGetVal(handle, iCol + 1, pRet);
										mapRow.put(colNames[iCol].toLowerCase().trim(), new String(buf, Charset.forName("GBK")));
									}
									else
									{
										mapRow.put(colNames[iCol].toLowerCase().trim(), pKCBPCli.KCBPCLI_RsGetCol(handle, iCol + 1));
									}
								}

								listRows.add(mapRow);
								iResultNum++;
							}
						}

						listResult.add(listRows);
					}

					rs.setResult(listResult);
					pKCBPCli.KCBPCLI_SQLCloseCursor(handle);
					this.factory.releaseConnection(conn);
				}
				else
				{
					// Without a status row rs is left untouched, and the released connection comes
					// before the exception.
					this.factory.releaseConnection(conn);
					throw new WsException("KCBPCLI_SQLFetch error");
				}
				return;
			}

		}

		// Reached after the allowed attempts all hit connection-level codes, or when the reconnect
		// count is zero or less.
		throw new WsException("获取连接失败,可能是KCXP中间件未启动或网络异常");
	}
}
