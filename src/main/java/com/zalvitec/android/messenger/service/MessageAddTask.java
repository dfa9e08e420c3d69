package com.zalvitec.android.messenger.service;

import org.jivesoftware.smack.packet.Message;

/**
 * Deferred task that appends one message to the owner's pendingMessages when run.
 */
class MessageAddTask implements Runnable {
	final NotificationService owner;
	private final Message message;
	
	MessageAddTask(NotificationService notificationService,
			Message message2) {
		owner= notificationService;
		message = message2;

	}

	public void run() {
		owner.pendingMessages.add(message);
	}
	
}
