package com.zalvitec.android.activity.addressbook;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class StatusReceiver extends BroadcastReceiver {
    final AddressBookActivity activity;

    StatusReceiver(AddressBookActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing status reads as -1 and a missing id as 0.
        activity.shareStatus = intent.getIntExtra("status", -1);
        long id = intent.getLongExtra("id", 0);
        // Status 1 counts one finished attachment. Any other status raises sendAborted only
        // for an id already in receivedIds.
        if (activity.shareStatus == 1) {
            activity.finishedCount ++;
        } else {
            for (Long l : activity.receivedIds) {
                if (id == l) {
                    activity.sendAborted = true;
                }
            }
        }
    }
}
