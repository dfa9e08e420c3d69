/*
 * Listener given to a confirm dialog: confirming calls deleteConversation on the host controller.
 * It defines no handling for cancel.
 */
package com.zalvitec.android.activity.mail;

import com.zalvitec.android.control.ConfirmDialogListener;

/**
 * Confirm handler; OK deletes the conversation on the list controller.
 */
class ConversationDeleteCallback implements ConfirmDialogListener {
	
	final MailListController host;
	
	ConversationDeleteCallback(final MailListController host){
		this.host = host;       
	}

	@Override
	public void onConfirm() {
		host.deleteConversation();
	}

}
