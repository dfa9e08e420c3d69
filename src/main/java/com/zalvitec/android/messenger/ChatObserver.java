/*
 * Watches a content source and, on each change, schedules the activity's one ChatRefreshTask on
 * the activity's handler. Because that handler is passed to super, onChange is also delivered
 * through it.
 */
package com.zalvitec.android.messenger;

import android.database.ContentObserver;

class ChatObserver extends ContentObserver {

	final MessengerManagerActivity activity;
	/**
	 * There is one task per observer, so removeCallbacks here and in ChatRefreshTask always target
	 * the same queued instance.
	 */
	Runnable runnable = new ChatRefreshTask(this);

	public ChatObserver(MessengerManagerActivity activity) {
		super(activity.handler);
		this.activity = activity;
	}

	@Override
	public void onChange(boolean selfChange) {
		// Dropping the queued refresh first merges bursts of changes into one run; outside mode 1
		// it waits 500 ms.
		activity.handler.removeCallbacks(runnable);
		if (MessengerState.mode==1) {
			activity.handler.post(runnable);
		} else {
			activity.handler.postDelayed(runnable, 500);
		}
	}
	
}
