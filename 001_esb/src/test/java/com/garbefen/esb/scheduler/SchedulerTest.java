/*
 * Loads scheduler XML built in memory through Scheduler, then reads the jobs and cron triggers
 * back from Quartz's default scheduler. It shuts that scheduler down so each load starts empty.
 * The tests cover which job elements load, where the cron expression comes from, and how WsJob
 * runs a job past its preBex and then its listeners.
 */
package com.garbefen.esb.scheduler;

import static org.junit.Assert.assertEquals;

import com.garbefen.esb.EchoBean;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.quartz.CronTrigger;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.SimpleTrigger;
import org.quartz.impl.StdSchedulerFactory;
import org.quartz.spi.TriggerFiredBundle;
import org.springframework.core.io.ByteArrayResource;

public class SchedulerTest {

	/**
	 * A valid cron expression shared by every generated job.
	 */
	private static final String EXPR = "0 0 0 1 1 ? 2091";

	@BeforeClass
	public static void startContext() {
		// Set before any Quartz scheduler starts; core() loads the context once so bexes such as
		// s.expr can run during loading.
		System.setProperty("org.terracotta.quartz.skipUpdateCheck", "true");
		EchoBean.core();
	}

	@Before
	public void clearCalls() {
		EchoBean.listCalls.clear();
	}

	/**
	 * sMore must close the opening tag, either with just > or with attributes ending in > plus
	 * child elements.
	 */
	private static String job(String sBex, String sMore) {
		return "<job bex=\"" + sBex + "\" expression=\"" + EXPR + "\"" + sMore + "</job>";
	}

	/**
	 * Reads the scheduler file, starts the scheduler and gives back what Quartz holds: each job's
	 * JobDetail by bex, and in mapCron its trigger's cron expression.
	 */
	private static TreeMap<String, JobDetail> load(String sJobs, Map<String, String> mapCron) throws Exception {
		Scheduler scheduler = new Scheduler();
		scheduler.setSchedulerFile(new ByteArrayResource(("<ws>" + sJobs + "</ws>").getBytes("UTF-8")));
		scheduler.start();
		org.quartz.Scheduler quartz = StdSchedulerFactory.getDefaultScheduler();
		try {
			TreeMap<String, JobDetail> mapJobs = new TreeMap<String, JobDetail>();
			for(String sGroup : quartz.getJobGroupNames()) {
				for(String sName : quartz.getJobNames(sGroup)) {
					JobDetail jobDetail = quartz.getJobDetail(sName, sGroup);
					String sBex = ((Bex)jobDetail.getJobDataMap().get("jobdata")).getBex();
					mapJobs.put(sBex, jobDetail);
					// The trigger name and group are "cronTrigger" and "triggerGroup" followed by
					// the bex.
					mapCron.put(sBex, ((CronTrigger)quartz.getTrigger("cronTrigger" + sBex, "triggerGroup" + sBex)).getCronExpression());
				}
			}
			return mapJobs;
		} finally {
			// Shutting down in finally lets the next getDefaultScheduler call get a fresh instance
			// even when reading fails.
			quartz.shutdown();
		}
	}

	@Test
	public void stopsLoadingAtBlankOrDuplicateBex() throws Exception {
		Map<String, String> mapCron = new HashMap<String, String>();
		// A blank bex stops loading, losing j2; a repeated j1 stops it too, losing j3.
		assertEquals("[j1]", load(job("j1", ">") + job(" ", ">") + job("j2", ">"), mapCron).keySet().toString());
		assertEquals("[j1, j2]", load(job("j1", ">") + job("j2", ">") + job("j1", ">") + job("j3", ">"), mapCron).keySet().toString());
	}

	@Test
	public void skipsJobWhoseExpressionDoesNotParse() throws Exception {
		assertEquals("[j2]", load("<job bex=\"j1\" expression=\"0 0 x\"/>" + job("j2", ">"), new HashMap<String, String>()).keySet().toString());
	}

	@Test
	public void takesExpressionFromExpressionBex() throws Exception {
		Map<String, String> mapCron = new HashMap<String, String>();
		load(job("j1", " expressionBex=\"s.expr\">") + job("j2", ">"), mapCron);
		assertEquals("{j1=0 0 0 1 1 ? 2090, j2=" + EXPR + "}", new TreeMap<String, String>(mapCron).toString());
		assertEquals(Arrays.asList("s.expr"), EchoBean.calls());
	}

	@Test
	public void runsJobOnlyPastItsPreBexThenListenersOfItsCode() throws Exception {
		TreeMap<String, JobDetail> mapJobs = load(job("s.l0", " preBex=\"s.no\"><listener code=\"1\" bex=\"s.l1\"/>")
			+ job("p.all", " preBex=\"s.ok\"><listener code=\"0\" bex=\"s.l0\"/><listener code=\"1\" bex=\"s.l1\"/>"), new HashMap<String, String>());
		// Cleared after loading so that only calls made by the jobs count.
		EchoBean.listCalls.clear();
		for(JobDetail jobDetail : mapJobs.values())
			new WsJob().execute(new JobExecutionContext(null, new TriggerFiredBundle(jobDetail,
				new SimpleTrigger("t", "g"), null, false, null, null, null, null), new WsJob()));
		// TreeMap order runs p.all first: s.ok lets it run, and its code 1 listener s.l1 follows.
		// s.no stops job s.l0, so neither s.l0 nor its listener runs.
		assertEquals(Arrays.asList("s.ok", "p.all", "s.l1", "s.no"), EchoBean.calls());
	}
}
