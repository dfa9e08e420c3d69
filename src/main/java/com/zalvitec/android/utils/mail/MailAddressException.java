/*
 * Checked exception carrying why a text is not a mail address, thrown by MailAddress.
 */
package com.zalvitec.android.utils.mail;

/**
 * Thrown when a text is not a mail address.
 */
public class MailAddressException extends Exception {

	private static final long serialVersionUID = 1L;

	public MailAddressException(String message) {
		super(message);
	}
}
