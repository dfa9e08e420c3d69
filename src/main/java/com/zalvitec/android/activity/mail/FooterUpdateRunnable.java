/*
 * Keeps a footer action code fixed at construction and passes it to
 * MailListController.updateFooter when run.
 */
package com.zalvitec.android.activity.mail;

/**
 * Carries the footer action so updateFooter can run later from a queue.
 */
class FooterUpdateRunnable implements Runnable {

	final MailListController controller;
	private final int action;

	FooterUpdateRunnable(final MailListController controller, final int action) {
		this.controller = controller;
		this.action = action;
	}

	@Override
	public void run() {
		controller.updateFooter(action);
	}
}
