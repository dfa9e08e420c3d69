/*
 * Carries a fixed show flag to the list controller's setLoadingVisible, so the call can be posted
 * to the UI thread's queue.
 */
package com.zalvitec.android.activity.mail;

/**
 * Shows or hides the loading row from a background thread.
 */
class ShowStatusRunnable implements Runnable {

	final MailListController controller;
	private final boolean show;

	ShowStatusRunnable(MailListController controller, boolean show) {
		this.controller = controller;
		this.show = show;
	}

	@Override
	public void run() {
		controller.setLoadingVisible(show);
	}
}
