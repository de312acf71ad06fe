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

	private static int h(long handle) {
		return handle < Integer.MIN_VALUE || handle > Integer.MAX_VALUE ? 0 : (int) handle;
	}

	public int KESBCLI_Init(KESBInt handle) {
		KCBPInt h = new KCBPInt();
		int ret = client.KCBPCLI_Init(h);
		handle.x = h.x;
		return ret;
	}

	public int KESBCLI_Exit(long handle) {
		return client.KCBPCLI_Exit(h(handle));
	}

	public int KESBCLI_SetOption(long handle, long option, Object value) {
		return client.KCBPCLI_SetOption(h(handle), (int) option, value);
	}

	public int KESBCLI_SetCliTimeOut(long handle, int timeout) {
		return client.KCBPCLI_SetCliTimeOut(h(handle), timeout);
	}

	public int KESBCLI_SQLConnect(long handle, String server, String user, String password) {
		return client.KCBPCLI_SQLConnect(h(handle), server, user, password);
	}

	public int KESBCLI_DisConnectForce(long handle) {
		return client.KCBPCLI_DisConnectForce(h(handle));
	}

	public int KESBCLI_BeginWrite(long handle) {
		return client.KCBPCLI_BeginWrite(h(handle));
	}

	public int KESBCLI_SetValue(long handle, String name, String value) {
		return client.KCBPCLI_SetValue(h(handle), name, value);
	}

	public int KESBCLI_SetVal(long handle, String name, byte[] value, int size) {
		return client.KCBPCLI_SetVal(h(handle), name, value, size);
	}

	/** The last argument is not used. */
	public int KESBCLI_CallProgramAndCommit(long handle, String lbm, String extra) {
		return client.KCBPCLI_CallProgramAndCommit(h(handle), lbm);
	}

	public String KESBCLI_GetErrorMsg(long handle) {
		return client.KCBPCLI_GetErrorMsg(h(handle));
	}

	public int KESBCLI_RsOpen(long handle) {
		return client.KCBPCLI_SQLNumResultCols(h(handle));
	}

	public int KESBCLI_SQLFetch(long handle) {
		return client.KCBPCLI_SQLFetch(h(handle));
	}

	public int KESBCLI_SQLMoreResults(long handle) {
		return client.KCBPCLI_SQLMoreResults(h(handle));
	}

	public String KESBCLI_RsGetCol(long handle, int col) {
		return client.KCBPCLI_RsGetCol(h(handle), col);
	}

	public String KESBCLI_RsGetColByName(long handle, String name) {
		return client.KCBPCLI_RsGetColByName(h(handle), name);
	}

	public String KESBCLI_RsGetColNames(long handle, int size) {
		return client.KCBPCLI_RsGetColNames(h(handle), size);
	}

	public byte[] KESBCLI_RsGetVal(long handle, int col, KESBInt len) {
		KCBPInt n = new KCBPInt();
		byte[] value = client.KCBPCLI_RsGetVal(h(handle), col, n);
		len.x = n.x;
		return value;
	}

	public byte[] KESBCLI_RsGetValByName(long handle, String name, KESBInt len) {
		String names = client.KCBPCLI_RsGetColNames(h(handle), 0);
		int col = 0;
		if (names != null) {
			String[] list = names.split(",");
			for (int i = 0; i < list.length && col == 0; i++) {
				col = list[i].equalsIgnoreCase(name) ? i + 1 : 0;
			}
		}
		return KESBCLI_RsGetVal(handle, col, len);
	}

	public int KESBCLI_SQLCloseCursor(long handle) {
		return client.KCBPCLI_SQLCloseCursor(h(handle));
	}
}
