/*
 * Animation listener that pins a slid-out view at its end position by turning the translation into
 * layout margins when the animation ends. setup must run before the animation ends, since the end
 * handler reads the stored display and view.
 */
package com.zalvitec.android.activity;

import android.content.Context;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;

public class SlideAnimationListener implements Animation.AnimationListener{
	private TranslateAnimation translation = new TranslateAnimation(0, 0, 0, 0);
	private Display display;
	private View firstView;
	private View secondView;
	private float offset;
	private long duration;
	private Context context;
	private FrameLayout.LayoutParams layoutParams;
	
	public void setup(Display display, Context context, View firstView, View secondView, float offset, long duration){
		this.display  = display;
		this.context = context;
		this.firstView = firstView;
		this.secondView = secondView;
		this.offset = offset;
		this.duration = duration;
	}
	@Override
	public void onAnimationEnd(Animation animation) {
		// A one-millisecond zero translation replaces the filled-after slide animation, so the
		// offset is not applied twice once the margins move the view.
		translation = new TranslateAnimation(0, 0, 0, 0);
		translation.setDuration(1);
		firstView.startAnimation(translation);
		
		// 80% of the display width: a display 1080 wide gives a left margin of 864 and a right
		// margin of -864, shifting the view right without narrowing it.
		int leftMargin = (int)(display.getWidth() * 0.8f);
		
		// Keep the view at the slid-out position once the animation is done
		layoutParams = (FrameLayout.LayoutParams) firstView.getLayoutParams();
		layoutParams.setMargins(leftMargin, 0, leftMargin * -1, 0);      
		firstView.setLayoutParams(layoutParams);
	}
	@Override
	public void onAnimationRepeat(Animation animation) {
		int numberRepeat = animation.getRepeatCount();
		Log.i("translate", "repeat count: " + numberRepeat);
	}
	@Override
	public void onAnimationStart(Animation animation) {
	}
}
