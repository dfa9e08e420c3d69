/*
 * Merges a batch of incoming messages into the adapter. Messages flagged deleted that are already
 * held are removed through removeMessages, unknown ones go to the host's onMessagesAdded, and
 * known ones are passed with their held match to copyMessage. Unlike MailListSyncTask, it calls
 * onMessagesAdded even with an empty list, and it calls notifyDataSetChanged when any held message
 * was copied. Any exception is logged and ends the run.
 */
package com.zalvitec.android.mail.adapter;

import android.util.Log;

import com.zalvitec.android.bizbean.mail.MessageInfo;
import com.zalvitec.android.config.mail.MessageFlag;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

class MailListUpdateTask implements Runnable {
    final MailListAdapter adapter;
    private final List messages;
    private final boolean refresh;

    MailListUpdateTask(MailListAdapter adapter, List messages, boolean refresh) {
        this.adapter = adapter;
        this.messages = messages;
        this.refresh = refresh;
    }

    @Override
    public void run() {
        try
        {
            List onAddMessages = new ArrayList();
            List onRemoveMessages = new ArrayList();
            List repliedMessage = new ArrayList();
            MessageInfo curMessage = null;
            // Only the copy branch sets this, so a batch of only new and deleted messages triggers
            // no notifyDataSetChanged here.
            boolean hasChanged = false;

            for (Iterator iterator = this.messages.iterator(); iterator.hasNext(); )
            {
                MessageInfo message = (MessageInfo)iterator.next();
                curMessage = this.adapter.findMessage(message);
                if (message.isSet(MessageFlag.DELETED)) {
                    if (curMessage != null) {
                        onRemoveMessages.add(curMessage);
                    }
                } else if (curMessage == null) {
                    onAddMessages.add(message);
                } else {
                    this.adapter.copyMessage(message, curMessage);
                    hasChanged = true;
                }
            }

            if (!onRemoveMessages.isEmpty()) {
                this.adapter.removeMessages(onRemoveMessages);
            }
            this.adapter.host.onMessagesAdded(onAddMessages, this.refresh);
            if (hasChanged)
                this.adapter.self.notifyDataSetChanged();
        }
        catch (Exception e)
        {
            Log.e("Acme Mail List", e.getMessage(), e);
        }
    }
}
