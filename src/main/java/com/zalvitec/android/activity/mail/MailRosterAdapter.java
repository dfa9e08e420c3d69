/*
 * Tree adapter for the contact list on the mail screen. Groups come from roster_group rows, and
 * each group's children are queried from RosterProvider, narrowed by the activity's status filter
 * unless filterActive is set. Each child row shows the screen name, status message and status
 * icon. It also shows a badge counting unread incoming chat messages for that contact, which takes
 * a separate query every time a row is bound.
 */
package com.zalvitec.android.activity.mail;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalvitec.android.messenger.R;
import com.zalvitec.android.messenger.model.PresenceMode;
import com.zalvitec.android.messenger.roster.RosterTreeAdapter;
import com.zalvitec.android.messenger.data.ChatProvider;
import com.zalvitec.android.messenger.data.RosterProvider;

public class MailRosterAdapter extends RosterTreeAdapter {
	final MailManagerActivity activity;

	public MailRosterAdapter(MailManagerActivity activity, Context context) {
		// Starts with no cursor. The column-to-view mappings are fixed here, and the three child
		// columns match the three view ids in order.
		super(context, (Cursor) null, R.layout.maingroup_row,
				MailManagerActivity.GROUP_FROM, MailManagerActivity.GROUP_TO,
				R.layout.mainchild_row, new String[]{"user_comp_name", "status_message",
						"status_mode"}, new int[]{R.id.roster_screenname,
						R.id.roster_statusmsg, R.id.roster_icon});
		this.activity = activity;
	}

	private int getStatusIcon(int statusId) {
		// Uses the number as an index into PresenceMode.values(), so it must be a valid ordinal;
		// any other value throws ArrayIndexOutOfBoundsException.
		return PresenceMode.values()[statusId].getIcon();
	}

	@Override
	protected void setStatusIcon(ImageView statusIcon, String statusMode) {
		// A statusMode that is not a number throws NumberFormatException.
		int icon = getStatusIcon(Integer.parseInt(statusMode));
		statusIcon.setImageResource(icon);
	}

	@Override
	protected void bindChildView(View v, Context context, Cursor cursor, boolean isLastItem) {
		super.bindChildView(v, context, cursor, isLastItem);

		TextView statusText = (TextView) v.findViewById(R.id.roster_statusmsg);
		// Hides the status line when its text is null or empty, so rows without a message take no
		// space.
		boolean hideStatus = statusText.getText() == null
				|| statusText.getText().length() <= 0;
		statusText.setVisibility(hideStatus ? View.GONE : View.VISIBLE);

		String jid = cursor.getString(cursor.getColumnIndex("jid"));
		// Counts messages for this jid that are not from me and not yet read. The jid is passed as
		// a bind argument, not spliced into the text.
		String where = "jid = ?" + " AND " + "from_me = 0" + " AND " + "read = 0";
		Cursor cur = activity.getContentResolver().query(ChatProvider.chatUri,
				new String[]{"count(pid)"}, where,
				new String[]{jid}, null);
		// A count() query always yields one row, so moveToFirst lands on it. A count of 3 shows
		// "3"; a count of 0 hides the badge.
		cur.moveToFirst();
		TextView newMsgCount = (TextView) v.findViewById(R.id.roster_unreadmsg_cnt);
		newMsgCount.setText(cur.getString(0));
		newMsgCount.setVisibility((cur.getInt(0) > 0) ? View.VISIBLE : View.GONE);
		newMsgCount.bringToFront();
		cur.close();
	}

	@Override
	protected void bindGroupView(View v, Context context, Cursor cursor, boolean isExpanded) {
		super.bindGroupView(v, context, cursor, isExpanded);

		String groupName = cursor.getString(cursor
				.getColumnIndexOrThrow("roster_group"));
		// A group with an empty name is shown under the default group label.
		if (groupName.length() == 0) {
			TextView tv = (TextView) v.findViewById(R.id.groupname);
			tv.setText(R.string.default_group);
		}
	}

	@Override
	protected Cursor getChildrenCursor(Cursor groupCursor) {
		String groupName = groupCursor
				.getString(groupCursor.getColumnIndex("roster_group"));
		String where = "roster_group = ?";

		// When filterActive is false, statusFilter is appended as an extra condition.
		if (!activity.filterActive) {
			where += " AND " + MailManagerActivity.statusFilter;
		}

		return activity.getContentResolver().query(RosterProvider.rosterUri,
				MailManagerActivity.CONTACT_PROJECTION, where, new String[]{groupName}, null);
	}
}
