/*
 * Orders messages alphabetically by subject, ignoring case. A null subject is treated as empty, so
 * it sorts before any non-empty subject.
 */
package com.zalvitec.android.activity.mail;

import com.zalvitec.android.bizbean.mail.MessageInfo;

import java.util.Comparator;

import org.apache.commons.lang.StringUtils;

public class SubjectComparator implements Comparator {
    public int compareSubject(MessageInfo x, MessageInfo y) {
        // A missing subject sorts as an empty one.
        return StringUtils.defaultString(x.getSubject()).compareToIgnoreCase(StringUtils.defaultString(y.getSubject()));
    }

    @Override
    public int compare(Object o1, Object o2) {
        MessageInfo x = (MessageInfo)o1;
        MessageInfo y = (MessageInfo)o2;
        return compareSubject(x, y);
    }
}
