/*
 * Shared static mode, initially 1; roster updates apply at once only in mode 1.
 */
package com.zalvitec.android.messenger;

public class MessengerState {
	public static int mode = 1;
}
