/*
 * Reads the "myPref" preferences each time the service is started, and starts the mail sync
 * service only when a session id is stored. Starting it through the application context keeps the
 * sync's lifetime apart from this service. The service offers no binding.
 */
package com.zalvitec.android;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import com.zalvitec.android.service.impl.TimelySyncMailService;

/**
 * The app's background service, started by the login screen and on boot. While a session is
 * stored it starts the periodic mail sync (TimelySyncMailService), and it stays started so the
 * sync keeps running without a screen.
 */
public class ZalviTecService extends Service {

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		SharedPreferences myPrefs = getSharedPreferences("myPref", MODE_PRIVATE);
		// Without a session there is nothing to sync yet; a later start after login begins it.
		if (!TextUtils.isEmpty(myPrefs.getString("sessionId", null))) {
			Log.i("ZalviTecService", "start mail sync");
			// Through the application, which keeps the intent for isServiceRunning / stopServices.
			getApplication().startService(new Intent(this, TimelySyncMailService.class));
		}
		// The intent is never read, so the null intent of a restart after the system kills the
		// service is harmless; each restart repeats the session check.
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
