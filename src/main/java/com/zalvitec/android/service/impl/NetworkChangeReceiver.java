/*
 * Reacts to connectivity broadcasts by starting DubuMailService when the network info extra
 * reports a connected state. Otherwise it only logs, and only when the no-connectivity flag is
 * set.
 */
package com.zalvitec.android.service.impl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;

public class NetworkChangeReceiver extends BroadcastReceiver {

	@Override
    public void onReceive(final Context context, final Intent intent) {
		Log.i("Network Receiver", "Network changed");
        Bundle extras = intent.getExtras();
        // Broadcasts without extras are ignored entirely.
        if (extras != null) {
            NetworkInfo networkInfo = (NetworkInfo) extras.get(ConnectivityManager.EXTRA_NETWORK_INFO);
            // Connecting, suspended or disconnected states fall through to the else branch.
            if (networkInfo != null && networkInfo.getState() == NetworkInfo.State.CONNECTED) {
            	Log.i("Network Receiver", "Network "+networkInfo.getTypeName() + " connected");
            	context.startService(new Intent(context, DubuMailService.class));
            } else if (intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, Boolean.FALSE)) {
            	Log.d("Network Receiver", "There's no network connectivity");
            }
        }
    }
}
