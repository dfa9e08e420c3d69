/*
 * Keeps a TimelySyncMailClient's service Messenger in step with its binding to the sync service.
 */
package com.zalvitec.android.common.task;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Messenger;

class SyncServiceConnection implements ServiceConnection {

    final TimelySyncMailClient owner;

    SyncServiceConnection(TimelySyncMailClient timelySyncMailClient) {
        this.owner = timelySyncMailClient;
    }

    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
        // The messenger is set before onServiceBound runs because that callback may send a sync
        // request through it straight away.
        owner.serviceMessenger = new Messenger(service);
        owner.onServiceBound(className, service);
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
        owner.serviceMessenger = null;
    }
}
