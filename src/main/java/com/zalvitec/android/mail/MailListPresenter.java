/*
 * Forwards a message list to its adapter, which copies the list and applies it on the UI thread;
 * setAdapter must run before showList.
 */
package com.zalvitec.android.mail;

import com.zalvitec.android.mail.adapter.MailListAdapter;

import java.util.List;

public class MailListPresenter {

	private MailListAdapter adapter = null;

	public MailListPresenter() {

	}

	public void setAdapter(MailListAdapter adapter) {
		this.adapter = adapter;
	}

	public void showList(String folder, List messages) {
		adapter.postCopiedListUpdate(messages, true, true);
	}

}
