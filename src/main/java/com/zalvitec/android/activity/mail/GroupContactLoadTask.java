/*
 * Task whose background step only hands work back to the UI thread. doInBackground calls
 * loadGroupContacts, which posts a GroupContactLoadRunnable built from this task to the
 * controller's activity and returns null. The tab index and groups are held in package-visible
 * fields set by the constructor.
 */
package com.zalvitec.android.activity.mail;

import com.zalvitec.android.bizbean.addressbook.GroupInfo;
import com.zalvitec.android.common.CompatAsyncTask;

import java.util.List;

/**
 * Fills each group's contacts after loadTab. The work is posted back to the UI thread because it
 * changes adapter items and redraws the list.
 */
class GroupContactLoadTask extends CompatAsyncTask {

	final MailBoxFolderController controller;
	int tabIndex = 0;
	@SuppressWarnings("rawtypes")
	List groups; 
	
	public GroupContactLoadTask(MailBoxFolderController controller, int tabIndex,
			@SuppressWarnings("rawtypes") List groups) {
		this.controller = controller;
		this.tabIndex = tabIndex;
		this.groups = groups;
	}

	protected Void loadGroupContacts(GroupInfo... params) {	
		// This only posts the runnable. The task's background step ends before the groups are
		// filled, which happens later on the UI thread.
		controller.activity.runOnUiThread(new GroupContactLoadRunnable(this));
		return null;
	}	
	

	@Override
	protected Object doInBackground(Object... params) {
		// Params are not read; the groups come from the constructor.
		return loadGroupContacts((GroupInfo[])params);
	}
	
	
}
