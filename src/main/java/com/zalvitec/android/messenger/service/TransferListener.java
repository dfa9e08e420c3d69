/*
 * Contract between the per-recipient sends of one file and the object that tracks that file;
 * TransferState implements it and passes each event on to a room when there is one.
 */
package com.zalvitec.android.messenger.service;

/**
 * Hears how a file send to one or more recipients goes. Recipients are full Jabber ids; the
 * index is the recipient's position in the send.
 */
interface TransferListener {
	/**
	 * Called when a recipient's send begins; unlike the other two events it carries no index.
	 */
	void onSendStart(String recipient);

	/**
	 * Receives the same index that onSendComplete would get for that recipient.
	 */
	void onSendCancelled(String recipient, int index);

	void onSendComplete(String recipient, int index);

	/** Id of the chat row that shows the file. */
	long getId();

	/** Position of the file among the files still being sent, -1 once it is gone or cancelled. */
	int getFileIndex(String fileName);

	void onFileSent(String fileName);

	/** The room the file goes to, or an empty string for a one-to-one send. */
	String getRecipient();
}
