package com.zalvitec.android.activity.mail;

/**
 * Carries the index so updateFooter can run later from a queue.
 */
class FooterUpdateRunnable implements Runnable {

	final MailListController activity;
	private final int index;

	FooterUpdateRunnable(final MailListController activity, final int index) {
		this.activity = activity;
		this.index = index;
	}

	@Override
	public void run() {
		activity.updateFooter(index);
	}
}
