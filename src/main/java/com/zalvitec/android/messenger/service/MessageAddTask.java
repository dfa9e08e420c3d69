/*
 * Runnable that, when run, appends one Smack message to the owner's pendingMessages; the add
 * happens on whichever thread executes the task.
 */
package com.zalvitec.android.messenger.service;

import org.jivesoftware.smack.packet.Message;

class MessageAddTask implements Runnable {
	final NotificationService owner;
	private final Message message;
	
	MessageAddTask(NotificationService notificationService,
			Message message) {
		owner= notificationService;
		this.message = message;

	}

	public void run() {
		owner.pendingMessages.add(message);
	}
	
}
