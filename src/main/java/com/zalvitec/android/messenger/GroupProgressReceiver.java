/*
 * Applies group-send progress broadcasts to a message in the chat list. Command 1 builds a fresh
 * recipient list from the comma-separated sendList, each entry at progress 0 with a display name,
 * and stores it on the message. Command 2 sets one recipient's progress. The message model is
 * changed first, and only then, if the message row is on screen, is its view holder's group layout
 * updated directly.
 */
package com.zalvitec.android.messenger;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zalvitec.android.chat.GroupSendViewHolder;
import com.zalvitec.android.bizbean.messenger.MessageInfo;
import com.zalvitec.android.control.messenger.progress.GroupProgressInfo;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

class GroupProgressReceiver extends BroadcastReceiver {
	final MessengerManagerActivity activity;
	GroupProgressReceiver(MessengerManagerActivity activity) {
		this.activity = activity;
	}
	@Override
	public void onReceive(Context context, Intent intent) {
		String jid = intent.getStringExtra("jid");
		// Missing extras fall back to 0, so an absent command matches neither branch and only the
		// visibility check runs.
		float progress = intent.getFloatExtra("progress", 0);
		long messageId = intent.getLongExtra("messageId", 0);
		int command = intent.getIntExtra("command", 0);
		String sendList = intent.getStringExtra("sendList");
		List<GroupProgressInfo> progressList = null;
		// A blank or missing sendList leaves progressList null, so command 1 stores null on the
		// message and skips the view update. For example, "a,b" gives two entries.
		if (!StringUtils.isBlank(sendList)) {
			progressList = new ArrayList<GroupProgressInfo>();
			for (String id: sendList.split(",")) {
				GroupProgressInfo pi = new GroupProgressInfo();
				pi.setJid(id);
				pi.setProgress(0);
				pi.setName(activity.getNameForJid(id));
				progressList.add(pi);
			}
		}
		// An unknown id yields null and the broadcast is dropped.
		MessageInfo msg = activity.chatAdapter.findMessageById(messageId);
		if (msg != null) {
			if (command == 1) {
				msg.setShowGroupLayout(true); 
				msg.setGroupProgressInfos(progressList);
			} else if (command == 2) {
				// Without a list from an earlier command 1 there is no recipient to update. Only
				// the first entry with a matching jid is updated.
				if (msg.getGroupProgressInfos() == null)
					return;
				for (GroupProgressInfo pi: (List<GroupProgressInfo>) msg.getGroupProgressInfos()) {
					if (pi.getJid().equals(jid)) {
						pi.setProgress(progress);
						break;
					}
				}
			}
			// UI modifications
			// When the message is visible, its corresponding progress update will be visible.
			int currentIndex = activity.chatListView.getFirstVisiblePosition();
			int lastIndex = activity.chatListView.getLastVisiblePosition();
			int msgIndex = activity.indexOfMessage(messageId);
			// Only rows between the first and last visible positions have child views, indexed
			// from the first visible one.
			if (msgIndex >= currentIndex && msgIndex <= lastIndex) {
				// With first visible 10 and the message at 13, child 3 holds the row.
				int viewIndex = msgIndex - currentIndex;
				// The cast assumes the visible row's tag is a GroupSendViewHolder.
				GroupSendViewHolder holder = (GroupSendViewHolder) activity.chatListView.getChildAt(viewIndex).getTag();

				if (command == 1) {
					if (progressList != null) {
						holder.groupFileLayout.setList(progressList);
						holder.groupFileLayout.requestLayout();
					}
				} else if (command == 2) {
					holder.groupFileLayout.setProgress(jid, progress);
				}
			}
		}
	}
}
