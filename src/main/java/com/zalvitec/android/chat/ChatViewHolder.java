/*
 * Base holder for chat rows that show sender details. MessageListAdapter.getView fills these view
 * fields from the row's chat_layout, and bindMessage sets the avatar, name and time.
 */
package com.zalvitec.android.chat;

import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class ChatViewHolder extends MessageViewHolder {

	final MessageListAdapter adapter2;

	public ChatViewHolder(MessageListAdapter adapter) {
		super(adapter);
		adapter2 = adapter;
	}

	public ImageView avatarImage;
	public TextView userName;
	public TextView timeView;
	public FrameLayout besideLayout;
	public RelativeLayout chatLayout;

}
