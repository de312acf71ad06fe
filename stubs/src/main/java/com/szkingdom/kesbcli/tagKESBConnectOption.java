package com.szkingdom.kesbcli;

import com.szkingdom.kcbpcli.tagKCBPConnectOption;

/**
 * Stand-in for the KESB middleware client, which can't be had here: where to connect, given to
 * KESBCLI_SetOption as option 7. The same fields as the KCBP one, since both reach the same
 * in-process middleware.
 */
public class tagKESBConnectOption extends tagKCBPConnectOption {
}
