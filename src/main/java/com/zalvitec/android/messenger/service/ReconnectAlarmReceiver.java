/*
 * Handles the reconnect alarm by connecting again, but only while a connection is still demanded
 * and the service is not already connected.
 */
package com.zalvitec.android.messenger.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class ReconnectAlarmReceiver extends BroadcastReceiver {
	final DubuMessengerService service;
	ReconnectAlarmReceiver(DubuMessengerService service){ this.service = service; }
	@Override
	public void onReceive(Context c, Intent i) {
		service.logDebug("Alarm received.");
		if (!service.connectionDemanded.get()) return;
		if (service.connected.get()) {
			service.logInfo("Reconnect attempt aborted: we are connected again!");
			return;
		}
		service.connect();
	}
}
