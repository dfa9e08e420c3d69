/*
 * Posted by the send worker after an abort that was not a user cancel. It fills resultDialog with
 * cancel or error text and shows it, so the user learns why the share stopped.
 */
package com.zalvitec.android.activity.addressbook;

import com.zalvitec.android.messenger.R;

class ShowResultDialogTask implements Runnable {
    final SendFilesTask owner;

    ShowResultDialogTask(SendFilesTask owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        // Both flags are set on each run before any text, so the outcome dialog can't be dismissed
        // by a touch outside it.
        owner.owner.activity.resultDialog.setCanceledOnTouchOutside(false);
        owner.owner.activity.resultDialog.setCancelable(false);
        // shareStatus is the last status received. 2 shows the cancel text; anything else
        // shows the error text, including -1 for a missing status.
        if (owner.owner.activity.shareStatus == 2) {
            owner.owner.activity.resultDialog.setTitle(owner.owner.activity.getString(R.string.share_file_cancel_dialog_title));
            owner.owner.activity.resultDialog.setMessage(owner.owner.activity.getString(R.string.share_file_cancel_dialog_content));
        } else {
            owner.owner.activity.resultDialog.setTitle(owner.owner.activity.getString(R.string.share_file_error_dialog_title));
            owner.owner.activity.resultDialog.setMessage(owner.owner.activity.getString(R.string.share_file_error_dialog_content));
        }
        owner.owner.activity.resultDialog.show();
        // shareFileMode is cleared only after the dialog is shown, on both the cancel and error
        // paths.
        owner.owner.activity.shareFileMode = false;
    }
}
