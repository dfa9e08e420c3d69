package com.zalvitec.android.activity.mail;

import android.view.View;
import android.widget.TextView;

/**
 * Hides the unread badge at zero and otherwise shows the count, e.g. 7 shows "7". Any exception is
 * swallowed inside run.
 */
class CounterTextRunnable implements Runnable {

	final MailListController activity;
	private final TextView counterView;

	CounterTextRunnable(final MailListController activity, final TextView counterView) {
		this.activity = activity;
		this.counterView = counterView;
		
	}

	@Override
	public void run() {
		try {
			if (activity.unreadCount == 0) {
				counterView.setVisibility(View.GONE);
			} else {
				counterView.setText("" + activity.unreadCount);
				counterView.setVisibility(View.VISIBLE);
			}
		} catch (Exception ex) {

		}
	}
}
