/*
 * Moves the mail detail header with the body's scroll gestures by changing the header's top
 * padding: negative padding slides it up out of view, and zero restores it. scrollDirection holds
 * the direction of the last scroll event, 1 for upward and 2 for downward. Padding is only
 * adjusted on the second consecutive event in the same direction, so the first event of a new
 * direction passes to the default handling.
 */
package com.zalvitec.android.activity.mail;

import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.zalvitec.android.messenger.R;

class MailDetailScrollListener extends GestureDetector.SimpleOnGestureListener
{
	final MailViewDetailActivity activity;
	/**
	 * 0 before any scroll, 1 after a positive distanceY, and 2 after a negative one.
	 */
	private int scrollDirection;

	public MailDetailScrollListener(MailViewDetailActivity detailActivity)
	{
		super();
		scrollDirection = 0;
		activity = detailActivity;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
	{
		try
		{
			WebView contentWebView = (WebView) activity.findViewById(R.id.mail_view_detail_content_txt);
			LinearLayout messageHeaderView = (LinearLayout) activity.findViewById(R.id.message_view_header_container);

			int paddingTop = messageHeaderView.getPaddingTop();
			if (distanceY > 0)
			{
				//scroll up
				if (scrollDirection == 1)
				{
					int webTop = contentWebView.getTop();
					int webBottom = contentWebView.getBottom();
					int movePadding = -(int) distanceY + paddingTop;
					int headerHeight = messageHeaderView.getHeight();
					Log.i("Dubu Mail Detail", "web view: " + contentWebView.getPaddingTop());
					// While the body's top is below zero and its bottom still clears the header
					// height, the header is pushed up by the drag distance. For example, padding 0
					// and distanceY 12 give padding -12, and the body's vertical scroll is pinned
					// at 0.
					if (webTop > 0 && webBottom >= (headerHeight))
					{
						messageHeaderView.setPadding(0, paddingTop + (-(int) distanceY), 0, 0);
						contentWebView.scrollTo(contentWebView.getScrollX(), 0);
						return true;
					}

					// Once the body's top has gone above its parent's top, the header padding is
					// moved down by that overshoot to compensate.
					if (webTop < 0 )
					{
						messageHeaderView.setPadding(0, -webTop + paddingTop, 0, 0);
						return true;
					}
				}

				scrollDirection = 1;
			}
			else if (distanceY < 0)
			{
				//scroll down
				if (scrollDirection == 2)
				{
					// When scrolling down, a hidden header is only pulled back while the body is
					// scrolled to its top. For example, padding -12 and distanceY -5 give -7. Any
					// positive padding snaps back to 0.
					if (paddingTop < 0)
					{
						int top = contentWebView.getScrollY();
						if (top == 0)
						{
							messageHeaderView.setPadding(0, paddingTop + (-(int) distanceY), 0, 0);
							return true;
						}
					}
					else if (paddingTop > 0)
					{
						messageHeaderView.setPadding(0, 0, 0, 0);
						return true;
					}
				}

				scrollDirection = 2;
			}

			return super.onScroll(e1, e2, distanceX, distanceY);
		}
		catch (Exception ex)
		{
			Log.e("Dubu Mail Detail", "", ex);
			// Returns true after an error, so a failed event is consumed rather than passed on.
			return true;
		}
	}
}
