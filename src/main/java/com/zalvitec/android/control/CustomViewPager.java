/*
 * Adds an on/off switch for user swiping to a ViewPager. Both touch entry points check the flag
 * before handing the event to the pager.
 */
package com.zalvitec.android.control;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * ViewPager whose swiping can be switched off. With paging disabled, touches are neither
 * intercepted nor handled, so pages change only through setCurrentItem.
 */
public class CustomViewPager extends ViewPager {

	/**
	 * Swiping is on until setPagingEnabled(false) is called.
	 */
	private boolean pagingEnabled = true;

	public CustomViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setPagingEnabled(boolean enabled) {
		this.pagingEnabled = enabled;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// Not intercepting leaves touches to the page's own child views.
		if (!pagingEnabled) {
			return false;
		}
		return super.onInterceptTouchEvent(event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Returning false leaves the event unconsumed, so a drag never moves the pager.
		if (!pagingEnabled) {
			return false;
		}
		return super.onTouchEvent(event);
	}
}
