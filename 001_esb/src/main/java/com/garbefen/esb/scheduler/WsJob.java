/*
 * Quartz job run each time a trigger fires: it takes the Bex stored in the job data and runs its
 * pre-bex if one is set. The main bex runs only when there is no pre-bex or the pre-bex returned
 * error code "1". Each listener whose code equals the main bex's error code then has its bex run,
 * in configured order, and listener results are not kept.
 */
package com.garbefen.esb.scheduler;

import com.garbefen.core.IEntry;
import com.garbefen.core.context.SpringContextHelper;
import com.garbefen.core.request.XMLBex;
import com.garbefen.core.response.IResult;
import com.garbefen.utils.LogUtil;

import java.util.Iterator;

import org.quartz.Job;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public class WsJob implements Job{
	public WsJob(){}
	
	public void execute(JobExecutionContext context)
		throws JobExecutionException{
			
			
			JobDataMap jobDataMap = context.getJobDetail().getJobDataMap();
			Bex bex =(Bex)jobDataMap.get("jobdata");
			// The core entry is fetched on every firing, and no servlet request or response is
			// passed to doBex.
			IEntry entry = (IEntry)SpringContextHelper.getBean("core");    
			
			String preBexResultCode = "1";
            if(null!=bex.getPreBex()){
				LogUtil.info("do job ["+bex.getBex()+"] preBex ["+bex.getPreBex()+"]");
			    XMLBex preBex = new XMLBex();
                preBex.putBex(bex.getPreBex());
                IResult rs = entry.doBex(null,null,preBex);
				preBexResultCode = rs.getErrorCode(); 
				LogUtil.info("do job ["+bex.getBex()+"] preBex ["+bex.getPreBex()+"] result code is "+preBexResultCode);
		    }
			
			// Example: a pre-bex returning "0" skips the main bex and every listener for this
			// firing; the test for "1" ignores case.
			if( (null!=bex.getPreBex() && "1".equalsIgnoreCase(preBexResultCode)) || (null==bex.getPreBex())){

				LogUtil.info("do job ["+bex.getBex()+"]");
				XMLBex jobBex = new XMLBex();
				jobBex.putBex(bex.getBex());
				IResult rs = entry.doBex(null,null,jobBex);
				String sErrorCode = rs.getErrorCode(); 
				
				//后续其他任务
				Iterator itListener = bex.getListenerIterator();
				while(itListener.hasNext()){
					Listener listener = (Listener)itListener.next();
					String sListenerCode = listener.getCode();
					String sBex = listener.getBex();
					if("".equals(sBex)) continue;
					// Exact match: a main result of "0" triggers listeners coded "0", never those
					// coded "1".
					if(sErrorCode.equals(sListenerCode)){
					   LogUtil.info("do job ["+bex.getBex()+"] sufBex ["+sBex+"]");
					   XMLBex sufBex = new XMLBex();
					   sufBex.putBex(sBex);
					   entry.doBex(null,null,sufBex);
					}
				}
		}		
			
	}
}
