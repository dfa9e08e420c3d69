/*
 * Image row holder with a request container, whose presence makes MessageViewHolder.onClick show
 * the resend or accept/reject dialog.
 */
package com.zalvitec.android.chat;

import android.widget.LinearLayout;

public class RequestImageViewHolder extends ImageViewHolder {

	public LinearLayout requestContainer;

	final MessageListAdapter adapter5;
	
	public RequestImageViewHolder(MessageListAdapter adapter, int layoutKind) {
		super(adapter, layoutKind);

		adapter5 = adapter;
	}

}
