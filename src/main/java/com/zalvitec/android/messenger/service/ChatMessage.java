/*
 * Immutable value for one incoming message as the toast shows it; the constructor's subject
 * argument is kept and read back as the room.
 */
package com.zalvitec.android.messenger.service;

import android.content.Context;

/**
 * An incoming message as shown in the toast: sender, sender's name, room title and text.
 */
class ChatMessage {
	private final Context context;
	private final String from;
	private final String userName;
	private final String room;
	private final String message;

	ChatMessage(Context context, String from, String userName, String subject, String message) {
		this.context = context;
		this.from = from;
		this.userName = userName;
		this.room = subject;
		this.message = message;
	}

	public String getFrom() {
		return from;
	}

	public String getUserName() {
		return userName;
	}

	public String getRoom() {
		return room;
	}

	public String getMessage() {
		return message;
	}
}
