/*
 * Image row holder for the user's own group sends; bindMessage gives its GroupSendFileLayout the
 * message's group progress list and id.
 */
package com.zalvitec.android.chat;

import com.zalvitec.android.control.messenger.GroupSendFileLayout;

public class GroupSendViewHolder extends ImageViewHolder {

	public GroupSendFileLayout groupFileLayout;

	final MessageListAdapter adapter6;

	public GroupSendViewHolder(MessageListAdapter adapter) {
		super(adapter);
		this.layoutKind = MessageViewHolder.LEFT_LAYOUT;
		adapter6 = adapter;

	}
}
