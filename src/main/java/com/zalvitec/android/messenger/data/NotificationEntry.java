/*
 * Plain holder for one sender's latest message and how many of that sender's messages are waiting;
 * callers fill it through the setters and read the message and count back.
 */
package com.zalvitec.android.messenger.data;

/**
 * The latest message of one sender and how many messages from that sender are waiting.
 */
public class NotificationEntry {
	private String sender;
	private String message;
	private int count;

	public void setSender(String sender) {
		this.sender = sender;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getMessage() {
		return message;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public int getCount() {
		return count;
	}
}
