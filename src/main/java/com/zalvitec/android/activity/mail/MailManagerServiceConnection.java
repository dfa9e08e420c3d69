/*
 * Binding callback for the roster service. It wraps the binder in an XmppRosterServiceAdapter
 * stored on the activity and registers the activity's rosterCallback with it. Losing the service
 * is only logged.
 */
package com.zalvitec.android.activity.mail;

import android.annotation.TargetApi;
import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import com.zalvitec.android.messenger.service.XMPPRosterServiceStub;
import com.zalvitec.android.messenger.XmppRosterServiceAdapter;

class MailManagerServiceConnection implements ServiceConnection {
    final MailManagerActivity activity;

    MailManagerServiceConnection(MailManagerActivity mailActivity) {
        activity = mailActivity;
    }

    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void onServiceConnected(ComponentName className, IBinder service) {
        Log.i("DubuMessenger.ManagerActivity", "called onServiceConnected()");

        activity.xmppRosterAdapter =
                new XmppRosterServiceAdapter(XMPPRosterServiceStub.asInterface(service));
        // The callback is registered before the state check, so it is already in place when
        // disconnect is called.
        activity.xmppRosterAdapter.registerCallback(activity.rosterCallback);

        // Any state other than 2 leads to an immediate disconnect call.
        if (activity.xmppRosterAdapter.getState() != 2) {
            activity.xmppRosterAdapter.disconnect();
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
        Log.i("DubuMessenger.ManagerActivity", "called onServiceDisconnected()");
    }
}
