/*
 * Puts unread messages before read ones: a seen message against an unseen one returns 1, and two
 * messages in the same state tie.
 */
package com.zalvitec.android.activity.mail;

import com.zalvitec.android.bizbean.mail.MessageInfo;

import java.util.Comparator;

public class UnreadComparator implements Comparator {
    public int compareSeen(MessageInfo x, MessageInfo y) {
        return x.isSeen() && !y.isSeen() ? 1 : !x.isSeen() && y.isSeen() ? -1 : 0;
    }

    @Override
    public int compare(Object o1, Object o2) {
        MessageInfo x = (MessageInfo)o1;
        MessageInfo y = (MessageInfo)o2;
        return compareSeen(x, y);
    }
}
