/*
 * Orders messages by star value, highest first, placing a starred message ahead of one with no
 * star value.
 */
package com.zalvitec.android.activity.mail;

import com.zalvitec.android.bizbean.mail.MessageInfo;

import java.util.Comparator;

public class StarComparator implements Comparator {
    /**
     * Stars 3 and 1 give y.compareTo(x) < 0, so 3 sorts first. Null against 2 gives 1, putting the
     * starred message first. Null against 0, or two nulls, tie.
     */
    public int compareStar(MessageInfo x, MessageInfo y) {
        // More stars first; a missing star counts as none.
        return x.getStar() == null && y.getStar() == null ? 0
                : x.getStar() == null && y.getStar() != null && y.getStar() > 0 ? 1
                        : x.getStar() != null && x.getStar() > 0 && y.getStar() == null ? -1
                                : x.getStar() == null || y.getStar() == null ? 0
                                        : y.getStar().compareTo(x.getStar());
    }

    @Override
    public int compare(Object o1, Object o2) {
        MessageInfo x = (MessageInfo)o1;
        MessageInfo y = (MessageInfo)o2;
        return compareStar(x, y);
    }
}
