package com.zalvitec.android.activity.mail;

/**
 * Wraps hideLoading so it can be posted to the UI thread.
 */
class RefreshRunnable2 implements Runnable {

	final MailListController activity;

	RefreshRunnable2(MailListController activity) {
		this.activity = activity;

	}

	@Override
	public void run() {
		activity.hideLoading();
	}
}
