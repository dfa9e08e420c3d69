/*
 * Background loop that waits on the activity's static progressQueue. Each wake-up drains the
 * queued signals, so a burst collapses into one pass of updateReadStatus, markMessagesRead and
 * refreshChat. Exceptions from a pass are swallowed and the loop goes on.
 */
package com.zalvitec.android.messenger;

class UnreadCountTask extends com.zalvitec.android.common.CompatAsyncTask {
	final MessengerManagerActivity activity;

	private boolean cancelled = false;

	public UnreadCountTask(MessengerManagerActivity activity) {
		this.activity = activity;
	}

	@Override
	protected Object doInBackground(Object... params) {
		Thread.currentThread().setName("UpdateNumberUnreadTask");
		while (true) {
			try {
				try {
					MessengerManagerActivity.progressQueue.take();
					MessengerManagerActivity.progressQueue.clear();
				} catch (NullPointerException ne) {
					break;
				}
				
				if (cancelled) {
					break;
				}
				
				activity.updateReadStatus();
				activity.markMessagesRead();
				activity.refreshChat();
			} catch (Exception e) {
			}
		}
		return null;
	}

	public void cancel() {
		// The flag alone cannot wake a blocked take, so a token is enqueued to let the loop see it
		// and exit.
		cancelled = true;
		MessengerManagerActivity.progressQueue.add(1);
	}
}
