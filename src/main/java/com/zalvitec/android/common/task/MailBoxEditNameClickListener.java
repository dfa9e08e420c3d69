/*
 * Handles the folder-name editing screen: the save button calls saveName, and the back button goes
 * back. Every key event on a view it is attached to refreshes the character counter. The activity
 * must be a MailBoxEditNameActivity for the save and key paths.
 */
package com.zalvitec.android.common.task;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;

import com.zalvitec.android.activity.mail.MailBoxEditNameActivity;
import com.zalvitec.android.messenger.R;

public class MailBoxEditNameClickListener implements View.OnClickListener, View.OnKeyListener {
	private Activity    activity;
	public MailBoxEditNameClickListener(Activity activity) {
		this.activity = activity;
	}
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.mail_box_edit_name_save_btn:
				((MailBoxEditNameActivity)activity).saveName();
				break;
			case R.id.mail_box_edit_name_prev_btn:
				activity.onBackPressed();
				break;
		}
	}

	/**
	 * Returning false leaves the key to the view's normal handling, so typing still reaches the
	 * field.
	 */
	@Override
	public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
		((MailBoxEditNameActivity)activity).updateCounter();
    	return false;
	}
}
