/*
 * Handles roster update broadcasts for the chat's own jid. In mode 1 it refreshes status icons and
 * reloads mail groups at once. In any other mode it schedules pollRunnable, which retries every
 * 500 ms until the mode becomes 1.
 */
package com.zalvitec.android.messenger;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.apache.commons.lang.StringUtils;

class RosterUpdateReceiver extends BroadcastReceiver {
	final MessengerManagerActivity activity;
	Runnable pollRunnable = new RosterUpdateRetryRunnable(this);

	RosterUpdateReceiver(MessengerManagerActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String targetJid = intent.getStringExtra("jid");
		// A blank jid or one for another chat is ignored.
		if (!StringUtils.isBlank(targetJid) && targetJid.equals(activity.jid)) {
			// Clearing pending copies first leaves at most one retry queued.
			activity.handler.removeCallbacks(pollRunnable);
			if (MessengerState.mode == 1) {
				activity.updateStatusIcons();
				if (activity.mailHelper != null) activity.mailHelper.loadGroups(true);
			} else {
				activity.handler.postDelayed(pollRunnable, 500);
			}
		}
	}
}
