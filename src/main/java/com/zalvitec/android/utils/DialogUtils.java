/*
 * Shows text to the user in two ways: a modal dialog whose only button has a null listener, so
 * pressing OK just closes it, and a short toast that blocks nothing.
 */
package com.zalvitec.android.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.Toast;

/**
 * Messages shown to the user.
 */
public class DialogUtils {

	/**
	 * Shows the message in a dialog that the user closes with OK. The context must be an activity.
	 */
	public static void showMessage(Context context, String message) {
		new AlertDialog.Builder(context)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, null)
				.show();
	}

	/**
	 * Shows the message briefly without blocking the screen, so the next key or touch still reaches
	 * the activity (e.g. "press back again to exit").
	 */
	public static void showAlert(Context context, String message) {
		Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
	}
}
