/*
 * Callbacks an address book tab gets for contact selection, group clicks and saving a group's
 * expand state, plus its host activity.
 */
package com.zalvitec.android.activity;

import android.app.Activity;

import com.zalvitec.android.bizbean.addressbook.ContactInfo;
import com.zalvitec.android.bizbean.addressbook.GroupInfo;

public interface AddressBookTabCallback {
    void onContactSelected(ContactInfo contactInfo);

    void onGroupItemClick(GroupInfo groupInfo, int index);
    
    void saveGroupState(GroupInfo groupInfo);

    Activity getActivity();
}
