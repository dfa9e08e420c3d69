/*
 * Runnable wrapper that calls the activity's notifyProgressTick each time it runs.
 */
package com.zalvitec.android.messenger;

class MessengerRefreshRunnable implements Runnable {
	final MessengerManagerActivity activity;
	MessengerRefreshRunnable(MessengerManagerActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		activity.notifyProgressTick();
	}
}
