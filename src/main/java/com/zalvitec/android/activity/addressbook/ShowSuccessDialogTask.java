/*
 * Posted once every recipient was sent without an abort, or at once for an empty selection. It
 * fills resultDialog, which was created when the send dialog opened, with success text, shows it
 * and clears shareFileMode.
 */
package com.zalvitec.android.activity.addressbook;

import com.zalvitec.android.messenger.R;

class ShowSuccessDialogTask implements Runnable {
    final SendFilesTask owner;

    ShowSuccessDialogTask(SendFilesTask owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.owner.activity.resultDialog.setCanceledOnTouchOutside(false);
        owner.owner.activity.resultDialog.setCancelable(false);
        owner.owner.activity.resultDialog.setTitle(owner.owner.activity.getString(R.string.share_file_dialog_title));
        owner.owner.activity.resultDialog.setMessage(owner.owner.activity.getString(R.string.share_file_dialog_content));
        owner.owner.activity.resultDialog.show();
        owner.owner.activity.shareFileMode = false;
    }
}
