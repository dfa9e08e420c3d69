package com.zalvitec.android.activity.mail;

import com.zalvitec.android.messenger.R;

/**
 * Shows the current name length in the counter title, passed as text, e.g. "12".
 */
class NameCounterRunnable implements Runnable {
	
	final MailBoxEditNameActivity activity;

	NameCounterRunnable(final MailBoxEditNameActivity activity) {
		this.activity = activity;
		
	}

	@Override
	public void run() {
		final int count = activity.nameInput.getText().length();
		activity.titleView.setText(String.format(
				activity.getString(R.string.mail_box_edit_name_title),
				String.valueOf(count)));
	}
}
