package com.zalvitec.android.activity.addressbook;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Sends sharedFilePath to each selected jid in turn. sendAborted must be false at the start,
 * since nothing here clears it. An empty selection goes straight to the success dialog.
 */
class SendFilesTask implements Runnable {
    final ShareFileDialog owner;

    SendFilesTask(ShareFileDialog owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        int shareCount = 0;
        while (shareCount < owner.activity.selectedJids.size()) {
            owner.activity.shareCount = shareCount;
            owner.activity.handler.post(new SendingTextUpdater(this));
            // A fresh list per recipient means ids from earlier recipients are never matched or
            // resent.
            owner.activity.receivedIds = Collections.synchronizedList(new ArrayList<Long>());
            owner.activity.chatSession.sendMessage(owner.activity.selectedJids.get(shareCount), owner.activity.sharedFilePath, -111);
            // Poll until every attachment reported success or the send was aborted
            while (!owner.activity.sendAborted) {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (owner.activity.finishedCount == owner.activity.attachmentPaths.size()) {
                    owner.activity.finishedCount = 0;
                    // From 0 in steps of 5, the bar reaches 105 after 21 steps, about 2.1 seconds.
                    while (owner.progress <= 100) {
                        try {
                            Thread.sleep(100);
                            owner.progress += 5;
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        owner.activity.handler.post(new ProgressUpdater(this));
                    }
                    break;
                }
            }
            if (!owner.activity.sendAborted) {
                owner.activity.handler.post(new SendingIndexUpdater(this));
                shareCount++;
            } else {
                // A copy taken in one step, since the id receiver adds to the list meanwhile.
                for (long id : new ArrayList<Long>(owner.activity.receivedIds)) {
                    owner.activity.chatSession.sendMessageById(id, 0, "", owner.activity.selectedJids.get(shareCount));
                }
                break;
            }

        }
        // After a cancel the receivers are already unregistered, so unregisterReceiver throws and
        // the catch ends the task here.
        try {
            owner.activity.unregisterReceiver(owner.activity.shareStatusReceiver);
            owner.activity.unregisterReceiver(owner.activity.shareIdReceiver);
            owner.activity.unbindMessengerService();
            if (!owner.activity.sendAborted) {
                Thread.sleep(200);
                owner.progressDialog.dismiss();
                owner.activity.handler.post(new ShowSuccessDialogTask(this));
            } else {
                // A null resultDialog means the user cancelled, so no result dialog is shown.
                if (owner.activity.resultDialog != null) {
                    owner.progressDialog.dismiss();
                    owner.activity.handler.post(new ShowResultDialogTask(this));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
