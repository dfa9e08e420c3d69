/*
 * ContentObserver built on the controller's handler, so onChange is delivered on that handler's
 * thread.
 */
package com.zalvitec.android.activity.mail;

import android.database.ContentObserver;

/**
 * Watches the chat and roster data. A burst of changes collapses into one PollRunnable, which
 * asks the controller to reload the conversations once no touch is in progress.
 */
class MailListObserver extends ContentObserver {
	final MailListController controller;
	final Runnable pollRunnable;

	MailListObserver(MailListController controller) {
		super(controller.handler);
		this.controller = controller;
		this.pollRunnable = new PollRunnable(this);
	}

	@Override
	public void onChange(boolean selfChange) {
		// Removing the pending runnable before posting keeps at most one reload queued; ten
		// changes before it runs still give one reload.
		controller.handler.removeCallbacks(pollRunnable);
		controller.handler.post(pollRunnable);
	}
}
