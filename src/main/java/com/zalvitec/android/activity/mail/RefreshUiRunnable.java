/*
 * Calls updateFolderHeader and then notifyDataSetChanged on the controller's adapter, so the
 * header and the rows redraw in the same pass.
 */
package com.zalvitec.android.activity.mail;

/**
 * Redraws the folder header and the rows on the UI thread after the current folder changed.
 */
class RefreshUiRunnable implements Runnable {

	final MailListController controller;

	RefreshUiRunnable(MailListController controller) {
		this.controller = controller;
	}

	@Override
	public void run() {
		controller.updateFolderHeader();
		controller.messageAdapter.notifyDataSetChanged();
	}
}
