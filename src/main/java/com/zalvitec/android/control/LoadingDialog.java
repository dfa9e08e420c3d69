/*
 * A non-cancellable progress dialog that shows itself at the end of its constructor, so creating
 * one also shows it; close() is the matching guarded dismiss.
 */
package com.zalvitec.android.control;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalvitec.android.messenger.R;

/**
 * The wait dialog of a server call. It shows itself when built and stays until close() or
 * dismiss(). The type picks the text: 0 signing in, 1 sending a mail, 2 saving a draft.
 */
public class LoadingDialog extends Dialog {

	public LoadingDialog(Context context, int type) {
		super(context);
		// Back and outside touches are ignored; only close() or dismiss() end it.
		setCancelable(false);
		setCanceledOnTouchOutside(false);

		int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16,
				context.getResources().getDisplayMetrics());
		LinearLayout content = new LinearLayout(context);
		content.setOrientation(LinearLayout.HORIZONTAL);
		content.setGravity(Gravity.CENTER_VERTICAL);
		content.setPadding(padding, padding, padding, padding);
		content.addView(new ProgressBar(context));
		TextView message = new TextView(context);
		message.setPadding(padding, 0, 0, 0);
		message.setText(getMessageRes(type));
		content.addView(message);
		setContentView(content);

		// A finishing screen has no window to show the dialog in.
		if (!(context instanceof Activity) || !((Activity) context).isFinishing()) {
			// Any exception from show() is logged instead of thrown, so the caller still gets the
			// dialog object.
			try {
				show();
			} catch (Exception e) {
				Log.e("Dubu Loading", "", e);
			}
		}
	}

	/**
	 * Type 0 and any unknown type fall back to the sign-in text.
	 */
	private static int getMessageRes(int type) {
		switch (type) {
		case 1:
			return R.string.loading_dialog_send;
		case 2:
			return R.string.loading_dialog_draft;
		default:
			return R.string.loading_dialog_login;
		}
	}

	/**
	 * Closes the dialog if it is still showing.
	 */
	public void close() {
		// Closing a dialog that never showed, or is already gone, does nothing, and a failing
		// dismiss is only logged.
		if (isShowing()) {
			try {
				dismiss();
			} catch (Exception e) {
				Log.e("Dubu Loading", "", e);
			}
		}
	}
}
