/*
 * Holder for image rows. The second constructor sets layoutKind, which getView compares before it
 * reuses a recycled row of the same class.
 */
package com.zalvitec.android.chat;

import android.widget.ImageView;

public class ImageViewHolder extends ChatViewHolder {

	public ImageView image;
	
	final MessageListAdapter adapter3;
	public ImageViewHolder(MessageListAdapter adapter) {
		super(adapter);
		adapter3 = adapter;
	}
	
	public ImageViewHolder(MessageListAdapter adapter, int layoutKind){
		super(adapter);
		this.adapter3 = adapter;
		this.layoutKind = layoutKind;
	}

}
