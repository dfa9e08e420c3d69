/*
 * Expandable roster list over a group cursor. All binding is left to ContactExpandableAdapter
 * except image views: setViewImage is overridden so their bound column text goes to the abstract
 * setStatusIcon instead.
 */
package com.zalvitec.android.messenger.roster;

import android.content.Context;
import android.database.Cursor;
import android.widget.ImageView;

import com.zalvitec.android.adapter.group.ContactExpandableAdapter;

/**
 * Roster tree: one group row per roster group, its contacts as children. Image columns bound to
 * an ImageView hold a presence mode, which subclasses turn into a status icon.
 */
public abstract class RosterTreeAdapter extends ContactExpandableAdapter {

	public RosterTreeAdapter(Context context, Cursor cursor, int groupLayout,
			String[] groupFrom, int[] groupTo, int childLayout,
			String[] childFrom, int[] childTo) {
		super(context, cursor, groupLayout, groupFrom, groupTo, childLayout,
				childFrom, childTo);
	}

	/**
	 * Shows the icon of the presence mode, given as the text of its ordinal.
	 */
	protected abstract void setStatusIcon(ImageView statusIcon, String statusMode);

	/**
	 * A bound image column is the status mode, not a resource id, so it goes to setStatusIcon.
	 * Rows without a value keep the view unchanged.
	 */
	@Override
	protected void setViewImage(ImageView v, String value) {
		// setStatusIcon therefore only ever gets a non-empty string, so subclasses need not handle
		// null or empty input.
		if (value != null && value.length() > 0) {
			setStatusIcon(v, value);
		}
	}
}
