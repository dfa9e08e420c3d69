/*
 * Posted after each successful send to show shareCount plus one against the selection size. With 3
 * recipients, the first success passes 1 and 3.
 */
package com.zalvitec.android.activity.addressbook;

import com.zalvitec.android.messenger.R;

class SendingIndexUpdater implements Runnable {
    final SendFilesTask owner;

    SendingIndexUpdater(SendFilesTask owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.owner.sendingText.setText(owner.owner.activity.getString(R.string.sending, owner.owner.activity.shareCount + 1, owner.owner.activity.selectedJids.size()));
    }
}
