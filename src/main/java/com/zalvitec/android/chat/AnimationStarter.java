/*
 * Runnable that starts the frame animation set as the background of a sending holder's icon;
 * SendingViewHolder.startAnimation posts it.
 */
package com.zalvitec.android.chat;

import android.graphics.drawable.AnimationDrawable;

class AnimationStarter implements Runnable{
	
	final SendingViewHolder holder;
	
	AnimationStarter(SendingViewHolder viewHolder){
		holder = viewHolder;
	}
	public void run(){
		AnimationDrawable frameAnimation = 
				 (AnimationDrawable) holder.sendingIcon.getBackground();
		frameAnimation.start();
	}
}
