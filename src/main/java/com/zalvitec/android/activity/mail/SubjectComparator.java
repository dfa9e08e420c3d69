package com.zalvitec.android.activity.mail;

import com.zalvitec.android.bizbean.mail.MessageInfo;

import java.util.Comparator;

public class SubjectComparator implements Comparator {
    public int compareSubject(MessageInfo x, MessageInfo y) {
        return x.getSubject() != null && y.getSubject() != null ? x.getSubject().compareToIgnoreCase(y.getSubject()) : 0;
    }

    @Override
    public int compare(Object o1, Object o2) {
        MessageInfo x = (MessageInfo)o1;
        MessageInfo y = (MessageInfo)o2;
        return compareSubject(x, y);
    }
}
