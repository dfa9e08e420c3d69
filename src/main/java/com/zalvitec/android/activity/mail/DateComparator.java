/*
 * Orders messages by date, oldest first. If either date is null the pair ties, which leaves the
 * decision to a later comparator in a chain.
 */
package com.zalvitec.android.activity.mail;

import com.zalvitec.android.bizbean.mail.MessageInfo;

import java.util.Comparator;

public class DateComparator implements Comparator {
    public int compareDate(MessageInfo x, MessageInfo y) {
        return x.getDate() != null && y.getDate() != null ? x.getDate().compareTo(y.getDate()) : 0;
    }

    @Override
    public int compare(Object o1, Object o2) {
        MessageInfo x = (MessageInfo)o1;
        MessageInfo y = (MessageInfo)o2;
        return compareDate(x, y);
    }
}
