/*
 * Waits for MessengerState.mode to be 1 before asking the list controller for a refresh, and
 * checks again every 500 ms until then.
 */
package com.zalvitec.android.activity.mail;

import com.zalvitec.android.messenger.MessengerState;

class PollRunnable implements Runnable {
    final MailListObserver poller;

    PollRunnable(MailListObserver mailListObserver) {
        poller = mailListObserver;
    }

    @Override
    public void run() {
        // Drops any pending copy first, so at most one poll stays queued on the handler.
        poller.controller.handler.removeCallbacks(poller.pollRunnable);
        if (MessengerState.mode == 1) {
            poller.controller.enqueueRefresh();
        }
        else {
            poller.controller.handler.postDelayed(poller.pollRunnable, 500L);
        }
    }
}
