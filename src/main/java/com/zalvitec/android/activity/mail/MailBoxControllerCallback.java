package com.zalvitec.android.activity.mail;

import com.zalvitec.android.control.ConfirmDialogListener;

/**
 * Confirm handler for the empty-folder dialog; OK empties the controller's selected folder.
 */
class MailBoxControllerCallback  implements ConfirmDialogListener{
	
	final MailBoxFolderController controller;

	MailBoxControllerCallback(MailBoxFolderController controller) {
		this.controller = controller;
	}
	

	@Override
	public void onConfirm() {
		controller.emptyFolder();		
	}

}
