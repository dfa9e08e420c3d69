package com.zalvitec.android.common.task;

import android.os.Handler;
import android.os.Message;

/**
 * Runs on the looper of the thread that created it and passes each message to the owner's
 * handleReply.
 */
public class ReplyHandler extends Handler {

    final TimelySyncMailClient owner;

    protected ReplyHandler(TimelySyncMailClient timelySyncMailTask) {
        this.owner = timelySyncMailTask;
    }

    @Override
    public void handleMessage(Message msg) {
        owner.handleReply(msg);
    }

}
