/*
 * Abstract SimpleCursorTreeAdapter that leaves the group and child cursors to subclasses and adds
 * a reader that turns one child row into a ContactInfo. Columns are looked up by name, so the
 * child cursor may hold them in any order. A missing name column only yields a null name, while a
 * missing jid yields no contact.
 */
package com.zalvitec.android.adapter.group;

import android.content.Context;
import android.database.Cursor;
import android.widget.SimpleCursorTreeAdapter;

import com.zalvitec.android.bizbean.messenger.ContactInfo;

import org.apache.commons.lang.StringUtils;

/**
 * Expandable list of roster groups whose children are contact rows from the roster provider. A
 * child row reads back as a ContactInfo keyed by its jid.
 */
public abstract class ContactExpandableAdapter extends SimpleCursorTreeAdapter {

	public ContactExpandableAdapter(Context context, Cursor cursor,
			int groupLayout, String[] groupFrom, int[] groupTo,
			int childLayout, String[] childFrom, int[] childTo) {
		super(context, cursor, groupLayout, groupFrom, groupTo, childLayout,
				childFrom, childTo);
	}

	/**
	 * The contact of one child row: its jid as email and its company name, or personal name when
	 * that is blank. Returns null when the row does not exist or has no jid column.
	 */
	public ContactInfo getContact(int groupPosition, int childPosition) {
		// getChild gives the child cursor moved to that row, so the reads below read this contact.
		Cursor cursor = getChild(groupPosition, childPosition);
		if (cursor == null) {
			return null;
		}
		int jidIdx = cursor.getColumnIndex("jid");
		if (jidIdx == -1) {
			return null;
		}
		ContactInfo contact = new ContactInfo();
		contact.setEmail(cursor.getString(jidIdx));
		String name = getString(cursor, "user_comp_name");
		// Blank covers null, empty and whitespace. For example, a company name of "  " with a
		// personal name of "Support" gives "Support".
		if (StringUtils.isBlank(name)) {
			name = getString(cursor, "user_personal_name");
		}
		contact.setName(name);
		return contact;
	}

	private static String getString(Cursor cursor, String column) {
		int idx = cursor.getColumnIndex(column);
		// -1 means the cursor lacks the column; the value is then null rather than an exception.
		return idx == -1 ? null : cursor.getString(idx);
	}
}
