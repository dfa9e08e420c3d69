package com.zalvitec.android.messenger;

class ScrollToBottomTask implements Runnable {

	private final MessengerManagerActivity activity;
	
	ScrollToBottomTask(MessengerManagerActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		// The update loop posts this from its own thread: the screen may have closed since.
		if (activity.chatAdapter == null)
			return;
		// Refresh first so the count includes new rows before selecting the end.
		activity.chatAdapter.notifyDataSetChanged();
		activity.chatListView.setSelection(activity.chatAdapter.getCount());		
	}

}
