/*
 * Loads the manager's messages in the background, then schedules ManagerLayoutRunnable on the UI
 * thread to inflate and set up the screen.
 */
package com.zalvitec.android.messenger;

import com.zalvitec.android.common.CompatAsyncTask;

class MessengerManagerLoadTask extends CompatAsyncTask {
	final MessengerManagerActivity activity;

	MessengerManagerLoadTask(MessengerManagerActivity activity) {
		this.activity = activity;
	}

	@Override
	protected Object doInBackground(Object... params) {
		activity.loadMessages();
		return null;
	}

	@Override
	protected void onPostExecute(Object r) {
		activity.runOnUiThread(new ManagerLayoutRunnable(this));
	}
}
