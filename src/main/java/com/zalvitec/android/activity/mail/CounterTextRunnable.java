package com.zalvitec.android.activity.mail;

import android.view.View;
import android.widget.TextView;

/**
 * Hides the unread badge at zero and otherwise shows the count, e.g. 7 shows "7". Any exception is
 * swallowed inside run.
 */
class CounterTextRunnable implements Runnable {

	final MailListController controller;
	private final TextView counterView;

	CounterTextRunnable(final MailListController controller, final TextView counterView) {
		this.controller = controller;
		this.counterView = counterView;
		
	}

	@Override
	public void run() {
		try {
			if (controller.unreadCount == 0) {
				counterView.setVisibility(View.GONE);
			} else {
				counterView.setText("" + controller.unreadCount);
				counterView.setVisibility(View.VISIBLE);
			}
		} catch (Exception ex) {

		}
	}
}
