/*
 * Adds pull-to-refresh to a ListView through a four-state machine driven from onTouchEvent. The
 * header is hidden by negative top padding equal to its measured height. While the user drags from
 * the top, that padding follows the finger and the state switches between pull and release.
 * Releasing in the release state, or calling setRefreshing, enters the refreshing state and calls
 * the listener; onRefreshComplete returns to idle and hides the header.
 */
package com.zalvitec.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalvitec.android.messenger.R;

/**
 * A list that is refreshed by pulling it down from its top. A header row is hidden above the first
 * row; pulling shows it, and releasing it once it is fully shown starts the refresh: the listener
 * is told (onLoadMore) and the header stays, with a spinner, until onRefreshComplete().
 */
public class PullToRefreshListView extends ListView {

	/**
	 * Only setState changes the state, and it also sets the header text, spinner and, for idle and
	 * refreshing, the offset.
	 */
	private static final int STATE_IDLE = 0;
	private static final int STATE_PULL = 1;
	private static final int STATE_RELEASE = 2;
	private static final int STATE_REFRESHING = 3;

	/** The finger moves this many pixels for one pixel of header. */
	private static final float PULL_RATIO = 1.7f;

	private LinearLayout headerView;
	private ProgressBar headerProgress;
	private TextView headerText;
	private int headerHeight;

	private int state = STATE_IDLE;
	/**
	 * True while the current gesture began, or has since arrived, at the top of the list, so its
	 * movement drives the header.
	 */
	private boolean tracking = false;
	/**
	 * Touch position from which the pull distance is measured.
	 */
	private float startY;
	private boolean lockScrollWhileRefreshing = true;
	private ListLoadMoreListener refreshListener;

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10,
				context.getResources().getDisplayMetrics());
		headerView = new LinearLayout(context);
		headerView.setOrientation(LinearLayout.HORIZONTAL);
		headerView.setGravity(Gravity.CENTER);
		headerProgress = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
		headerProgress.setVisibility(View.GONE);
		headerView.addView(headerProgress);
		headerText = new TextView(context);
		headerText.setPadding(padding, 0, 0, 0);
		headerText.setText(R.string.pull_to_refresh_pull);
		headerView.addView(headerText);
		headerView.setLayoutParams(new AbsListView.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		// Measured once here, so the hidden offset is known before the first layout.
		headerView.setPadding(0, padding, 0, padding);
		// UNSPECIFIED on both sides lets the header take its natural height, padding included,
		// before it has a parent.
		headerView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		headerHeight = headerView.getMeasuredHeight();
		// Starts hidden: top padding is its bottom padding minus the full height.
		setHeaderOffset(-headerHeight);
		// Not selectable, so it is not focused or clicked like a row.
		addHeaderView(headerView, null, false);
	}

	/**
	 * Top padding of the header: -headerHeight hides it, 0 shows it whole.
	 */
	private void setHeaderOffset(int top) {
		// The bottom padding stays fixed and is added to the top, so a top of -headerHeight pushes
		// the whole header above the list.
		int padding = headerView.getPaddingBottom();
		headerView.setPadding(headerView.getPaddingLeft(), top + padding,
				headerView.getPaddingRight(), padding);
	}

	private void setState(int newState) {
		state = newState;
		switch (newState) {
		case STATE_PULL:
			headerProgress.setVisibility(View.GONE);
			headerText.setText(R.string.pull_to_refresh_pull);
			break;
		case STATE_RELEASE:
			headerProgress.setVisibility(View.GONE);
			headerText.setText(R.string.pull_to_refresh_release);
			break;
		case STATE_REFRESHING:
			headerProgress.setVisibility(View.VISIBLE);
			headerText.setText(R.string.pull_to_refresh_refreshing);
			setHeaderOffset(0);
			break;
		default:
			headerProgress.setVisibility(View.GONE);
			headerText.setText(R.string.pull_to_refresh_pull);
			setHeaderOffset(-headerHeight);
			break;
		}
	}

	private boolean isAtTop() {
		if (getFirstVisiblePosition() != 0) {
			return false;
		}
		View first = getChildAt(0);
		// An empty list counts as at the top; otherwise the first row must not be scrolled up past
		// the list's top padding.
		return first == null || first.getTop() >= getListPaddingTop();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// When locked, returning true without passing the event on makes the list ignore every
		// touch.
		if (state == STATE_REFRESHING) {
			// While refreshing, the list may be locked against scrolling.
			return lockScrollWhileRefreshing || super.onTouchEvent(event);
		}
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// A gesture tracks from its start only when the list is already at the top.
			tracking = isAtTop();
			startY = event.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			// A drag that begins lower down starts tracking once the list reaches the top,
			// measuring from there so the header does not jump.
			if (!tracking && isAtTop()) {
				tracking = true;
				startY = event.getY();
			}
			if (tracking) {
				// The header moves 1/1.7 of the finger's distance: with a 60-pixel header, a
				// 136-pixel drag gives 80, past the height, so release; a 51-pixel drag gives 30,
				// staying in pull with 30 pixels showing.
				int pulled = (int) ((event.getY() - startY) / PULL_RATIO);
				if (pulled > 0) {
					setHeaderOffset(pulled - headerHeight);
					setState(pulled >= headerHeight ? STATE_RELEASE : STATE_PULL);
					// Keeps the list at its first row while the header grows.
					setSelection(0);
					// The move is consumed so the list does not also scroll.
					return true;
				} else if (state != STATE_IDLE) {
					// Dragging back above the start point hides the header again.
					setState(STATE_IDLE);
				}
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			tracking = false;
			// Only a lift in the release state refreshes; a cancel never does.
			if (state == STATE_RELEASE && event.getAction() == MotionEvent.ACTION_UP) {
				setRefreshing();
				return true;
			} else if (state == STATE_PULL) {
				setState(STATE_IDLE);
			}
			break;
		default:
			break;
		}
		return super.onTouchEvent(event);
	}

	/**
	 * Shows the refreshing header and tells the listener, as a completed pull does. Does nothing
	 * while a refresh is already running.
	 */
	public void setRefreshing() {
		if (state == STATE_REFRESHING) {
			return;
		}
		setState(STATE_REFRESHING);
		if (refreshListener != null) {
			refreshListener.onLoadMore(this);
		}
	}

	/**
	 * Ends the refresh and hides the header again.
	 */
	public void onRefreshComplete() {
		setState(STATE_IDLE);
	}

	public boolean isRefreshing() {
		return state == STATE_REFRESHING;
	}

	public void setLockScrollWhileRefreshing(boolean lock) {
		this.lockScrollWhileRefreshing = lock;
	}

	public void setOnRefreshListener(ListLoadMoreListener listener) {
		this.refreshListener = listener;
	}
}
