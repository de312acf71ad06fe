package com.szkingdom.kcbpcli;

/**
 * Stand-in for the KCBP middleware client, which can't be had here: an int passed out of a call
 * (the handle of KCBPCLI_Init, the length of KCBPCLI_RsGetVal).
 */
public class KCBPInt {
	public int x;
}
