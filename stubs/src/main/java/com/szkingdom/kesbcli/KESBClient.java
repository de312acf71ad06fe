package com.szkingdom.kesbcli;

import com.szkingdom.kcbpcli.KCBPClient;
import com.szkingdom.kcbpcli.KCBPInt;

/**
 * Stand-in for the KESB middleware client, which can't be had here. It hands every call on to the
 * same in-process middleware as KCBPClient (programs are registered there); its handles are longs.
 * RsOpen opens the status set.
 */
public class KESBClient {
	private final KCBPClient client = new KCBPClient();

	private static int toIntHandle(long handle) {
		return handle < Integer.MIN_VALUE || handle > Integer.MAX_VALUE ? 0 : (int) handle;
	}

	public int KESBCLI_Init(KESBInt handle) {
		KCBPInt kcbpHandle = new KCBPInt();
		int ret = client.KCBPCLI_Init(kcbpHandle);
		handle.x = kcbpHandle.x;
		return ret;
	}

	public int KESBCLI_Exit(long handle) {
		return client.KCBPCLI_Exit(toIntHandle(handle));
	}

	public int KESBCLI_SetOption(long handle, long option, Object value) {
		return client.KCBPCLI_SetOption(toIntHandle(handle), (int) option, value);
	}

	public int KESBCLI_SetCliTimeOut(long handle, int timeout) {
		return client.KCBPCLI_SetCliTimeOut(toIntHandle(handle), timeout);
	}

	public int KESBCLI_SQLConnect(long handle, String server, String user, String password) {
		return client.KCBPCLI_SQLConnect(toIntHandle(handle), server, user, password);
	}

	public int KESBCLI_DisConnectForce(long handle) {
		return client.KCBPCLI_DisConnectForce(toIntHandle(handle));
	}

	public int KESBCLI_BeginWrite(long handle) {
		return client.KCBPCLI_BeginWrite(toIntHandle(handle));
	}

	public int KESBCLI_SetValue(long handle, String name, String value) {
		return client.KCBPCLI_SetValue(toIntHandle(handle), name, value);
	}

	public int KESBCLI_SetVal(long handle, String name, byte[] value, int size) {
		return client.KCBPCLI_SetVal(toIntHandle(handle), name, value, size);
	}

	/** The last argument is not used. */
	public int KESBCLI_CallProgramAndCommit(long handle, String lbm, String extra) {
		return client.KCBPCLI_CallProgramAndCommit(toIntHandle(handle), lbm);
	}

	public String KESBCLI_GetErrorMsg(long handle) {
		return client.KCBPCLI_GetErrorMsg(toIntHandle(handle));
	}

	public int KESBCLI_RsOpen(long handle) {
		return client.KCBPCLI_SQLNumResultCols(toIntHandle(handle));
	}

	public int KESBCLI_SQLFetch(long handle) {
		return client.KCBPCLI_SQLFetch(toIntHandle(handle));
	}

	public int KESBCLI_SQLMoreResults(long handle) {
		return client.KCBPCLI_SQLMoreResults(toIntHandle(handle));
	}

	public String KESBCLI_RsGetCol(long handle, int col) {
		return client.KCBPCLI_RsGetCol(toIntHandle(handle), col);
	}

	public String KESBCLI_RsGetColByName(long handle, String name) {
		return client.KCBPCLI_RsGetColByName(toIntHandle(handle), name);
	}

	public String KESBCLI_RsGetColNames(long handle, int size) {
		return client.KCBPCLI_RsGetColNames(toIntHandle(handle), size);
	}

	public byte[] KESBCLI_RsGetVal(long handle, int col, KESBInt len) {
		KCBPInt kcbpLen = new KCBPInt();
		byte[] value = client.KCBPCLI_RsGetVal(toIntHandle(handle), col, kcbpLen);
		len.x = kcbpLen.x;
		return value;
	}

	public byte[] KESBCLI_RsGetValByName(long handle, String name, KESBInt len) {
		String names = client.KCBPCLI_RsGetColNames(toIntHandle(handle), 0);
		int col = 0;
		if (names != null) {
			String[] columns = names.split(",");
			for (int i = 0; i < columns.length && col == 0; i++) {
				col = columns[i].equalsIgnoreCase(name) ? i + 1 : 0;
			}
		}
		return KESBCLI_RsGetVal(handle, col, len);
	}

	public int KESBCLI_SQLCloseCursor(long handle) {
		return client.KCBPCLI_SQLCloseCursor(toIntHandle(handle));
	}
}
