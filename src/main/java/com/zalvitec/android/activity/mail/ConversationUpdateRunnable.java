/*
 * Carries one loaded ConversationInfo to MailListController. run copies the messages and total
 * unread count into the adapter, into the controller's static copies, into the unread label and
 * into the launcher badge. It then hides the loading row.
 */
package com.zalvitec.android.activity.mail;

import com.zalvitec.android.bizbean.messenger.ConversationInfo;
import com.zalvitec.android.utils.BadgeUtils;

/**
 * Puts freshly loaded conversations into the list on the UI thread, with the unread count, the
 * launcher badge and the saved copy that restoreConversation uses.
 */
class ConversationUpdateRunnable implements Runnable {

	final MailListController controller;
	private final ConversationInfo conversation;

	ConversationUpdateRunnable(MailListController controller, ConversationInfo conversation) {
		this.controller = controller;
		this.conversation = conversation;
	}

	@Override
	public void run() {
		// With no conversation nothing changes, not even the loading row.
		if (conversation == null) {
			return;
		}
		controller.unreadCount = conversation.totalUnread;
		// The adapter and the static allMessages get the same list object, so a later change
		// through either is seen by both.
		controller.messageAdapter.messages = conversation.messages;
		MailListController.allMessages = conversation.messages;
		MailListController.savedUnreadCount = conversation.totalUnread;
		controller.messageAdapter.notifyDataSetChanged();
		controller.refreshUnreadLabel();
		BadgeUtils.setBadgeCount(controller.getActivity().getApplication(), conversation.totalUnread);
		controller.setLoadingVisible(false);
	}
}
