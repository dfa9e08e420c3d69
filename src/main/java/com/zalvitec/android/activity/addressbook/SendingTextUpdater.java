/*
 * Posted before each send to show the zero-based index shareCount against the selection size. It
 * also resets both the bar and the float progress to 0, so each recipient starts from empty.
 */
package com.zalvitec.android.activity.addressbook;

import com.zalvitec.android.messenger.R;

class SendingTextUpdater implements Runnable {
    final SendFilesTask owner;

    SendingTextUpdater(SendFilesTask owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.owner.sendingText.setText(owner.owner.activity.getString(R.string.sending, owner.owner.activity.shareCount, owner.owner.activity.selectedJids.size()));
        owner.owner.progressBar.setProgress(0);
        owner.owner.progress = 0;
    }
}
