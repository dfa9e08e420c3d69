/*
 * Slides a view out to the right by 80% of the display width and back in, clamping each duration
 * to 500 ms. Sliding out holds the end position with fill-after and hands it to a
 * SlideAnimationListener. That listener turns it into margins, and sliding in resets those
 * margins.
 */
package com.zalvitec.android.activity;

import android.content.Context;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;

public class SlideAnimator {
	
	/**
	 * Set only by slideOut and read by slideIn, so slideOut must run before any slideIn or the
	 * width lookup throws NullPointerException.
	 */
	private static Display display;
	
	@SuppressWarnings("deprecation")
	public static void slideOut(Context context, View firstView, View secondView, float offset, long duration){
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		display = wm.getDefaultDisplay();
		final long maxDuration = 500;
		if(duration > maxDuration){
			duration = maxDuration;
		}
		
		float fromXOffset = offset;
		float toXOffset = display.getWidth() * 0.80f;
		float fromYOffset = 0f;
		float toYOffset =0f;
		// Moves from the given offset to 80% of the width; fill-after keeps the view there until
		// the listener turns the position into margins.
		TranslateAnimation translation = new TranslateAnimation(fromXOffset, toXOffset, fromYOffset, toYOffset);
		translation.setDuration(duration);
		translation.setFillEnabled(true);
		translation.setFillAfter(true);
		firstView.startAnimation(translation);
		// A listener of its own per slide, so no activity is held once its slide is done.
		SlideAnimationListener listener = new SlideAnimationListener();
		listener.setup(display, context, firstView, secondView, offset, duration);
		translation.setAnimationListener(listener);
	}
	
	public static void slideIn(Context context, View firstView, View secondView, float offset, long duration){
		int leftMargin = (int)(display.getWidth() * 0.80f);
		final long maxDuration = 500;
		if(duration > maxDuration){
			duration = maxDuration;
		}
		float fromXOffset = offset;
		float toXOffset = 0f;
		float fromYOffset = 0f;
		float toYOffset = 0f;
		// No fill here: the margins below are set at once, so the view ends at its laid-out place
		// near the left edge.
		TranslateAnimation translation = new TranslateAnimation(fromXOffset, toXOffset, fromYOffset, toYOffset);
		translation.setDuration(duration);
		firstView.startAnimation(translation);
		FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) firstView.getLayoutParams();	
		// A left margin of -3 with no right margin replaces the slid-out margins of 80% and -80%
		// of the width.
		layoutParams.setMargins(-3, 0, 0, 0);      
		firstView.setLayoutParams(layoutParams);
		
	}
}
