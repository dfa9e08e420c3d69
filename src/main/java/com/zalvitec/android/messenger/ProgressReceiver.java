/*
 * Copies transfer progress broadcasts onto the matching message in the chat list. It then asks the
 * activity to redraw the progress for that message id.
 */
package com.zalvitec.android.messenger;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zalvitec.android.bizbean.messenger.MessageInfo;

class ProgressReceiver extends BroadcastReceiver {

	private final MessengerManagerActivity activity;
	
	ProgressReceiver(MessengerManagerActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		float progress = intent.getFloatExtra("progress",0);
		String path = intent.getStringExtra("path");
		long id = intent.getLongExtra("id",0);
		int type = intent.getIntExtra("type", 0);
		// An id of 0 is the extra's default, so broadcasts without an id are ignored. So are
		// broadcasts arriving while the adapter is null.
		if (id!=0 && activity.chatAdapter!=null) {
			MessageInfo msg = activity.chatAdapter.findMessageById(id);
			if (msg!=null) {
				msg.setProgress(progress);
				if (msg.getPath()==null || !msg.getPath().equals(path))
					msg.setPath(path);
				activity.updateProgress(id, type, progress);
			}
		}
	}
	
}
