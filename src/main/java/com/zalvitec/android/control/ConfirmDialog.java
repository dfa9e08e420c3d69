/*
 * Builds a small confirm dialog in code and routes its two buttons. Both buttons close the dialog,
 * then OK runs onPositive, which tells the listener, and Cancel runs onNegative, which does
 * nothing here. Subclasses change what the buttons do by overriding those two hooks. They reach
 * the views through the protected fields, which are all set once this class's constructor has
 * returned.
 */
package com.zalvitec.android.control;

import android.app.Activity;
import android.app.Dialog;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A dialog with a message, an OK button and a Cancel button. OK closes the dialog and tells the
 * listener; Cancel only closes it. The texts may be changed between two shows.
 */
public class ConfirmDialog extends Dialog implements View.OnClickListener {

	/**
	 * The host activity, used as the context of every view built here and kept for subclasses.
	 */
	protected final Activity activity;
	protected ConfirmDialogListener listener;
	protected TextView messageView;
	protected Button positiveButton;
	protected Button negativeButton;

	public ConfirmDialog(Activity activity, ConfirmDialogListener listener) {
		super(activity);
		this.activity = activity;
		this.listener = listener;
		// A touch outside cancels the dialog without going through onClick, so neither hook runs
		// then.
		setCanceledOnTouchOutside(true);
		// Runs before any subclass constructor body, so the message view and both buttons already
		// exist when a subclass touches them.
		buildContent();
	}

	/**
	 * The message on top, the two buttons in one row below it.
	 */
	private void buildContent() {
		// 12dp in pixels for this screen, e.g. 24px at density 2, used round the dialog and under
		// the message.
		int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12,
				activity.getResources().getDisplayMetrics());

		LinearLayout root = new LinearLayout(activity);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setPadding(padding, padding, padding, padding);

		messageView = new TextView(activity);
		messageView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		messageView.setPadding(0, 0, 0, padding);
		root.addView(messageView, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		LinearLayout buttons = new LinearLayout(activity);
		buttons.setOrientation(LinearLayout.HORIZONTAL);
		positiveButton = new Button(activity);
		positiveButton.setText(android.R.string.ok);
		positiveButton.setOnClickListener(this);
		negativeButton = new Button(activity);
		negativeButton.setText(android.R.string.cancel);
		negativeButton.setOnClickListener(this);
		// Width 0 with weight 1 for both buttons gives each one half of the row, whatever their
		// texts.
		buttons.addView(positiveButton, new LinearLayout.LayoutParams(0,
				ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
		buttons.addView(negativeButton, new LinearLayout.LayoutParams(0,
				ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
		root.addView(buttons, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		setContentView(root);
	}

	public void setMessage(String message) {
		messageView.setText(message);
	}

	/**
	 * The text of the OK button.
	 */
	public void setButtonText(String text) {
		positiveButton.setText(text);
	}

	public Button getPositiveButton() {
		return positiveButton;
	}

	public Button getNegativeButton() {
		return negativeButton;
	}

	protected void onPositive() {
		if (listener != null) {
			listener.onConfirm();
		}
	}

	protected void onNegative() {
	}

	@Override
	public void onClick(View view) {
		// The dialog is dismissed first, so the hook below runs with it already closed.
		dismiss();
		if (view == positiveButton) {
			onPositive();
		} else if (view == negativeButton) {
			onNegative();
		}
	}
}
