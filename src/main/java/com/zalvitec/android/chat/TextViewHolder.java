/*
 * Holder for text message rows; layoutKind separates own messages on the left layout from others'
 * on the right.
 */
package com.zalvitec.android.chat;

import android.widget.TextView;

public class TextViewHolder extends ChatViewHolder {
	
	final MessageListAdapter adapter9;
	
	public TextViewHolder(MessageListAdapter adapter, int layoutKind){
		super(adapter);
		this.adapter9 = adapter;
		this.layoutKind = layoutKind;
	}
	
	public TextView messageText;
}
