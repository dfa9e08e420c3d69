/*
 * Single callback that a confirm dialog calls after its OK button has closed it.
 */
package com.zalvitec.android.control;

/**
 * Told when the user presses the OK button of a ConfirmDialog or a DeleteConfirmDialog.
 */
public interface ConfirmDialogListener {
	void onConfirm();
}
