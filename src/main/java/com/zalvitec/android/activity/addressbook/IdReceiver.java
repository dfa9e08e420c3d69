/*
 * Collects the message ids broadcast during a file share into the activity's receivedIds, which
 * the send worker later uses to cancel those messages.
 */
package com.zalvitec.android.activity.addressbook;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class IdReceiver extends BroadcastReceiver {
    final AddressBookActivity activity;

    IdReceiver(AddressBookActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        long id = intent.getLongExtra("id", 0);
        // A missing id extra reads as 0, which is skipped.
        if (id != 0) {
            activity.receivedIds.add(id);
        }
    }
}
