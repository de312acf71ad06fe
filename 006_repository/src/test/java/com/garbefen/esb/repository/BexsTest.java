/*
 * Tests how Bexs loads bex definitions from the handle.xml and define.xml of a mock web context
 * rooted at classpath:web, and how GlobalForward reads forward.xml. load() builds a new Bexs each
 * time. Before the Bexs is created, it applies an optional garbefen.init.load.bexfiles property
 * through ContextProperties. The tests check that bex files in sub folders are read unless that
 * property is "false", that refused or unsuitable definitions are absent while J1 and T2 load,
 * that each part of one definition is parsed, and that an unknown forward code falls back to a
 * default.
 */
package com.garbefen.esb.repository;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.garbefen.core.context.ContextProperties;
import com.garbefen.core.repository.Dict;
import com.garbefen.core.repository.ResponseField;
import com.garbefen.core.repository.SpellField;
import com.garbefen.core.repository.TransferField;

import java.util.Iterator;
import java.util.Properties;

import org.junit.Test;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.mock.web.MockServletContext;
import org.springframework.web.context.support.ServletContextResource;

public class BexsTest {

	private static final MockServletContext servletContext = new MockServletContext("classpath:web");

	private static Bexs load(String sLoadSubFolders) {
		Properties prop = new Properties();
		if(sLoadSubFolders != null)
			prop.setProperty("garbefen.init.load.bexfiles", sLoadSubFolders);
		ContextProperties contextProperties = new ContextProperties();
		contextProperties.setProperties(prop);
		// No Spring context runs here, so postProcessBeanFactory is called by hand on an empty
		// factory to apply the properties set above.
		contextProperties.postProcessBeanFactory(new DefaultListableBeanFactory());
		Bexs bexs = new Bexs();
		// Setting the handle and define resources is the last step; no separate init call is made
		// before the lookups in the tests.
		bexs.setConfigHandle(new ServletContextResource(servletContext, "/WEB-INF/handle.xml"));
		bexs.setConfigDefine(new ServletContextResource(servletContext, "/WEB-INF/define.xml"));
		return bexs;
	}

	private static void assertMissing(Bexs bexs, String sBex) {
		try {
			// getType must throw a RuntimeException for a bex that was not loaded; if it returns
			// anything, the test fails.
			bexs.getType(sBex);
			fail(sBex + " loaded");
		} catch(RuntimeException e) {
		}
	}

	@Test
	public void loadsBexFilesWithAndWithoutSubFolders() {
		Bexs bexs = load(null);
		assertEquals("test-bex", bexs.getType("S1"));
		assertEquals("test-bex", bexs.getType("SUB"));
		// With the property set to "false", files in sub folders are skipped, so SUB is gone while
		// the top-level S1 stays.
		bexs = load("false");
		assertEquals("test-bex", bexs.getType("S1"));
		assertMissing(bexs, "SUB");
	}

	@Test
	public void keepsOnlyValidBexes() {
		Bexs bexs = load(null);
		assertMissing(bexs, "U1");
		// REFUSED is turned down by BexVerify.verify, the verify class named in the test handle.
		assertMissing(bexs, "REFUSED");
		// its handle lacks class
		assertMissing(bexs, "N1");
		assertMissing(bexs, "J2");
		assertMissing(bexs, "J3");
		assertMissing(bexs, "J4");
		assertEquals("first", bexs.getPropValue("J1", "bean"));
		assertEquals("second", bexs.getPropValue("T2", "n"));
	}

	@Test
	public void looksUpBexDefinition() {
		Bexs bexs = load(null);
		assertEquals("h2", bexs.getPropValue("S1", "ds"));
		assertEquals("testBean", bexs.getPropValue("S1", "bean"));
		assertEquals(BexVerify.class.getName(), bexs.getPropValue("S1", "class"));
		assertEquals("doTest", bexs.getPropValue("S1", "method"));

		Iterator itParam = bexs.getRequestParamIterator("S1");
		RequestParam param = (RequestParam)itParam.next();
		// The first request parameter's name, source, type, format and from, in that order, are
		// "code", "c", "int", "0" and "request".
		assertEquals("code c int 0 request", param.getName() + " " + param.getSource() + " " + param.getType()
			+ " " + param.getFormat() + " " + param.getFrom());
		param = (RequestParam)itParam.next();
		assertEquals("user u session {a=x}", param.getName() + " " + param.getSource() + " " + param.getFrom() + " " + param.getField());
		assertFalse(itParam.hasNext());

		TransferField transfer = (TransferField)bexs.getTransferFieldList("S1").get(0);
		assertEquals("st status stName true", transfer.getName() + " " + transfer.getDict() + " " + transfer.getTarget() + " " + transfer.getMore());
		// BexVerify keeps the repository's bex map during loading, so the Bex object can be read
		// directly to check that transfer field st maps to dictionary status.
		assertEquals("status", ((Bex)BexVerify.mapBexs.get("S1")).getTransferFiledDict("st"));
		ResponseField response = (ResponseField)bexs.getResponseFieldList("S1").get(0);
		assertEquals("day date yyyy/MM/dd yyyyMMdd", response.getName() + " " + response.getType() + " " + response.getFormat() + " " + response.getOriginal());
		SpellField spell = (SpellField)bexs.getSpellFieldList("S1").get(0);
		assertEquals("nm py", spell.getName() + " " + spell.getTarget());
		Dict dict = bexs.getDict("S1");
		assertEquals("status multi k v", dict.getName() + " " + dict.getType() + " " + dict.getKey() + " " + dict.getItem());
		// T2 defines no dictionary, so getDict returns null instead of throwing.
		assertNull(bexs.getDict("T2"));

		ActionForward forward = bexs.getActionForward("S1", "1");
		ActionForwardRoute forwardRoute = (ActionForwardRoute)forward.getRouteIterator().next();
		assertEquals("ok bex S2 r result x", forward.getName() + " " + forward.getType() + " " + forward.getPath()
			+ " " + forwardRoute.getName() + " " + forwardRoute.getFrom() + " " + forwardRoute.getValue());
		// S1 defines a forward only for code "1"; any other code gives null.
		assertNull(bexs.getActionForward("S1", "0"));
		ExecutionJob job = (ExecutionJob)bexs.getExecutionJobIterator("S1").next();
		ExecutionJobRoute jobRoute = (ExecutionJobRoute)job.getRouteIterator().next();
		assertEquals("S2 p constant 1", job.getBex() + " " + jobRoute.getName() + " " + jobRoute.getFrom() + " " + jobRoute.getValue());
	}

	@Test
	public void readsGlobalForwards() {
		GlobalForward globalForward = new GlobalForward();
		globalForward.setConfigDefine(new ServletContextResource(servletContext, "/WEB-INF/forward.xml"));
		assertEquals("/login.jsp", globalForward.getGlobalForward("login"));
		// A code with no forward of its own falls back to the default /index.jsp.
		assertEquals("/index.jsp", globalForward.getGlobalForward("none"));
	}
}
