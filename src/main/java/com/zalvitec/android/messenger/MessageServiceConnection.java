/*
 * Wraps the roster service binder in an XmppRosterServiceAdapter stored on the activity. A
 * disconnect from the service is only logged.
 */
package com.zalvitec.android.messenger;

import android.annotation.TargetApi;
import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import com.zalvitec.android.messenger.service.XMPPRosterServiceStub;

class MessageServiceConnection implements ServiceConnection {

	private final MessengerManagerActivity activity;

	MessageServiceConnection(MessengerManagerActivity activity) {
		this.activity = activity;
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public void onServiceConnected(ComponentName name, IBinder binder) {
		Log.i("MessengerManagerActivity", "called onServiceConnected()");
		activity.rosterServiceAdapter = new XmppRosterServiceAdapter(
				XMPPRosterServiceStub.asInterface(binder));
		// Right after binding, any adapter state other than 2 makes the adapter disconnect at
		// once.
		if (activity.rosterServiceAdapter.getState() != 2)
			activity.rosterServiceAdapter.disconnect();
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		Log.i("MessengerManagerActivity", "called onServiceDisconnected()");
	}
	
}
