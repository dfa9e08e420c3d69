/*
 * Checked messenger exception that carries a message and, optionally, an underlying cause.
 */
package com.zalvitec.android.messenger.exception;

public class MessengerChainedException extends Exception {

	public MessengerChainedException(String string) {
		super(string);
	}

	public MessengerChainedException(String mTitle, Throwable th) {
		super(mTitle, th);
	}

}
