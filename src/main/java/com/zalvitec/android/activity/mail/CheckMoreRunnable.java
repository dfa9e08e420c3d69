/*
 * Holds the list controller and calls its hideLoading when run; it keeps no other state.
 */
package com.zalvitec.android.activity.mail;

/**
 * Run when the local cache already holds enough rows: no sync is needed, so the loading state
 * ends.
 */
class CheckMoreRunnable implements Runnable {

	final MailListController controller;

	CheckMoreRunnable(MailListController controller) {
		this.controller = controller;
	}

	@Override
	public void run() {
		controller.hideLoading();
	}
}
