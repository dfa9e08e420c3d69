/*
 * Row view holder for the contact list that is also its check box listener. A checked change on a
 * bound row goes to ContactListAdapter.selectContact together with the row's stored position.
 */
package com.zalvitec.android.addressbook.adapter;

import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;

/**
 * Views of a contact row. A change of the check box selects or clears the contact at the position
 * the row was last bound to.
 */
public class ContactViewHolder extends ViewHolder implements
		CompoundButton.OnCheckedChangeListener {
	public CheckBox checkBox;
	public ImageView avatar;

	public ContactViewHolder(ContactListAdapter adapter) {
		super(adapter);
	}

	/**
	 * bindView sets the box while position is -1, so restoring a stored state counts nothing; only
	 * changes on a bound row reach the adapter.
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// position comes from ViewHolder, and any negative value, not only -1, is ignored.
		if (position >= 0) {
			adapter.selectContact(position, isChecked);
		}
	}
}
