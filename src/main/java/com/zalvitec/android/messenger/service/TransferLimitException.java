/*
 * Thrown by FileSendThread when progress stays at its slow-mode cap for maxRetries ticks.
 */
package com.zalvitec.android.messenger.service;

class TransferLimitException extends Exception {
	final NotificationService service;

	public TransferLimitException(NotificationService service, String msg) {
		super(msg);
		this.service = service;
	}
}
