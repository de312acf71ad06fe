package com.szkingdom.kcbpcli;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the KCBP middleware client and its server, which can't be had here: an in-process
 * middleware. Init gives a handle; SetOption 7 (the connect option) and SQLConnect open its
 * connection; DisConnectForce closes it and Exit forgets the handle. Every other call on a handle
 * without an open connection, or on an unknown one, answers 2003 (GetErrorMsg gives "2003", and
 * the calls that answer a value give null).
 * CallProgramAndCommit runs the program registered under the LBM name on the values written since
 * BeginWrite; with none registered it echoes them. Result sets are read with the cursor calls:
 * SQLNumResultCols opens the status set, SQLFetch steps to the next row and SQLMoreResults to the
 * next set, both answering 0 when there is one.
 */
public class KCBPClient {
	/** The server side: what runs under an LBM name. */
	public interface Program {
		/**
		 * Runs on the values written (name to String, or byte[] for SetVal, in write order) and adds
		 * its result sets to sets: tables whose first row holds the column names. The first set is
		 * the status set, one row with the return code in column 2 and its message in column 3.
		 * Answers the call's own return code (0 when it ran); msg is what GetErrorMsg gives.
		 */
		int run(Map<String, Object> values, List<Object[][]> sets, StringBuilder msg);
	}

	private static final int HCONN_ERROR = 2003;
	private static final int NO_DATA = 100;
	private static final Charset GBK = Charset.forName("GBK");
	private static final Map<String, Program> PROGRAMS = new ConcurrentHashMap<String, Program>();
	private static final Map<Integer, Session> HANDLES = new ConcurrentHashMap<Integer, Session>();
	private static final AtomicInteger NEXT_HANDLE = new AtomicInteger();

	private static class Session {
		Object option;
		boolean open;
		Map<String, Object> values = new LinkedHashMap<String, Object>();
		List<Object[][]> sets = new ArrayList<Object[][]>();
		int setIndex = -1;
		int rowIndex;
		String msg = "";

		Object[] row() {
			if (setIndex < 0 || setIndex >= sets.size() || rowIndex < 1 || rowIndex >= sets.get(setIndex).length) {
				return null;
			}
			return sets.get(setIndex)[rowIndex];
		}

		int col(String name) {
			if (setIndex < 0 || setIndex >= sets.size()) {
				return -1;
			}
			Object[] names = sets.get(setIndex)[0];
			for (int i = 0; i < names.length; i++) {
				if (name.equalsIgnoreCase(String.valueOf(names[i]))) {
					return i;
				}
			}
			return -1;
		}

		Object value(int col) {
			Object[] r = row();
			return r == null || col < 0 || col >= r.length ? null : r[col];
		}
	}

	/**
	 * Registers a program under an LBM name; null takes it away, so the name echoes again.
	 */
	public static void register(String lbm, Program program) {
		if (program == null) {
			PROGRAMS.remove(lbm);
		} else {
			PROGRAMS.put(lbm, program);
		}
	}

	private static Session open(int handle) {
		Session s = HANDLES.get(handle);
		return s != null && s.open ? s : null;
	}

	/** Text ends at the first 0 byte, as in a C string; bytes are read as GBK. */
	private static String text(Object value) {
		if (!(value instanceof byte[])) {
			return value == null ? null : value.toString();
		}
		byte[] b = (byte[]) value;
		int n = 0;
		while (n < b.length && b[n] != 0) {
			n++;
		}
		return new String(b, 0, n, GBK);
	}

	private static byte[] bytes(Object value, KCBPInt len) {
		byte[] b = value == null ? null : value instanceof byte[] ? (byte[]) value : value.toString().getBytes(GBK);
		len.x = b == null ? 0 : b.length;
		return b;
	}

	public int KCBPCLI_Init(KCBPInt handle) {
		handle.x = NEXT_HANDLE.incrementAndGet();
		HANDLES.put(handle.x, new Session());
		return 0;
	}

	public int KCBPCLI_Exit(int handle) {
		return HANDLES.remove(handle) == null ? HCONN_ERROR : 0;
	}

	/** Option 7 takes the connect option; other options are taken and have no effect. */
	public int KCBPCLI_SetOption(int handle, int option, Object value) {
		Session s = HANDLES.get(handle);
		if (s == null) {
			return HCONN_ERROR;
		}
		if (option == 7) {
			if (!(value instanceof tagKCBPConnectOption)) {
				return -1;
			}
			s.option = value;
		}
		return 0;
	}

	public int KCBPCLI_SetIntOption(int handle, int option, int value) {
		return HANDLES.containsKey(handle) ? 0 : HCONN_ERROR;
	}

	public int KCBPCLI_SetCliTimeOut(int handle, int timeout) {
		return HANDLES.containsKey(handle) ? 0 : HCONN_ERROR;
	}

