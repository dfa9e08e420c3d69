package com.zalvitec.android.activity.mail;

/**
 * Wraps hideLoading so it can be posted to the UI thread.
 */
class HideLoadingRunnable implements Runnable {

	final MailListController activity;

	HideLoadingRunnable(MailListController activity) {
		this.activity = activity;

	}

	@Override
	public void run() {
		activity.hideLoading();
	}
}
