/*
 * Background loop that reloads the last conversation each time a request arrives on the
 * controller's refreshQueue, then passes the result to onConversationLoaded. stopUpdates sets a
 * flag and queues a token, which wakes the blocked loop so it exits before loading again.
 */
package com.zalvitec.android.activity.mail;

import com.zalvitec.android.bizbean.messenger.ConversationInfo;
import com.zalvitec.android.common.CompatAsyncTask;

class ConversationUpdater extends CompatAsyncTask {
    final MailListController owner;
    private boolean cancelled = false;

    ConversationUpdater(MailListController controller) {
        owner = controller;
    }

    protected Void runUpdates(Void... params) {
        Thread.currentThread().setName("UpdateLastConversation");
        while (true) {
            try {
                try {
                    // Blocks until a request arrives. Clearing the queue afterwards merges a burst
                    // into one load: if three requests are queued during a load, only one more
                    // load follows.
                    owner.refreshQueue.take();
                    owner.refreshQueue.clear();
                }
                catch (NullPointerException e) {
                    break;
                }
                if (cancelled) {
                    break;
                }
                // Any exception from loading or delivering is swallowed, so the loop goes back to
                // waiting for the next request.
                ConversationInfo cInfo = owner.loadConversation();
                owner.onConversationLoaded(cInfo);
            }
            catch (Exception e) {
                // keep waiting for the next refresh request
            }
        }
        return null;
    }

    public void stopUpdates() {
        cancelled = true;
        // Adding any element wakes take(). The flag is set first, so the woken loop sees it and
        // breaks.
        owner.refreshQueue.add(1);
        // in order to kill the thread
    }

    @Override
    protected Object doInBackground(Object... params) {
        return runUpdates((Void[]) params);
    }
}
