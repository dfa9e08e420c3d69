/*
 * Orders messages by displaySender, ignoring case, only when both messages return a non-null
 * getSenderStr. Otherwise the pair ties, and a later comparator in a chain decides.
 */
package com.zalvitec.android.activity.mail;

import com.zalvitec.android.bizbean.mail.MessageInfo;

import java.util.Comparator;

public class SenderComparator implements Comparator {
    public int compareSender(MessageInfo x, MessageInfo y) {
        return x.getSenderStr() != null && y.getSenderStr() != null ? x.displaySender.compareToIgnoreCase(y.displaySender) : 0;
    }

    @Override
    public int compare(Object o1, Object o2) {
        MessageInfo x = (MessageInfo)o1;
        MessageInfo y = (MessageInfo)o2;
        return compareSender(x, y);
    }
}
