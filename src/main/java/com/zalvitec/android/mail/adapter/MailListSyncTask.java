/*
 * Merges a batch of incoming messages into the adapter's list. Messages flagged deleted that are
 * already held are removed from adapter.messages directly, and unknown ones go to the host as
 * additions. Known ones are passed with their held match to copyMessage. The host is called only
 * when there is something to add, and no data-set change is signalled here.
 */
package com.zalvitec.android.mail.adapter;

import com.zalvitec.android.bizbean.mail.MessageInfo;
import com.zalvitec.android.config.mail.MessageFlag;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

class MailListSyncTask implements Runnable {
    final MailListAdapter adapter;
    private final List messages;
    private final boolean refresh;

    MailListSyncTask(MailListAdapter adapter, List messages, boolean refresh){
        this.adapter = adapter;
        this.messages = messages;
        this.refresh = refresh;
    }

    @Override
    public void run()
    {
        List onAddMessages = new ArrayList();
        List onRemoveMessages = new ArrayList();
        MessageInfo curMessage = null;

        // For example, a batch holding a deleted message that is held, a new message and a known
        // message removes one, adds one and copies one.
        for (Iterator iterator = messages.iterator(); iterator.hasNext(); )
        {
            MessageInfo message = (MessageInfo)iterator.next();
            curMessage = adapter.findMessage(message);
            if (message.isSet(MessageFlag.DELETED)) {
                if (curMessage != null) {
                    onRemoveMessages.add(curMessage);
                }
            } else if (curMessage == null) {
                onAddMessages.add(message);
            } else {
                adapter.copyMessage(message, curMessage);
            }
        }

        if (!onRemoveMessages.isEmpty()) {
            adapter.messages.removeAll(onRemoveMessages);
        }
        if (!onAddMessages.isEmpty())
            adapter.host.onMessagesAdded(onAddMessages, refresh);
    }
}
