package com.garbefen.stubs;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import com.szkingdom.kcbpcli.KCBPClient;

/**
 * Stand-in for the middleware's stored-procedure catalogue, which can't be had here: a program for
 * the in-process middleware that answers status 0 / OK, then the parameter rows it is configured
 * with, one row a parameter, in the columns below (a column a row lacks is null).
 */
public class ProcCatalogueProgram implements KCBPClient.Program {

	private static final String[] COLUMNS = {"package_name", "object_name", "argument_name", "data_type", "data_length", "data_precision", "radix"};

	private List<Properties> listRows = new ArrayList<Properties>();

	public void setRows(List<Properties> listRows) {
		this.listRows = listRows;
	}

	public int run(Map<String, Object> mapValues, List<Object[][]> listSets, StringBuilder sbMsg) {
		Object[][] rows = new Object[listRows.size() + 1][];
		rows[0] = COLUMNS;
		for(int i=0;i<listRows.size();i++) {
			rows[i + 1] = new Object[COLUMNS.length];
			for(int j=0;j<COLUMNS.length;j++)
				rows[i + 1][j] = listRows.get(i).getProperty(COLUMNS[j]);
		}
		listSets.add(new Object[][] {{"level", "code", "msg"}, {"0", "0", "OK"}});
		listSets.add(rows);
		sbMsg.append("OK");
		return 0;
	}
}
