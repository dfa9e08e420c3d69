/*
 * Posted by the send worker to copy the dialog's float progress into its bar. The cast truncates,
 * so 47.9 shows as 47.
 */
package com.zalvitec.android.activity.addressbook;

class ProgressUpdater implements Runnable {
    final SendFilesTask owner;

    ProgressUpdater(SendFilesTask owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.owner.progressBar.setProgress((int) owner.owner.progress);
    }
}
