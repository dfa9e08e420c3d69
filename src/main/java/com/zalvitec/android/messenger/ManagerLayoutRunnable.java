/*
 * Builds the messenger manager UI on the main thread after messages load. It inflates the layout,
 * sets up views, then drops the chat input's initial focus.
 */
package com.zalvitec.android.messenger;

import android.widget.EditText;

class ManagerLayoutRunnable implements Runnable {
	final MessengerManagerLoadTask task;

	ManagerLayoutRunnable(MessengerManagerLoadTask task) {
		this.task = task;
	}

	@Override
	public void run() {
		task.activity.setContentView(R.layout.activity_messenger_manager);
		task.activity.setupViews();
		EditText chatEdit = (EditText) task.activity.findViewById(R.id.mess_manager_chat_edit_text);
		// Focus is cleared here and requested again 200 ms later by FocusChatInputRunnable.
		chatEdit.clearFocus();
		chatEdit.requestLayout();
		chatEdit.invalidate();
		// Focus chat input box
		task.activity.handler.postDelayed(new FocusChatInputRunnable(this), 200);
	}
}
