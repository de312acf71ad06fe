package com.szkingdom.kcbpcli;

/**
 * Stand-in for the KCBP middleware client, which can't be had here: where to connect, given to
 * KCBPCLI_SetOption as option 7.
 */
public class tagKCBPConnectOption {
	public String szServerName;
	public int nProtocal;
	public String szAddress;
	public int nPort;
	public String szSendQName;
	public String szReceiveQName;
}
