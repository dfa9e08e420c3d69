/*
 * Keeps the tab headers in step with the pager, so that a handled page leaves exactly one tab
 * selected. The scroll callbacks do nothing. Any failure while changing the selection is logged
 * and rethrown as AppException, so it reaches the caller of onPageSelected.
 */
package com.zalvitec.android.activity.addressbook;

import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;

import com.zalvitec.android.exception.AppException;

class TabPageChangeListener implements ViewPager.OnPageChangeListener {
    final AddressBookActivity activity;

    TabPageChangeListener(AddressBookActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    /**
     * Pages 0, 1 and 2 select the matching tab. Any other index changes nothing. With the company
     * tab hidden, page 1 is the affiliated one.
     */
    @Override
    public void onPageSelected(int position) {
        // Any visibility other than VISIBLE, whether INVISIBLE or GONE, counts as hidden. With the
        // company tab hidden, page 1 marks affiliatedTab, while page 2 still marks it too.
        if (position == 1 && activity.companyTab.getVisibility() != View.VISIBLE) {
            position = 2;
        }
        switch (position) {
            case 0:
                try {
                    activity.personalTab.setSelected(true);
                    activity.companyTab.setSelected(false);
                    activity.affiliatedTab.setSelected(false);
                } catch (Exception e) {
                    // The exception is logged before wrapping, so the stack trace appears even if
                    // a caller swallows AppException.
                    Log.e("Dubu Mail Contact", "", e);
                    throw new AppException("onPageSelected", e);
                }
                return;
            case 1:
                try {
                    activity.personalTab.setSelected(false);
                    activity.companyTab.setSelected(true);
                    activity.affiliatedTab.setSelected(false);
                } catch (Exception e) {
                    Log.e("Dubu Mail Contact", "", e);
                    throw new AppException("onPageSelected", e);
                }
                return;
            case 2:
                try {
                    activity.personalTab.setSelected(false);
                    activity.companyTab.setSelected(false);
                    activity.affiliatedTab.setSelected(true);
                } catch (Exception e) {
                    Log.e("Dubu Mail Contact", "", e);
                    throw new AppException("onPageSelected", e);
                }
            // Case 2 has no return and falls through into default, which only breaks, so it ends
            // the same way as the other cases.
            default:
                break;
        }

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }
}
