/*
 * IntentService whose worker thread obtains the TimelySyncMailClient instance for the application,
 * passing null as the second argument. Any exception is logged instead of thrown.
 */
package com.zalvitec.android.service.impl;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.zalvitec.android.DubuApplication;
import com.zalvitec.android.common.task.TimelySyncMailClient;

public class TimelySyncMailService extends IntentService {
	public TimelySyncMailService() {
		super("TimelySyncMailService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
    	try {
    		TimelySyncMailClient.getInstance((DubuApplication) getApplication(), null);
    	} catch (Exception e) {
    		Log.e("Dubu Compose", "autoSendPendingMessage", e);
    	} 
    }
}
