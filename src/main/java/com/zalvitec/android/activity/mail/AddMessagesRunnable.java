package com.zalvitec.android.activity.mail;

import java.util.List;

/**
 * Adds new rows to the list on the UI thread and puts them in the current sort order.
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
		if (newMessages.isEmpty()) {
			return;
		}
		controller.messageAdapter.messages.addAll(newMessages);
		controller.sortMessages();
		controller.messageAdapter.notifyDataSetChanged();
	}
}
