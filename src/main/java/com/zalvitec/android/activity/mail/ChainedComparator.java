/*
 * Combines several comparators into one sort order: each pair of objects goes through the list's
 * comparators in turn, and the first non-zero answer decides.
 */
package com.zalvitec.android.activity.mail;

import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * This class is used for message sorting
 */
public class ChainedComparator implements Comparator {
    private List comparators;

    public ChainedComparator(List comparators) {
        this.comparators = comparators;
    }

    @Override
    public int compare(Object o1, Object o2) {
        // Stays 0 when the list is empty or every comparator ties, so such a pair counts as equal.
        // For example, with [date, sender], two messages with equal dates are ordered by sender.
        int retVal = 0;
        for (Iterator iter = comparators.iterator(); iter.hasNext();) {
            Comparator c = (Comparator) iter.next();
            if((retVal = c.compare(o1, o2)) != 0) {
                break;
            }
        }
        return retVal;
    }
}