	/** Opens the connection once the connect option is set (-1 without it). */
	public int KCBPCLI_SQLConnect(int handle, String server, String user, String password) {
		Session s = HANDLES.get(handle);
		if (s == null) {
			return HCONN_ERROR;
		}
		if (s.option == null) {
			return -1;
		}
		s.open = true;
		return 0;
	}

	public int KCBPCLI_DisConnectForce(int handle) {
		Session s = open(handle);
		if (s == null) {
			return HCONN_ERROR;
		}
		s.open = false;
		return 0;
	}

	public int KCBPCLI_BeginWrite(int handle) {
		Session s = open(handle);
		if (s == null) {
			return HCONN_ERROR;
		}
		s.values.clear();
		return 0;
	}

	public int KCBPCLI_SetValue(int handle, String name, String value) {
		Session s = open(handle);
		if (s == null) {
			return HCONN_ERROR;
		}
		s.values.put(name, value);
		return 0;
	}

	public int KCBPCLI_SetVal(int handle, String name, byte[] value, int size) {
		Session s = open(handle);
		if (s == null) {
			return HCONN_ERROR;
		}
		byte[] b = new byte[size];
		System.arraycopy(value, 0, b, 0, size);
		s.values.put(name, b);
		return 0;
	}

	/**
	 * Runs the program under lbm and answers its return code. With no program the answer is status
	 * 0 / OK and one set whose one row holds every value written but g_funcid.
	 */
	public int KCBPCLI_CallProgramAndCommit(int handle, String lbm) {
		Session s = open(handle);
		if (s == null) {
			return HCONN_ERROR;
		}
		s.sets = new ArrayList<Object[][]>();
		s.setIndex = -1;
		Program program = PROGRAMS.get(lbm);
		if (program != null) {
			StringBuilder msg = new StringBuilder();
			int ret = program.run(new LinkedHashMap<String, Object>(s.values), s.sets, msg);
			s.msg = msg.toString();
			return ret;
		}
		Map<String, Object> echo = new LinkedHashMap<String, Object>(s.values);
		echo.remove("g_funcid");
		s.sets.add(new Object[][] {{"level", "code", "msg"}, {"0", "0", "OK"}});
		s.sets.add(new Object[][] {echo.keySet().toArray(), echo.values().toArray()});
		s.msg = "OK";
		return 0;
	}

	public String KCBPCLI_GetErrorMsg(int handle) {
		Session s = open(handle);
		return s == null ? String.valueOf(HCONN_ERROR) : s.msg;
	}

	/** Opens the status set. */
	public int KCBPCLI_SQLNumResultCols(int handle) {
		Session s = open(handle);
		if (s == null) {
			return HCONN_ERROR;
		}
		s.setIndex = 0;
		s.rowIndex = 0;
		return 0;
	}

	public int KCBPCLI_SQLFetch(int handle) {
		Session s = open(handle);
		if (s == null) {
			return HCONN_ERROR;
		}
		if (s.setIndex < 0 || s.setIndex >= s.sets.size()) {
			return NO_DATA;
		}
		s.rowIndex = Math.min(s.rowIndex + 1, s.sets.get(s.setIndex).length);
		return s.row() != null ? 0 : NO_DATA;
	}

	public int KCBPCLI_SQLMoreResults(int handle) {
		Session s = open(handle);
		if (s == null) {
			return HCONN_ERROR;
		}
		if (s.setIndex < s.sets.size()) {
			s.setIndex++;
		}
		s.rowIndex = 0;
		return s.setIndex < s.sets.size() ? 0 : NO_DATA;
	}

	/** Column col (from 1) of the current row, as text (bytes up to the first 0, as GBK). */
	public String KCBPCLI_RsGetCol(int handle, int col) {
		Session s = open(handle);
		return s == null ? null : text(s.value(col - 1));
	}

	public String KCBPCLI_RsGetColByName(int handle, String name) {
		Session s = open(handle);
		return s == null ? null : text(s.value(s.col(name)));
	}

	/** The current set's column names, comma separated. */
	public String KCBPCLI_RsGetColNames(int handle, int size) {
		Session s = open(handle);
		if (s == null || s.setIndex < 0 || s.setIndex >= s.sets.size()) {
			return null;
		}
		StringBuilder names = new StringBuilder();
		for (Object name : s.sets.get(s.setIndex)[0]) {
			names.append(names.length() > 0 ? "," : "").append(name);
		}
		return names.toString();
	}

	/** Column col (from 1) of the current row, as bytes (text as GBK); len gets their count. */
	public byte[] KCBPCLI_RsGetVal(int handle, int col, KCBPInt len) {
		Session s = open(handle);
		return bytes(s == null ? null : s.value(col - 1), len);
	}

	public int KCBPCLI_SQLCloseCursor(int handle) {
		Session s = open(handle);
		if (s == null) {
			return HCONN_ERROR;
		}
		s.sets = new ArrayList<Object[][]>();
		s.setIndex = -1;
		return 0;
	}
}
