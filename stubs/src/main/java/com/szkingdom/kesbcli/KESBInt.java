package com.szkingdom.kesbcli;

/**
 * Stand-in for the KESB middleware client, which can't be had here: a long passed out of a call
 * (the handle of KESBCLI_Init, the length of KESBCLI_RsGetVal).
 */
public class KESBInt {
	public long x;
}
