/*
 * Orders messages by uid in ascending natural order. When either uid is null the pair ties, so a
 * later comparator in a chain decides.
 */
package com.zalvitec.android.activity.mail;

import com.zalvitec.android.bizbean.mail.MessageInfo;

import java.util.Comparator;

public class UidComparator implements Comparator {
    public int compareUid(MessageInfo x, MessageInfo y) {
        return x.getUid() != null && y.getUid() != null ? x.getUid().compareTo(y.getUid()) : 0;
    }

    @Override
    public int compare(Object o1, Object o2) {
        MessageInfo x = (MessageInfo)o1;
        MessageInfo y = (MessageInfo)o2;
        return compareUid(x, y);
    }
}
