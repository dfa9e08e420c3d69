/*
 * Text row holder for own undelivered messages. startAnimation defers starting the sending icon's
 * frame animation by posting an AnimationStarter to the icon.
 */
package com.zalvitec.android.chat;

import android.widget.ImageView;

public class SendingViewHolder extends TextViewHolder {
	
	final MessageListAdapter adapter10;
	
	public SendingViewHolder(MessageListAdapter adapter, int layoutKind){
		super(adapter, layoutKind);
		
		this.adapter10 = adapter;
	}
	
	public ImageView sendingIcon;
	
	public void startAnimation(){
		sendingIcon.post(new AnimationStarter(this));
	}
}
