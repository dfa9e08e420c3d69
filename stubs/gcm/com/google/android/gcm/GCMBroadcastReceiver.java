/*
 * Stand-in for the legacy GCM client library (gcm.jar), which is not served by any registry.
 * Written from this app's calls and manifest entries.
 */
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives GCM broadcasts (registration answers and messages) and passes them on to the app's
 * intent service &lt;package&gt;.GCMIntentService.
 */
public class GCMBroadcastReceiver extends BroadcastReceiver {

	@Override
	public final void onReceive(Context context, Intent intent) {
		runIntentInService(context, intent);
	}

	/**
	 * Starts the app's GCMIntentService with the intent.
	 */
	static void runIntentInService(Context context, Intent intent) {
		Intent serviceIntent = new Intent(intent);
		serviceIntent.setClassName(context, context.getPackageName() + ".GCMIntentService");
		// Unlike the GCM library, this holds no wake lock while the service handles the intent.
		context.startService(serviceIntent);
	}
}
