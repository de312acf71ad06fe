/*
 * Loads scheduled jobs from an XML file into Bex objects and registers them with Quartz.
 * setSchedulerFile must run before start. It parses each //ws/job element and resolves its cron
 * expression, optionally by running an expressionBex through the core entry, and keeps the jobs in
 * file order keyed by bex name. start then turns each kept job into a JobDetail for WsJob that
 * carries the Bex, gives it a cron trigger and starts the Quartz scheduler.
 */
package com.garbefen.esb.scheduler;

import com.garbefen.core.IEntry;
import com.garbefen.core.context.SpringContextHelper;
import com.garbefen.core.request.XMLBex;
import com.garbefen.core.response.IResult;
import com.garbefen.utils.LogUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.quartz.CronExpression;
import org.quartz.CronTrigger;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.SchedulerException;
import org.quartz.SchedulerFactory;
import org.quartz.impl.StdSchedulerFactory;
import org.springframework.core.io.Resource;
import org.xml.sax.SAXException;

public class Scheduler{

	/**
	 * Keyed by the trimmed bex name; insertion order is the order in which start schedules the
	 * jobs.
	 */
	private Map<String,Bex> jobs = new LinkedHashMap<String,Bex>();

	public Scheduler(){}

	@SuppressWarnings("unchecked") 
	public void setSchedulerFile(Resource schedulerFile){
		SAXReader saxReader = new SAXReader();
		try{
		    //禁止解析外部实体
		    saxReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
		    saxReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		    // With external entities and external DTD loading both off, parsing the file cannot
		    // pull in outside content.
		    saxReader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		    Document doc = saxReader.read(schedulerFile.getInputStream());	
            Iterator itBexs =  doc.selectNodes("//ws/job").iterator();
            while(itBexs.hasNext()){
                Element eleBex = (Element)itBexs.next();
                String sBex = eleBex.attributeValue("bex");
                // A job without a bex ends the whole load: jobs read before it stay in the map,
                // and jobs after it are never read. The duplicate check and the missing-expression
                // check below stop the load in the same way.
                if(sBex==null || sBex.trim().equals("")){
                	LogUtil.error("scheduler配置文件[" + schedulerFile + "]中job的属性[bex]设置无效,请检查!");
                	return;
                }
				sBex = sBex.trim();
                if(jobs.containsKey(sBex)){
                	LogUtil.error("scheduler配置文件中已经存在[bex]为" +sBex +"的bex,请检查!");
                	return;
                }
                String sExpression = eleBex.attributeValue("expression");
                //通过expressionBex取得时间表达式,以覆盖配置
                String sExpressionBex = eleBex.attributeValue("expressionBex");
                // The expressionBex runs at load time through the Spring bean core, so the Spring
                // context must already be up. A non-null result replaces the expression attribute
                // through toString, while a null result keeps the attribute.
                if(null!=sExpressionBex && sExpressionBex.trim().length()>0){
            		LogUtil.info("do expressionBex: " + sExpressionBex);
                    XMLBex xmlBex = new XMLBex();
                    xmlBex.putBex(sExpressionBex.trim());
                    IEntry entry = (IEntry)SpringContextHelper.getBean("core");
                    IResult rs = entry.doBex(null,null,xmlBex);
                    Object expressionFromBex = rs.getResult();    
                    if(null!=expressionFromBex){
                	    LogUtil.info("因为存在属性[expressionBex]="+sExpressionBex +"返回表达式" + expressionFromBex + ",属性[expression]=" + sExpression +"所做设置将被覆盖!");
                	    sExpression = expressionFromBex.toString();
                    }
                }
                if(sExpression==null || sExpression.trim().equals("")){
                	LogUtil.error("scheduler配置文件[" + schedulerFile + "]中job bex=[" + sBex +"]的触发条件[expression]或 [expressionBex]设置无效,请检查!");
                	return;
                }
                sExpression = sExpression.trim();
                String sPreBex = eleBex.attributeValue("preBex");
                Bex bex = new Bex();
                bex.setBex(sBex);
                bex.setExpression(sExpression);
                // A blank preBex is stored as null, which WsJob reads as no guard step.
                if(null!= sPreBex && sPreBex.trim().length()>0)
                    bex.setPreBex(sPreBex.trim());
                else
                    bex.setPreBex(null);
                List listListeners = new ArrayList();
                // Every child element is read as a listener; one that lacks a non-blank code or a
                // non-blank bex is skipped without a log entry.
                Iterator itListener = eleBex.elementIterator();
                while(itListener.hasNext()){
                	Element eleListener = (Element)itListener.next();
                    String sListenerCode = eleListener.attributeValue("code");
                    String sListenerBex = eleListener.attributeValue("bex");
                    if( (null != sListenerCode && sListenerCode.trim().length()>0) && (null != sListenerBex && sListenerBex.trim().length()>0))
                    {
                        Listener listener = new Listener();
                        listener.setCode(sListenerCode.trim());
                        listener.setBex(sListenerBex.trim());
				    	listListeners.add(listener);
					}
				}
				bex.setListeners(listListeners);
                jobs.put(sBex,bex);
                LogUtil.info("load job ["+sBex+"] successful!");
            }
		}catch(DocumentException e){
			LogUtil.error("找不到配置文件:" + schedulerFile);
		}catch(IOException e){
			e.printStackTrace();	
		}catch(SAXException e){
			e.printStackTrace();
		}
	}

	/**
	 * Schedules the jobs loaded by setSchedulerFile, less those whose expression does not parse;
	 * with none loaded the scheduler still starts.
	 */
	public void start() throws SchedulerException{
		SchedulerFactory schedulerFactory = new StdSchedulerFactory();
		org.quartz.Scheduler scheduler = schedulerFactory.getScheduler();
		Iterator it = jobs.entrySet().iterator();
		while(it.hasNext()) {
			Map.Entry entry = (Map.Entry)it.next();
			String jobId = (String)entry.getKey();
			Bex bex = (Bex)entry.getValue();				
			//1，声明一个JobDetail,并指定jobId与处理类WsJob的绑定关系
			JobDetail jobDetail = new JobDetail("jobDetail"+jobId,"jobDetailGroup"+jobId,WsJob.class);
			//2，创建JobDataMap
            JobDataMap  jobDataMap = new JobDataMap(); 
			//3，将组件bex保存到JobDataMap中
            jobDataMap.put("jobdata",bex);			
			//4，设置JobDetail的datamap
            jobDetail.setJobDataMap(jobDataMap);
			//5，新建一Trigger
			CronTrigger cronTrigger = new CronTrigger("cronTrigger"+jobId,"triggerGroup"+jobId);
			//6，指定Trigger的触发条件表达式
			try{
				// A malformed expression skips only this job. For example, "0 0/5 * * * ?" fires
				// at second zero of every fifth minute, while a five-field expression is rejected.
				CronExpression cexp = new CronExpression(bex.getExpression());
				cronTrigger.setCronExpression(cexp);
			}catch(Exception e){
				e.printStackTrace();
				continue;
			}
		    //7，将JobDetail与Trigger注册到Scheduler
			scheduler.scheduleJob(jobDetail,cronTrigger);
			LogUtil.info("prepare to start up job scheduler ["+jobId+"]");
        }
        //8，启动Scheduler
		scheduler.start();
		LogUtil.info("start job scheduler successful!");
	}
}
