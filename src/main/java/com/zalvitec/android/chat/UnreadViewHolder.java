/*
 * Text row holder for own messages with a positive unread count, which unreadView displays.
 */
package com.zalvitec.android.chat;

import android.widget.TextView;

public class UnreadViewHolder extends TextViewHolder{
	final MessageListAdapter adapter11;
	
	public UnreadViewHolder(MessageListAdapter adapter, int layoutKind){
		super(adapter, layoutKind);
		this.adapter11 = adapter;
	}
	
	public TextView unreadView;
}
