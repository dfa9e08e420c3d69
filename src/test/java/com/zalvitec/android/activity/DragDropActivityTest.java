/*
 * Sends synthetic touch events to the list and reads the frame's position as its left margin.
 * During a drag the margin follows the x distance from the down event: 10 to 60 gives 50 and 10 to
 * 150 gives 140. After the release, the main looper is run forward a second so the slide finishes.
 * The closed position is asserted as -3, not 0.
 */
package com.zalvitec.android.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.zalvitec.android.messenger.R;

/**
 * The drag-and-drop frame: it moves by as much as a sideways drag on its list, slides open to 80% of
 * the screen when let go after a drag to the right, and back when let go after a drag to the left.
 */
@RunWith(RobolectricTestRunner.class)
public class DragDropActivityTest {

	/**
	 * Down time and event time are both now, y is fixed at 100, and the meta state is 0; only the
	 * x coordinate matters here.
	 */
	private static void touch(View view, int action, float x) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, 100, 0));
	}

	/**
	 * The frame's position is its left margin, which only exists when the frame sits in a
	 * FrameLayout.
	 */
	private static int left(View frame) {
		return ((FrameLayout.LayoutParams) frame.getLayoutParams()).leftMargin;
	}

	@Test
	public void frameFollowsTheDragAndSlidesOpenAndClosed() {
		DragDropActivity activity = Robolectric.buildActivity(DragDropActivity.class).setup().get();
		View frame = activity.findViewById(R.id.layoutToMove);
		View list = activity.findViewById(R.id.mail_list);
		// The open position, truncated to an int: on a display 480 wide it is 384.
		int open = (int) (activity.getWindowManager().getDefaultDisplay().getWidth() * 0.8f);

		touch(list, MotionEvent.ACTION_DOWN, 10);
		touch(list, MotionEvent.ACTION_MOVE, 60);
		assertEquals(50, left(frame));
		touch(list, MotionEvent.ACTION_MOVE, 150);
		assertEquals(140, left(frame));
		touch(list, MotionEvent.ACTION_UP, 150);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(open, left(frame));

		// The second drag starts with the frame open. Going from 200 to 150 moves it 50 to the
		// left of open, and letting go after the leftward drag closes it.
		touch(list, MotionEvent.ACTION_DOWN, 200);
		touch(list, MotionEvent.ACTION_MOVE, 150);
		assertEquals(open - 50, left(frame));
		touch(list, MotionEvent.ACTION_UP, 150);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(-3, left(frame));
	}
}
