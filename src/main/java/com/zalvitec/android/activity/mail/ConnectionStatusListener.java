/*
 * Receives roster-state callbacks and forwards each one to the activity's handler as a
 * ConnectionStatusRunnable carrying both flags. checkRosterConnection therefore runs on that
 * handler's thread, not on the calling thread.
 */
package com.zalvitec.android.activity.mail;

import com.zalvitec.android.messenger.XmppRosterCallbackStub;

class ConnectionStatusListener extends XmppRosterCallbackStub {
    final MailManagerActivity activity;

    ConnectionStatusListener(MailManagerActivity mailActivity) {
        activity = mailActivity;
    }

    @Override
    public void onRosterUpdated(boolean result, boolean waitForConnection) {
        // Not called from UI thread here!
        activity.handler.post(new ConnectionStatusRunnable(this, result, waitForConnection));
    }
}
