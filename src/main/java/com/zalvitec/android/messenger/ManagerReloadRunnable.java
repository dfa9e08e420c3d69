/*
 * Reloads the manager's messages and then rebuilds its views, on whichever thread runs it.
 */
package com.zalvitec.android.messenger;

class ManagerReloadRunnable implements Runnable {
	final MessengerManagerActivity activity;
	ManagerReloadRunnable(MessengerManagerActivity activity) {
		this.activity = activity;
	}
	@Override
	public void run() {
		activity.loadMessages();
		activity.setupViews();
	}
}
