package com.zalvitec.android.activity.mail;

import com.zalvitec.android.control.ConfirmDialogListener;

/**
 * Confirm handler; OK runs the edit activity's pending operation.
 */
class MailBoxEditCallback implements ConfirmDialogListener {
	final MailBoxEditActivity activity;
	
	MailBoxEditCallback(final MailBoxEditActivity activity){
		this.activity = activity;
	}

	@Override
	public void onConfirm() {
		activity.executeOperation();
		
	}
}
