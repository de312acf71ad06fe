package com.garbefen.stubs;

import java.nio.charset.Charset;
import java.util.List;
import java.util.Map;

import com.szkingdom.kcbpcli.KCBPClient;

/**
 * Stand-in for the KESB java-service gateway, which can't be had here: a program for the
 * in-process middleware that answers a kesb-java-bex call. It reads the param XML that the
 * plug-in writes (&lt;kesb&gt;&lt;bexproperty&gt;...&lt;/bexproperty&gt;&lt;bexparam&gt;...&lt;/bexparam&gt;&lt;/kesb&gt;)
 * and answers status 0 / OK, then a set whose result column holds, as GBK, one record made of
 * each bexparam's text: {"flag":"1","prompt":"OK","data":[{"records":[{...}],"lengths":"1"}]}.
 */
public class JavaServiceProgram implements KCBPClient.Program {

	public int run(Map<String, Object> mapValues, List<Object[][]> listSets, StringBuilder sbMsg) {
		String sRecord;
		try {
			sRecord = HttpPeerServlet.record(new String((byte[])mapValues.get("param"), Charset.defaultCharset()));
		} catch(Exception e) {
			listSets.add(new Object[][] {{"level", "code", "msg"}, {"0", "-1", String.valueOf(e)}});
			return 0;
		}
		String sJson = "{\"flag\":\"1\",\"prompt\":\"OK\",\"data\":[{\"records\":[" + sRecord + "],\"lengths\":\"1\"}]}";
		listSets.add(new Object[][] {{"level", "code", "msg"}, {"0", "0", "OK"}});
		listSets.add(new Object[][] {{"result"}, {sJson.getBytes(Charset.forName("GBK"))}});
		sbMsg.append("OK");
		return 0;
	}
}
