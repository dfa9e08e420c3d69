/*
 * Hands MailListController a batch of rows to merge. run appends to the adapter's list in place,
 * sorts, then notifies, so it must run on the thread that owns the adapter.
 */
package com.zalvitec.android.activity.mail;

import java.util.List;

/**
 * Adds new rows to the list on the UI thread and puts the list in the current sort order, also
 * when nothing is new (a reload after the sort type changed).
 */
class AddMessagesRunnable implements Runnable {

	final MailListController controller;
	private final List newMessages;

	AddMessagesRunnable(MailListController controller, List newMessages) {
		this.controller = controller;
		this.newMessages = newMessages;
	}

	@Override
	public void run() {
		controller.messageAdapter.messages.addAll(newMessages);
		// Sorting before the notify means the list redraws once, already in its final order.
		controller.sortMessages();
		controller.messageAdapter.notifyDataSetChanged();
	}
}
