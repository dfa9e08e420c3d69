/*
 * Carries one roster-update result to the activity's handler thread and reduces its two flags to
 * the single argument of checkRosterConnection.
 */
package com.zalvitec.android.activity.mail;

import android.annotation.TargetApi;
import android.os.Build;
import android.util.Log;

class ConnectionStatusRunnable implements Runnable {
    final ConnectionStatusListener listener;
    private final boolean connectionState;
    private final boolean waitForConnection;

    ConnectionStatusRunnable(ConnectionStatusListener statusListener, boolean state, boolean wait) {
        listener = statusListener;
        connectionState = state;
        waitForConnection = wait;
    }

    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void run() {
        Log.d("DubuMessenger.ManagerActivity", "connectionStatusChanged: " + connectionState + "/"
                + waitForConnection);

        // True only when the state is false and the wait flag is true. Any other pair gives false;
        // for example, true/true gives false and false/false gives false.
        listener.activity.checkRosterConnection(!connectionState && waitForConnection);
    }
}
