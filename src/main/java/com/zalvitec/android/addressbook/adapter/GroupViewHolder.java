/*
 * Sends clicks on a group row's expand button and check box to the adapter for the row's stored
 * position, which opens or closes the group or ticks it.
 */
package com.zalvitec.android.addressbook.adapter;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;

/**
 * Views of a group row. The expand button toggles the group and the check box ticks it, both for
 * the position the row was last bound to.
 */
public class GroupViewHolder extends ViewHolder implements View.OnClickListener {
	public ImageButton expandButton;
	public CheckBox checkBox;

	public GroupViewHolder(ContactListAdapter adapter) {
		super(adapter);
	}

	/**
	 * Clicks on a row that is being bound (position -1) are ignored.
	 */
	@Override
	public void onClick(View view) {
		if (position < 0) {
			return;
		}
		if (view == expandButton) {
			adapter.toggleGroup(position);
		} else if (view == checkBox) {
			// A CompoundButton toggles before its click listener runs, so isChecked() already
			// gives the new state.
			adapter.selectGroup(position, checkBox.isChecked());
		}
	}
}
