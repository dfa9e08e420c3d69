/*
 * Runs the action that the chat screen's confirm dialog asked about once the user agrees. It reads
 * which dialog was open from the activity's pendingDialogId and calls the matching delete or
 * resend method on that same activity.
 */
package com.zalvitec.android.messenger;

import com.zalvitec.android.control.ConfirmDialogListener;

class MessengerConfirmListener implements ConfirmDialogListener {
	final MessengerManagerActivity activity;
	MessengerConfirmListener(MessengerManagerActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onConfirm() {
		// pendingDialogId selects the action to confirm. An unmatched id does nothing.
		switch(activity.pendingDialogId) {
		case R.id.cancel_btn:
			activity.deleteSelectedMessage();
			break;
		case R.id.request_delete_btn:
			activity.deleteLongClickedMessage();
			break;
		case R.id.tab_exit: {
			activity.deleteConversation();
			break;
		}
		case R.id.request_repeat_btn: {
			activity.resendFile();
			break;
		}
		}
	}
}
