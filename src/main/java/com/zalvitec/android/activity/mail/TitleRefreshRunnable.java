/*
 * Holds the list controller and calls its updateFolderHeader when run; the rows are not redrawn.
 */
package com.zalvitec.android.activity.mail;

/**
 * Redraws the folder header (name and count) on the UI thread after a sync.
 */
class TitleRefreshRunnable implements Runnable {

	final MailListController controller;

	TitleRefreshRunnable(MailListController controller) {
		this.controller = controller;
	}

	@Override
	public void run() {
		controller.updateFolderHeader();
	}
}
