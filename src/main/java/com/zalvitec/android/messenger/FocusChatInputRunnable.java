/*
 * Gives focus to the manager screen's chat input; ManagerLayoutRunnable posts it 200 ms after
 * clearing that focus.
 */
package com.zalvitec.android.messenger;

import android.widget.EditText;

class FocusChatInputRunnable implements Runnable {
	final ManagerLayoutRunnable parent;
	FocusChatInputRunnable(ManagerLayoutRunnable parent) {
		this.parent = parent;
	}
	@Override
	public void run() {
		EditText chatEdit = (EditText) parent.task.activity.findViewById(R.id.mess_manager_chat_edit_text);
		chatEdit.requestFocus();
	}
}
