/*
 * Gives the contact menu access by list position to the group tree, forwarding each call to one
 * inherited ContactListAdapter method and adding no state or checks of its own.
 */
package com.zalvitec.android.addressbook.impl;

import com.zalvitec.android.activity.AddressBookTabCallback;
import com.zalvitec.android.addressbook.adapter.ContactListAdapter;
import com.zalvitec.android.bizbean.addressbook.GroupInfo;

/**
 * Group and contact tree of the sliding contact menu. Rows are addressed by list position, and a
 * group is opened or closed as a whole, with its saved sub-group states.
 */
public class GroupContactAdapter extends ContactListAdapter {

	public GroupContactAdapter(AddressBookTabCallback host) {
		super(host);
	}

	/**
	 * The visible row at the list position: a GroupInfo, a ContactInfo or a "more" row. Hidden
	 * rows and positions past the end give null.
	 */
	public Object getEntry(int position) {
		return getItemAt(position);
	}

	/**
	 * Hides the group's rows and those of its sub-groups, then refreshes the list.
	 */
	public void collapse(GroupInfo group) {
		// Unlike expand, collapse always refreshes the list.
		collapseAndRefresh(group);
	}

	/**
	 * Shows the group's rows, re-opens sub-groups that were open and adds the "more" row when only
	 * part of the group is loaded. The list is refreshed only when refresh is true.
	 */
	public void expand(GroupInfo group, boolean refresh) {
		// With refresh false the change shows only after a later refresh of the list, so a caller
		// can open several groups and refresh once.
		updateGroup(group, refresh);
	}
}
