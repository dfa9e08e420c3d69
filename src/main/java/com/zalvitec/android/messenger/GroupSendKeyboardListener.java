/*
 * Measures the soft keyboard on each layout pass of the group-send screen. Keyboard height is
 * taken as the screen height minus the visible frame's height. Above 100 it is stored per
 * orientation on the activity and in preferences, and a changed height hides the emoticon view
 * while emoticonMode is 0.
 */
package com.zalvitec.android.messenger;

import android.graphics.Rect;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.ScrollView;

class GroupSendKeyboardListener implements ViewTreeObserver.OnGlobalLayoutListener {
	private final LinearLayout layout;
	final GroupMessageSendActivity activity;
	GroupSendKeyboardListener(GroupMessageSendActivity activity, LinearLayout layout) {
		this.activity = activity;
		this.layout = layout;
	}

	@Override
	public void onGlobalLayout() {
		Rect r = new Rect();
		layout.getWindowVisibleDisplayFrame(r);
		int screenHeight = activity.getScreenHeight();
		// For example, screen 1920 with visible frame top 75 and bottom 1100 gives 1920 - 1025 =
		// 895.
		int heightDifference = screenHeight - (r.bottom - r.top);
		activity.keyboardOffset = r.top;
		Log.i("Keyboard Size", "Size: " + heightDifference);
		ScrollView emoticonView = (ScrollView) activity.findViewById(R.id.messenger_compose_emoticon_content);
		// Differences of 100 or less count as no keyboard and change nothing beyond
		// keyboardOffset.
		if (heightDifference > 100) {
			int oldSize = -1;
			if (activity.isLandscape) {
				oldSize = activity.landscapeKeyboardHeight;
				activity.landscapeKeyboardHeight = heightDifference;
				activity.preferencesEditor.putInt("landcape_keyboard_size", activity.landscapeKeyboardHeight);
				activity.preferencesEditor.commit();
			} else {
				oldSize = activity.portraitKeyboardHeight;
				activity.portraitKeyboardHeight = heightDifference;
				activity.preferencesEditor.putInt("portrait_keyboard_sise", activity.portraitKeyboardHeight);
				activity.preferencesEditor.commit();
			}

			// oldSize is the value before this pass, so an unchanged height leaves the emoticon
			// view alone.
			if (heightDifference != oldSize && activity.emoticonMode == 0) {
				activity.setEmoticonVisibility(View.GONE);
			}
		}
	}
}
