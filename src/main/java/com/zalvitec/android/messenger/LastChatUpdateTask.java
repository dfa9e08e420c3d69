package com.zalvitec.android.messenger;

import com.zalvitec.android.bizbean.messenger.ChatPrivateInfo;

/**
 * A long-lived loop woken by items on refreshQueue. Each wake does one reload, however many items
 * were queued.
 */
class LastChatUpdateTask extends com.zalvitec.android.common.CompatAsyncTask {
	final MessengerManagerActivity activity;

	private boolean cancelled = false;

	/** Appends the rows newer than the list's last; an exception is swallowed. */
	private final Runnable reload = new Runnable() {
		@Override
		public void run() {
			try {
				ChatPrivateInfo chatInfo = activity.loadChatInfo();
				if (chatInfo.list.size() != 0) {
					activity.chatAdapter.items.addAll(chatInfo.list);
					activity.onPrivateChatInfo(chatInfo);
				}
			} catch (Exception e) {
			}
		}
	};

	public LastChatUpdateTask(MessengerManagerActivity activity) {
		this.activity = activity;
	}
	
	@Override
	protected Object doInBackground(Object... params) {
		Thread.currentThread().setName("UpdateLastChatTask");

		while (true) {
			try {
				try {
					MessengerManagerActivity.refreshQueue.take();
					// Clearing the queue collapses a burst of requests into a single reload.
					MessengerManagerActivity.refreshQueue.clear();
				} catch (NullPointerException ne) {
					break;
				}

				// cancel() sets the flag and then enqueues an item, so the blocked take() returns
				// and the loop exits.
				if (cancelled) {
					break;
				}
				
				// The reload reads and extends the adapter's list, so it runs on the UI thread.
				activity.runOnUiThread(reload);
			} catch (Exception e) {
			}
		}
		return null;
	}

	public void cancel() {
		cancelled = true;
		MessengerManagerActivity.refreshQueue.add(1);
	}
}
