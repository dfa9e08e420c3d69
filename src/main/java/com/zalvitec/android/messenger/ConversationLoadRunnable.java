/*
 * Loads conversations for an account off the UI thread. It publishes the messages and the total
 * unread count into static fields of MailListController, whose allMessages the sliding-menu setup
 * checks for null.
 */
package com.zalvitec.android.messenger;

import com.zalvitec.android.activity.mail.MailListController;
import com.zalvitec.android.bizbean.mail.AccountInfo;
import com.zalvitec.android.bizbean.messenger.ConversationInfo;

class ConversationLoadRunnable implements Runnable {
	final SlidingMenuSetupRunnable owner;
	private final AccountInfo info;

	ConversationLoadRunnable(SlidingMenuSetupRunnable owner, AccountInfo info) {
		this.owner = owner;
		this.info = info;
	}
	@Override
	public void run() {
		ConversationInfo conInfo = owner.activity.loadConversations(info);
		MailListController.allMessages = conInfo.messages;
		MailListController.savedUnreadCount = conInfo.totalUnread;
	}
}
