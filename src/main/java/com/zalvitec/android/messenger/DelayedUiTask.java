/*
 * Hands the activity's pending loaderThread runnable to the UI thread when the timer fires, then
 * clears that field.
 */
package com.zalvitec.android.messenger;

import java.util.TimerTask;

class DelayedUiTask extends TimerTask {
	final MessengerManagerActivity activity;
	DelayedUiTask(MessengerManagerActivity activity) {
		this.activity = activity;
	}
	@Override
	public void run() {
		activity.runOnUiThread(activity.loaderThread);
		activity.loaderThread = null;
	}
}
