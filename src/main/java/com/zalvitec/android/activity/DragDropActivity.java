/*
 * Lets the user drag a layout sideways with a finger to uncover what lies beneath it, then
 * finishes the move with a slide animation. onCreate attaches one touch listener to both the
 * moving layout and the mail list, and caps horizontal travel at 80% of the screen width. onTouch
 * decides on the first move of each gesture whether it is a horizontal drag or a vertical scroll.
 * A drag shifts the layout's left margin; scrolls and taps are passed on to the list. On release
 * it calls slideOpen or slideClose, and the static dragging flag records which of the two ran
 * last.
 */
package com.zalvitec.android.activity;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.zalvitec.android.messenger.R;

public class DragDropActivity extends BaseActivity implements
		View.OnClickListener, View.OnTouchListener {

	/**
	 * STATE_NONE means no direction has been chosen since the last down or up; ACTION_MOVE
	 * replaces it with STATE_DRAG or STATE_SCROLL.
	 */
	private static int STATE_NONE = -1;
	private static int STATE_DRAG = 1;
	private static int STATE_SCROLL = 2;

	View dragView;
	private View layoutView;
	/**
	 * Set by slideOpen and cleared by slideClose, so each call runs only once until the other one
	 * runs. Being static, it is shared by every instance.
	 */
	public static boolean dragging = false;
	private int gestureState = STATE_NONE;
	/**
	 * Set in onCreate to 80% of the display width; for example, 1080 px gives 864. It is the
	 * largest left margin a drag may reach.
	 */
	private int maxWidth;
	private int upX;
	private int downX;
	/**
	 * Raw x of the last move step that was taken into account; each move shifts the margin by
	 * currentX minus this value.
	 */
	private float lastTouchX;
	private long downTime;
	private long eventTime;
	private String logTag = "Drag Drop";
	private int downRawY;
	private FrameLayout.LayoutParams currentParams = null;
	/**
	 * Cleared when a move happens with both the finger and the down point at or past maxWidth; the
	 * following up then skips the animation.
	 */
	private boolean canDrag;

	/**
	 * Does nothing while already open, so repeated releases do not restart the animation.
	 */
	public void slideOpen(float currentPosition, long duration) {
		if (!dragging) {
			dragging = true;
			SlideAnimator.slideOut(this, layoutView, dragView, currentPosition,
					duration);
		}
	}

	public void slideClose(float currentPosition, long duration) {
		if (dragging) {
			dragging = false;
			SlideAnimator.slideIn(this, layoutView, dragView, currentPosition,
					duration);
		}
	}

	@Override
	public void onClick(View view) {
		Log.i(logTag, "click on " + view.getId());
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.drag_drop_frame);

		layoutView = findViewById(R.id.layoutToMove);
		layoutView.setOnTouchListener(this);
		// The list fills the frame and takes its touches first; onTouch hands them back to it.
		findViewById(R.id.mail_list).setOnTouchListener(this);

		WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		maxWidth = (int) (windowManager.getDefaultDisplay().getWidth() * 0.8f);
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		// Raw screen coordinates stay steady while the layout itself moves under the finger, which
		// view-relative coordinates would not.
		int currentX = (int) event.getRawX();
		int currentY = (int) event.getRawY();

		eventTime = System.currentTimeMillis();

		int action = event.getAction();
		switch (action & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			this.downX = currentX;
			this.downRawY = currentY;
			downTime = System.currentTimeMillis();
			lastTouchX = event.getRawX();
			canDrag = true;
			gestureState = STATE_NONE;
			// onTouch always returns true, so the list would see nothing unless each event is
			// handed to it here; the down lets it start tracking a tap or scroll.
			if (view.getId() == R.id.mail_list) {
				view.onTouchEvent(event);
			}
			break;

		case MotionEvent.ACTION_UP:
			upX = currentX;
			if (gestureState == STATE_DRAG) {
				if (canDrag) {
					FrameLayout.LayoutParams currentParams = (FrameLayout.LayoutParams) layoutView
							.getLayoutParams();
					// Speed times remaining distance: elapsed/range is milliseconds per pixel,
					// scaled by the distance still left to maxWidth. For example, 200 ms over 100
					// px with maxWidth 864 gives 2 × 764 = 1528 ms.
					long elapsed = eventTime - downTime;
					float range = Math.abs(currentX - downX);
					double duration = Math.abs((double) (elapsed / range)
							* (int) (maxWidth - range));

					float currentPosition = currentParams.leftMargin;
					if (currentX - lastTouchX + currentPosition > 0
							&& currentX - lastTouchX + currentPosition < maxWidth
							|| downX < maxWidth
							|| downX > maxWidth / 2) {

						// The net horizontal travel from down to up chooses the direction:
						// rightward opens, anything else closes.
						if (upX > downX) {
							// animate slide open
							slideOpen(currentPosition, (long) duration);
						} else {
							// animate slide close
							slideClose(currentPosition, (long) duration);
						}

						currentParams.leftMargin = -3;
						layoutView.setLayoutParams(currentParams);
					}
				}
			} else {
				// The gesture was not a drag, so the up goes to the list and lets its tap or
				// scroll complete.
				if (view.getId() == R.id.mail_list) {
					view.onTouchEvent(event);
				}
			}
			gestureState = STATE_NONE;
			break;

		case MotionEvent.ACTION_MOVE:

			// The direction is fixed once per gesture, from the first move after the down. More
			// vertical than horizontal travel means a scroll; a tie counts as a drag.
			if (gestureState == STATE_NONE) {
				int deltaX = (int) event.getRawX() - this.downX;
				int deltaY = (int) event.getRawY() - this.downRawY;

				if (Math.abs(deltaY) > Math.abs(deltaX)) {
					gestureState = STATE_SCROLL;
				} else {
					gestureState = STATE_DRAG;
				}
			}

			if (gestureState == STATE_DRAG) {
				currentParams = (FrameLayout.LayoutParams) layoutView
						.getLayoutParams();
				float currentPosition = currentParams.leftMargin;
				Log.i(logTag, "on move");
				float stepX = currentX - lastTouchX;

				// A move is applied only while the finger or its starting point lies left of
				// maxWidth; otherwise canDrag is cleared.
				if (event.getRawX() < maxWidth || this.downX < maxWidth) {
					// The new margin must stay within 0..maxWidth. An out-of-range step is
					// dropped, but lastTouchX still advances, so the overshoot is not added to
					// later steps.
					if (currentPosition + stepX >= 0
							&& currentPosition + stepX <= maxWidth) {
						int width = (int) (currentPosition + (currentX - lastTouchX));
						Log.i(logTag, "new width: " + width);
						// New params keep the layout's current size with top gravity, and
						// bringToFront keeps it drawn above its siblings while it moves.
						FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
								layoutView.getWidth(), layoutView.getHeight());
						layoutParams.gravity = Gravity.TOP;
						layoutParams.leftMargin = width;
						layoutView.bringToFront();
						layoutView.setLayoutParams(layoutParams);
						lastTouchX = currentX;
					} else {
						lastTouchX = currentX;
					}
					canDrag = true;
				} else {
					canDrag = false;
				}
			} else {
				if (view.getId() == R.id.mail_list) {
					view.onTouchEvent(event);
				}
			}

			break;
		}
		// Every event is consumed, which is why list events are forwarded by hand above.
		return true;
	}
}
