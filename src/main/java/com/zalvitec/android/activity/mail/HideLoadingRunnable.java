/*
 * Holds the list controller and calls its hideLoading when run; it keeps no other state.
 */
package com.zalvitec.android.activity.mail;

/**
 * Wraps hideLoading so it can be posted to the UI thread.
 */
class HideLoadingRunnable implements Runnable {

	final MailListController controller;

	HideLoadingRunnable(MailListController controller) {
		this.controller = controller;

	}

	@Override
	public void run() {
		controller.hideLoading();
	}
}
