package com.zalvitec.android.activity.mail;

import android.graphics.Rect;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.zalvitec.android.messenger.R;

/**
 * Estimates the keyboard height from the visible frame. Example: a root of 1920 and a frame from
 * 72 to 1100 gives 1920 - 1028 = 892.
 */
class KeyboardLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
	final MailComposeActivity activity;
	private final RelativeLayout mainLayout;

	KeyboardLayoutListener(final MailComposeActivity activity,
			final RelativeLayout mainLayout) {
		this.activity = activity;
		this.mainLayout = mainLayout;

	}

	@Override
	public void onGlobalLayout() {
		Rect r = new Rect();
		mainLayout.getWindowVisibleDisplayFrame(r);

		int screenHeight = mainLayout.getRootView().getHeight();

		int keypadHeight = screenHeight - (r.bottom - r.top);
		// Stores the frame's top offset, not the keypad height.
		activity.keyboardHeight = r.top; 
		Log.i("Keyboard Size", "Size: " + keypadHeight);

		if (activity.contentFocused) {
			
			// Recorded only while the emoticon panel is hidden and above 100 px, so small gaps do
			// not count as a keyboard.
			if (((ScrollView) activity
					.findViewById(R.id.mail_compose_emoticon_content))
					.getVisibility() == View.GONE
					&& keypadHeight > 100) {
				activity.screenHeight = keypadHeight;
			}

		}
	}
}
