/*
 * Watches a content source and schedules the mail manager's RosterRefresher on the activity's
 * handler. Bursts of changes collapse into one pending refresh.
 */
package com.zalvitec.android.activity.mail;

import android.database.ContentObserver;
import android.util.Log;

import com.zalvitec.android.messenger.MessengerState;

class RosterObserver extends ContentObserver
{
	final MailManagerActivity activity;
	/**
	 * Read and incremented by RosterRefresher to limit how many refreshes it enqueues.
	 */
	int refreshCount = 0;
	Runnable refreshTask;

	public RosterObserver(MailManagerActivity activity)
	{
		super(activity.handler);
		this.activity = activity;
		refreshTask = new RosterRefresher(this);
	}

	@Override
	public void onChange(boolean selfChange)
	{
		Log.d("DubuMessenger.ManagerActivity",
				(new StringBuilder("RosterObserver.onChange: "))
						.append(selfChange).toString());
		// The pending task is removed before posting, so repeated changes leave at most one
		// scheduled refresh. It runs at once in mode 1 and after 500 ms otherwise.
		activity.handler.removeCallbacks(refreshTask);
		if (MessengerState.mode == 1)
			activity.handler.post(refreshTask);
		else
			activity.handler.postDelayed(refreshTask, 500L);
	}
}
