/*
 * Handles the ping alarm: a ping goes out only while the service's connection is authenticated,
 * and otherwise the alarm is just logged.
 */
package com.zalvitec.android.messenger.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class PingAlarmReceiver extends BroadcastReceiver {
	final NotificationService service;
	PingAlarmReceiver(NotificationService service){ this.service = service; }
	@Override
	public void onReceive(Context c, Intent i) {
		if (service.connection.isAuthenticated()) {
			service.sendPing();
		} else {
	        service.log("Ping: alarm received, but not connected to server.");
		}
	}
}
