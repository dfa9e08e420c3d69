package com.zalvitec.android.activity.mail;

import com.zalvitec.android.bizbean.addressbook.GroupInfo;

import java.util.List;

/**
 * Inserts each group's contacts right after its row in the tab's adapter; tab 3 maps to
 * adapters[2].
 */
class GroupContactLoadRunnable implements Runnable {
	
	final GroupContactLoadTask task;
	GroupContactLoadRunnable(GroupContactLoadTask task) {
		this.task = task;		
	}
	@Override
	public void run() {
		@SuppressWarnings("rawtypes")
		List contacts;
		
		for (GroupInfo group : (List<GroupInfo>) task.groups) {
			contacts = task.controller.contactService.loadContacts(group);
			if (contacts != null) {
				group.getContactList().clear();
				group.getContactList().addAll(contacts);
				int index = task.controller.adapters[task.tabIndex > 2 ? 2
						: task.tabIndex].indexOfItem(group);
				// A group missing from the adapter is skipped; the later groups still get their
				// contacts.
				if (index == -1) {
					continue;
				}
				task.controller.adapters[task.tabIndex > 2 ? 2
						: task.tabIndex].items.addAll(index + 1, contacts);
			}
			task.controller.restoreExpandState(group);
			task.controller.adapters[task.tabIndex > 2 ? 2
					: task.tabIndex].notifyDataSetChanged();
		}
	}
}
