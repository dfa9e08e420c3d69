package com.zalvitec.android.activity.mail;

import android.view.View;

/**
 * Swaps the loading view for the list; meant to run on the UI thread.
 */
class ShowListRunnable implements Runnable{
	final MailBoxFolderController controller;
	
	ShowListRunnable(final MailBoxFolderController controller){
		this.controller = controller; 
	}

	@Override
	public void run() {
		controller.loadingLayout.setVisibility(View.GONE);
		controller.listView.setVisibility(View.VISIBLE);
		
	}
}
