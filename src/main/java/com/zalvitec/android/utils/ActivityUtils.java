/*
 * Static helpers that show or hide the soft keyboard and finish an activity along with its
 * parents.
 */
package com.zalvitec.android.utils;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * Helpers for screens: the soft keyboard and finishing.
 */
public class ActivityUtils {

	/**
	 * Hides the soft keyboard from whichever view of the activity has the focus.
	 */
	public static void hideKeyboard(Activity activity) {
		View focused = activity.getCurrentFocus();
		if (focused == null) {
			// Falls back to the decor view so there is still a window token to hide the keyboard
			// from when nothing has focus.
			focused = activity.getWindow().getDecorView();
		}
		setSoftKeyboardVisibility(View.GONE, activity, focused);
	}

	/**
	 * Shows the soft keyboard for the view when visibility is View.VISIBLE, otherwise hides it.
	 */
	public static void setSoftKeyboardVisibility(int visibility, Activity activity, View view) {
		InputMethodManager manager = (InputMethodManager) activity
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Returns silently when there is no input method service or no view.
		if (manager == null || view == null) {
			return;
		}
		if (visibility == View.VISIBLE) {
			// The view takes focus first, because showSoftInput opens the keyboard for a focused
			// view.
			view.requestFocus();
			manager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
		} else {
			manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	/**
	 * Finishes the activity together with the activities that embed it (its parents).
	 */
	public static void finishAll(Activity activity) {
		// Walks up getParent() until it is null; each activity in the chain is finished, starting
		// with the one passed in.
		for (Activity current = activity; current != null; current = current.getParent()) {
			current.finish();
		}
	}
}
