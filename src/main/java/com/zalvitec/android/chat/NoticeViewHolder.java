/*
 * Holder for group notice rows; bindMessage renders the message's HTML into groupName, and getView
 * reuses it only for the NOTIFY_GROUP type.
 */
package com.zalvitec.android.chat;

import android.widget.LinearLayout;
import android.widget.TextView;

public class NoticeViewHolder extends MessageViewHolder {
	
	final MessageListAdapter adapter7;
	public NoticeViewHolder(MessageListAdapter adapter) {
		super(adapter);
		adapter7 = adapter;
		layoutKind = MessageViewHolder.NOTICE_LAYOUT;
	}

	public TextView groupName;
	public LinearLayout groupLayout;
	
}
