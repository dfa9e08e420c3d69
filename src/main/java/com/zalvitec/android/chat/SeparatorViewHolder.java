/*
 * Holder for date separator rows; bindMessage writes formatDate's today, yesterday or formatted
 * date into separatorText.
 */
package com.zalvitec.android.chat;

import android.widget.TextView;

public class SeparatorViewHolder extends MessageViewHolder {
	
	final MessageListAdapter adapter8;
	
	public SeparatorViewHolder(MessageListAdapter adapter) {
		super(adapter);
		adapter8 = adapter;
		layoutKind = MessageViewHolder.SEPARATOR_LAYOUT;
	}
	
	public TextView separatorText;

}
