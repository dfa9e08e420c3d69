/*
 * Reuses ConfirmDialog and overrides its two button hooks. In two-action mode both buttons go to
 * the chat screen instead of the listener; otherwise OK behaves as in the parent class.
 */
package com.zalvitec.android.control;

import android.app.Activity;
import android.view.View;

import com.zalvitec.android.messenger.MessengerManagerActivity;

/**
 * The confirm dialog of the delete, empty and cancel actions. Built three ways:
 * <ul>
 * <li>(activity): a notice with a single OK button that only closes it;</li>
 * <li>(activity, listener): OK tells the listener, Cancel closes;</li>
 * <li>(activity, null, true): two answers; the positive and negative buttons are handed to the
 * chat screen's onDialogPositive / onDialogNegative (resend or delete, accept or reject).</li>
 * </ul>
 */
public class DeleteConfirmDialog extends ConfirmDialog {

	private final boolean twoActions;

	public DeleteConfirmDialog(Activity activity) {
		this(activity, null, false);
	}

	public DeleteConfirmDialog(Activity activity, ConfirmDialogListener listener) {
		this(activity, listener, false);
	}

	public DeleteConfirmDialog(Activity activity, ConfirmDialogListener listener,
			boolean twoActions) {
		// The parent constructor has already built the buttons, so negativeButton can be hidden
		// below.
		super(activity, listener);
		this.twoActions = twoActions;
		// A plain notice has nothing to cancel.
		if (listener == null && !twoActions) {
			negativeButton.setVisibility(View.GONE);
		}
	}

	public void setContent(String content) {
		setMessage(content);
	}

	public void setPositiveText(String text) {
		positiveButton.setText(text);
	}

	public void setNegativeText(String text) {
		negativeButton.setText(text);
	}

	@Override
	protected void onPositive() {
		// In two-action mode the listener is never called, and on any other activity OK only
		// closes the dialog.
		if (twoActions) {
			if (activity instanceof MessengerManagerActivity) {
				((MessengerManagerActivity) activity).onDialogPositive();
			}
		} else {
			super.onPositive();
		}
	}

	@Override
	protected void onNegative() {
		// Outside two-action mode Cancel only closes the dialog, as in the parent.
		if (twoActions && activity instanceof MessengerManagerActivity) {
			((MessengerManagerActivity) activity).onDialogNegative();
		}
	}
}
