package com.zalvitec.android.common.chat;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.text.Html;

public class EmoticonImageGetter implements Html.ImageGetter {
	private Activity activity;
	private int sizeMode;
	public static int sizeNormal = 1;
	public static int sizeSmall = 2;
	
	public EmoticonImageGetter(Activity activity, int size){
		this.activity = activity;
		this.sizeMode = size;
	}
	/**
	 * Maps a source containing "ico_<n>." to the n-th emoticon, for example "ico_05.png" gives 5,
	 * which is the base id plus 4. Returns null when there is no "ico_", no dot after it, or no
	 * number between them.
	 */
	public Drawable getDrawable(String source) {
		int emoticon = -1;
		int startIndex = source.indexOf("ico_");
		if(startIndex != -1) {
			String subString = source.substring(startIndex + 4);
			startIndex = subString.indexOf(".");	
			if(startIndex != -1) {
				subString = subString.substring(0, startIndex);
				// Only one leading zero is removed; parseInt accepts any that remain.
				if(subString.startsWith("0")) {
					subString = subString.substring(1);
				}	
				try {
					emoticon =Integer.parseInt(subString);
				} catch (NumberFormatException e) {
					return null;
				}
			}
		}
		Drawable image = null;
		if(emoticon == -1) return image;
		try{
			// emoticon drawables are consecutive resource ids starting with the first one
			image = activity.getResources().getDrawable(2130837579 + (emoticon - 1));
		
			int width = image.getIntrinsicWidth(), height = image.getIntrinsicHeight();
			if(sizeMode == sizeSmall) {
				// Small mode scales to three quarters: 32x32 becomes 24x24, and integer division
				// rounds 30 down to 22.
				width = 3 * width/4;
				height = 3 * height/4;
			}
			image.setBounds(0, 0, width, height);
		}catch(Exception e) {
			image = null;
		}
			
		return image;
	}

}
