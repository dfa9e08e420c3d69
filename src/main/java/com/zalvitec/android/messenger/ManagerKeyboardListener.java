package com.zalvitec.android.messenger;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.zalvitec.android.utils.ActivityUtils;

/**
 * Infers whether the keyboard is open on each layout pass, stores per-orientation heights, and
 * keeps the chat list at its end.
 */
class ManagerKeyboardListener implements ViewTreeObserver.OnGlobalLayoutListener {
	final MessengerManagerActivity activity;
	private final LinearLayout layout;
	private final Activity hostActivity;
	ManagerKeyboardListener(MessengerManagerActivity activity, LinearLayout layout, Activity hostActivity) {
		this.activity = activity;
		this.layout = layout;
		this.hostActivity = hostActivity;
	}

	@Override
	public void onGlobalLayout() {
		Rect r = new Rect();
		//r will be populated with the coordinates of your view that area still visible.
		layout.getWindowVisibleDisplayFrame(r);

		int screenHeight = activity.getScreenHeight();
		// For example, a screen of 1920 with a visible frame from 75 to 1100 gives 895. Anything
		// above 100 means the keyboard is open.
		int heightDifference = screenHeight - (r.bottom - r.top);
		activity.keyboardOffset = r.top;

		if (heightDifference > 100) {
			// keyboardOpen stays true while the keyboard counts as open.
			activity.keyboardOpen = true;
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
			// Only a height change, as on opening or resizing, triggers emoticon handling and a
			// scroll to the end.
			if (heightDifference != oldSize) {
				// Check if the keyboard was just typed or hiding of its size changed. if typed, the emoticon keyboard needs to be hidden first, or vice versa.
				if (activity.emoticonView != null && activity.emoticonScroll.getVisibility() == View.VISIBLE) {
					activity.emoticonScroll.setVisibility(View.GONE);
					activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
				}

				// When the keyboard shrinks while the popup shows, the keyboard is hidden and the
				// popup is dismissed, then shown again.
				if (heightDifference < oldSize && activity.emoticonPopup != null && activity.emoticonPopup.isShowing()) {
					ActivityUtils.hideKeyboard(hostActivity);
					activity.emoticonPopup.dismiss();
					activity.showEmoticonPopup();
				}
				activity.chatListView.setSelection(activity.chatListView.getCount());
			}

			// lastRowVisible scrolls to the end only on the first open pass, because scrollToBottom
			// is cleared right after.
			if (activity.lastRowVisible && activity.scrollToBottom) {
				activity.chatListView.setSelection(activity.chatListView.getCount());
			}
			activity.scrollToBottom = false;
		} else {
			if (activity.emoticonPopup != null && !activity.emoticonPopup.isShowing() && activity.emoticonScroll.getVisibility() == View.VISIBLE) {
				activity.emoticonScroll.setVisibility(View.GONE);
				activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
			}
			// Rearms the one-time scroll for the next keyboard opening.
			activity.scrollToBottom = true;
			activity.keyboardOpen = false;

			// Records whether the last row was visible while the keyboard was closed.
			if (activity.chatListView.getLastVisiblePosition() == activity.chatListView.getCount()-1) {
				activity.lastRowVisible = true;
			} else {
				activity.lastRowVisible = false;
			}
		}
	}
}
