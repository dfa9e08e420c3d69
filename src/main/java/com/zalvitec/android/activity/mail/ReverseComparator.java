/*
 * Reverses another comparator by swapping its arguments; for example, wrapping DateComparator
 * orders messages newest first.
 */
package com.zalvitec.android.activity.mail;

import java.util.Comparator;

public class ReverseComparator implements Comparator {
    private Comparator delegate;

    public ReverseComparator(Comparator delegate) {
        this.delegate = delegate;
    }

    @Override
    public int compare(Object o1, Object o2) {
        return delegate.compare(o2, o1);
    }
}
