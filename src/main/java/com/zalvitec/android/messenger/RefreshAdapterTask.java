/*
 * Runnable that redraws the chat list, doing nothing while the activity's chat adapter is null.
 */
package com.zalvitec.android.messenger;

class RefreshAdapterTask implements Runnable {

	private final MessengerManagerActivity activity;
	
	RefreshAdapterTask(MessengerManagerActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		if (activity.chatAdapter!=null)
			activity.chatAdapter.notifyDataSetChanged();
	}

}
