/*
 * Routes chat status broadcasts to the manager activity by their status extra. Canceled or error
 * ends the send, and all_reject removes the message. Any other status updates the transfer only
 * when the activity reports group progress for that message and jid.
 */
package com.zalvitec.android.messenger;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class ChatStatusReceiver extends BroadcastReceiver {
	final MessengerManagerActivity activity;

	ChatStatusReceiver(MessengerManagerActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String jid = intent.getStringExtra("jid");
		String status = intent.getStringExtra("status");
		// A missing id extra yields 0.
		long messageId = intent.getLongExtra("id", 0);
		if (status.equals("canceled") || status.equals("error")) {
			activity.onSendCanceled(messageId, status);
		} else if (status.equals("all_reject")) {
			activity.removeMessage(messageId);
		} else {
			// Message status update
			if (!activity.hasGroupProgress(messageId, jid)) {
				return;
			}
			activity.updateTransferStatus(jid, status, messageId);
		}
	}
}
