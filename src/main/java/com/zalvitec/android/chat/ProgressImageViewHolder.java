/*
 * Image row holder with a progress bar container and a cancel button; bindMessage sets the bar
 * from the message's progress.
 */
package com.zalvitec.android.chat;

import android.widget.ImageView;
import android.widget.LinearLayout;

public class ProgressImageViewHolder extends ImageViewHolder {

	public LinearLayout progressContainer;

	public ImageView cancelButton;

	final MessageListAdapter adapter4;

	public ProgressImageViewHolder(MessageListAdapter adapter, int layoutKind) {
		super(adapter, layoutKind);
		adapter4 = adapter;

	}

}
