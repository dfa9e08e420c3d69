package com.zalvitec.android.common.task;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Runs on the main looper and passes each message to the owner's handleReply.
 */
public class ReplyHandler extends Handler {

    final TimelySyncMailClient owner;

    protected ReplyHandler(TimelySyncMailClient client) {
        // the client is made on the IntentService's worker thread, which has no looper
        super(Looper.getMainLooper());
        this.owner = client;
    }

    @Override
    public void handleMessage(Message msg) {
        owner.handleReply(msg);
    }

}
