/*
 * Supplies the fragments of a tabbed pager. Position 0 is always PersonalView, and with the
 * default three tabs positions 1 and 2 are CompanyView and AffiliatedView. tabCount and mode are
 * plain fields, read on each getItem and getCount call.
 */
package com.zalvitec.android.mail.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;

import com.zalvitec.android.activity.addressbook.AffiliatedView;
import com.zalvitec.android.activity.addressbook.CompanyView;
import com.zalvitec.android.activity.addressbook.PersonalView;

public class MailPagerAdapter  extends android.support.v4.app.FragmentPagerAdapter {
    private int tabCount = 3;
    private Context context;
    private int mode = 1;

    public MailPagerAdapter(Context context, android.support.v4.app.FragmentManager fm) {
        super(fm);
        this.context = context;
    }

    @Override
    public Fragment getItem(int position)
    {
        // Positions outside 0..2 fall through the switch and get this empty Fragment.
        Fragment fragment = new Fragment();
        switch (position)
        {
            case 0:
                fragment = PersonalView.getInstance(this.context);
                break;
            case 1:
                // With two tabs the second one depends on the mode
                if (tabCount == 2) {
                    if (mode == 1) {
                        fragment = CompanyView.getInstance(this.context);
                    } else {
                        fragment = AffiliatedView.getInstance(this.context);
                    }
                } else {
                    fragment = CompanyView.getInstance(this.context);
                }
                break;
            case 2:
                fragment = AffiliatedView.getInstance(this.context);
                break;
        }
        return fragment;
    }

    @Override
    public int getCount()
    {
        return tabCount;
    }

    /**
     * Only matters when tabCount is 2, and then only at position 1.
     */
    public void setMode(int mode)
    {
        this.mode = mode;
    }

    /**
     * Takes effect on the next calls of getItem and getCount.
     */
    public void setTabCount(int count)
    {
        tabCount = count;
    }
}
