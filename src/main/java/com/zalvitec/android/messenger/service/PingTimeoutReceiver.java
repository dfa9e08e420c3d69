/*
 * Handles a ping timeout by logging the pending ping id, reporting a connection error through the
 * service's listener, and then running the service's own timeout handling.
 */
package com.zalvitec.android.messenger.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class PingTimeoutReceiver extends BroadcastReceiver {
	final NotificationService service;
	PingTimeoutReceiver(NotificationService service){ this.service = service; }
	@Override
	public void onReceive(Context c, Intent i) {
		service.log("Ping: timeout for " + service.pingId);
		service.listener.onConnectionError();
		service.handlePingTimeout();
	}
}
