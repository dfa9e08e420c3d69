/*
 * Checked exception for messenger errors that carries only a message text.
 */
package com.zalvitec.android.messenger.exception;

public class MessengerException extends Exception {

	public MessengerException(String string) {
		super(string);
	}

}
