/*
 * Turns join and leave broadcasts for the activity's current room into notice rows in the chat
 * list. It skips events about the user's own jid and joins for which addPendingJid returns true.
 * After adding a notice, it reloads the room's member list from the roster provider into the
 * activity's jid. If a file is queued for sharing, it hands the file to a DelayedShareSendTask on
 * a new thread.
 */
package com.zalvitec.android.messenger;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.zalvitec.android.bizbean.messenger.MessageInfo;
import com.zalvitec.android.messenger.data.RosterProvider;

import java.util.Date;

import org.apache.commons.lang.StringUtils;

class GroupMemberReceiver extends BroadcastReceiver{

	final MessengerManagerActivity activity;
	
	GroupMemberReceiver(MessengerManagerActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String name = intent.getStringExtra("name");
		String action = intent.getStringExtra("status");
		String jid = intent.getStringExtra("jid");
		String roomName = intent.getStringExtra("room_name");

		String ownUser = DubuMessengerApplication.getDataManager(activity).ownUser;
		
		if (!StringUtils.isBlank(name)
				&& roomName.equals(activity.roomId)) {

			// Ignore events about the current user
			if (ownUser.equals(jid)) {
				return;
			} else {
				if ("joined".equals(action)) {
					// A true result ends handling here, so no join notice is shown for that jid.
					if (activity.addPendingJid(jid)) {
						return;
					}
				}
			}

			if (StringUtils.isBlank(action)) {
				return;
			}

			String title = "";

			// Any non-blank status other than "joined" is shown as a leave notice.
			if (action.equals("joined")) {
				title = activity.getString(R.string.html_format,name,activity.getString(R.string.joined_group));

			} else {
				title = activity.getString(R.string.html_format,name,activity.getString(R.string.left_group));
			}

			MessageInfo msg = new MessageInfo();
			msg.setNotifyGroup(true);
			msg.setHtmlMessage(title);
			msg.setTime(new Date());
			activity.chatAdapter.items.add(msg);
			activity.chatAdapter.notifyDataSetChanged();
			// Selecting the count moves the list to its end, so the new notice is visible.
			activity.chatListView.setSelection(activity.chatAdapter
					.getCount());

			Cursor c = activity.getContentResolver().query(
					RosterProvider.groupsChatUri, null,
					null, new String[] {activity.roomId},
					null);
			if (c.moveToFirst())
				activity.jid = c.getString(c
						.getColumnIndex("chat_members"));
			c.close();

			if (activity.shareFile) {
				new Thread(new DelayedShareSendTask(this)).start();
				activity.shareFile = false;
			}
		}
	}

}
