/*
 * Stand-in for the SlidingMenu library (com.jeremyfeinstein.slidingmenu.lib), which no package
 * registry serves. Written for this project from the calls its screens make; it holds only the
 * members they use. It puts the activity's content beside a menu view and slides the content
 * aside to show the menu.
 */
package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * A menu view that lies behind the content and is shown by sliding the content to the side.
 */
public class SlidingMenu extends FrameLayout {

	/** The menu lies at the left of the content. */
	public static final int LEFT = 0;

	/** The menu can be opened by a swipe anywhere on the content. */
	public static final int TOUCHMODE_FULLSCREEN = 1;

	/** attachToActivity: slide the activity's content view (below the action bar). */
	public static final int SLIDING_CONTENT = 1;

	/** Called when the menu is shown. */
	public interface OnOpenListener {
		void onOpen();
	}

	/** Called when the menu is hidden again. */
	public interface OnCloseListener {
		void onClose();
	}

	private final FrameLayout menuHolder;
	private final FrameLayout contentHolder;
	private int touchModeAbove = TOUCHMODE_FULLSCREEN;
	private int behindOffset;
	private float fadeDegree;
	private boolean menuShowing;
	private OnOpenListener openListener;
	private OnCloseListener closeListener;
	private float downX;
	private float downY;
	private final int touchSlop;

	public SlidingMenu(Context context) {
		super(context);
		this.touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		this.menuHolder = new FrameLayout(context);
		this.menuHolder.setVisibility(View.INVISIBLE);
		addView(this.menuHolder, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		this.contentHolder = new FrameLayout(context);
		addView(this.contentHolder, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	/**
	 * Only LEFT is used, and it is the only layout: the menu lies at the left and the content
	 * slides to the right, so there is nothing to keep.
	 */
	public void setMode(int mode) {
	}

	public void setTouchModeAbove(int touchMode) {
		this.touchModeAbove = touchMode;
	}

	/** The part of the content that stays visible beside the open menu. */
	public void setBehindOffsetRes(int resId) {
		this.behindOffset = getContext().getResources().getDimensionPixelSize(resId);
		LayoutParams params = (LayoutParams) this.menuHolder.getLayoutParams();
		params.rightMargin = this.behindOffset;
		this.menuHolder.setLayoutParams(params);
	}

	/** How far (0..1) the menu is faded while it slides in. */
	public void setFadeDegree(float fadeDegree) {
		// This stub does no range check, unlike the library, which throws IllegalStateException
		// for a degree outside 0..1.
		this.fadeDegree = fadeDegree;
	}

	/**
	 * Moves the activity's content into this view and puts this view in its place.
	 */
	public void attachToActivity(Activity activity, int slideStyle) {
		// slideStyle is ignored here and the content view's children are always moved, unlike the
		// library, which takes the decor view's child for SLIDING_WINDOW, throws
		// IllegalArgumentException for any other style and IllegalStateException when the menu is
		// already attached.
		ViewGroup contentParent = (ViewGroup) activity.findViewById(android.R.id.content);
		while (contentParent.getChildCount() > 0) {
			View child = contentParent.getChildAt(0);
			contentParent.removeViewAt(0);
			this.contentHolder.addView(child, child.getLayoutParams());
		}
		contentParent.addView(this, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	/** Inflates the menu layout behind the content. */
	public void setMenu(int layoutResId) {
		this.menuHolder.removeAllViews();
		LayoutInflater.from(getContext()).inflate(layoutResId, this.menuHolder, true);
	}

	public void setOnOpenListener(OnOpenListener listener) {
		this.openListener = listener;
	}

	public void setOnCloseListener(OnCloseListener listener) {
		this.closeListener = listener;
	}

	public boolean isMenuShowing() {
		return this.menuShowing;
	}

	/** Shows the menu when the content is shown, and the content when the menu is. */
	public void toggle() {
		if (this.menuShowing) {
			showContent();
		} else {
			showMenu();
		}
	}

	private void showMenu() {
		this.menuShowing = true;
		this.menuHolder.setVisibility(View.VISIBLE);
		this.menuHolder.setAlpha(1.0F - this.fadeDegree);
		this.menuHolder.animate().alpha(1.0F);
		this.contentHolder.animate().translationX(menuWidth());
		if (this.openListener != null) {
			this.openListener.onOpen();
		}
	}

	private void showContent() {
		this.menuShowing = false;
		this.contentHolder.animate().translationX(0.0F);
		this.menuHolder.setVisibility(View.INVISIBLE);
		if (this.closeListener != null) {
			this.closeListener.onClose();
		}
	}

	private int menuWidth() {
		int width = getWidth();
		if (width == 0) {
			width = getResources().getDisplayMetrics().widthPixels;
		}
		return width - this.behindOffset;
	}

	/**
	 * While the menu is shown, a tap on the content beside it closes it; in full-screen touch
	 * mode a horizontal swipe on the content opens or closes the menu.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			this.downX = event.getX();
			this.downY = event.getY();
			if (this.menuShowing && isOnContent(this.downX)) {
				return true;
			}
			break;
		case MotionEvent.ACTION_MOVE:
			// Only full-screen mode opens the menu by swipe here, and a swipe past the touch slop
			// toggles it all the way at once; in the library the content follows the finger while
			// dragging, and TOUCHMODE_MARGIN opens the menu from a strip at the edge.
			if (this.touchModeAbove == TOUCHMODE_FULLSCREEN) {
				float dx = event.getX() - this.downX;
				float dy = event.getY() - this.downY;
				if (Math.abs(dx) > this.touchSlop && Math.abs(dx) > Math.abs(dy)
						&& (dx > 0) != this.menuShowing) {
					toggle();
					return true;
				}
			}
			break;
		default:
			break;
		}
		return super.onInterceptTouchEvent(event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getActionMasked() == MotionEvent.ACTION_UP && this.menuShowing
				&& isOnContent(event.getX())) {
			showContent();
		}
		return true;
	}

	private boolean isOnContent(float x) {
		return x > menuWidth();
	}
}
