/*
 * Stand-in for the legacy GCM client library (gcm.jar), which is not served by any registry.
 * Written from this app's calls (GCMIntentService).
 */
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

/**
 * Base of the app's GCMIntentService: runs each GCM intent on a worker thread and calls the
 * matching callback.
 */
public abstract class GCMBaseIntentService extends IntentService {

	/**
	 * The sender ids the app registers with; they only name the worker thread here.
	 */
	protected GCMBaseIntentService(String... senderIds) {
		super("GCMIntentService-" + (senderIds.length > 0 ? senderIds[0] : ""));
	}

	/** A message pushed to this device; its payload is in the intent's extras. */
	protected abstract void onMessage(Context context, Intent intent);

	/** Registration or unregistration failed for good. */
	protected abstract void onError(Context context, String errorId);

	/** The device was registered under the id. */
	protected abstract void onRegistered(Context context, String registrationId);

	/** The device's registration under the id was dropped. */
	protected abstract void onUnregistered(Context context, String registrationId);

	/**
	 * A failure that may pass (the service was not available); returns whether to retry. Retries
	 * by default.
	 */
	protected boolean onRecoverableError(Context context, String errorId) {
		return true;
	}

	@Override
	public final void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		Context context = getApplicationContext();
		String action = intent.getAction();
		if (GCMRegistrar.INTENT_REGISTRATION.equals(action)) {
			handleRegistration(context, intent);
		} else if (GCMRegistrar.INTENT_RECEIVE.equals(action)) {
			onMessage(context, intent);
		}
	}

	private void handleRegistration(Context context, Intent intent) {
		String registrationId = intent.getStringExtra(GCMRegistrar.EXTRA_REGISTRATION_ID);
		String error = intent.getStringExtra(GCMRegistrar.EXTRA_ERROR);
		String unregistered = intent.getStringExtra(GCMRegistrar.EXTRA_UNREGISTERED);
		if (unregistered != null) {
			String oldId = GCMRegistrar.getRegistrationId(context);
			GCMRegistrar.setRegistrationId(context, null);
			onUnregistered(context, oldId);
		} else if (registrationId != null) {
			GCMRegistrar.setRegistrationId(context, registrationId);
			onRegistered(context, registrationId);
		} else if (error != null) {
			if ("SERVICE_NOT_AVAILABLE".equals(error)) {
				// The returned flag is ignored here, so no retry follows; in the GCM library a
				// true return schedules another registration attempt with backoff.
				onRecoverableError(context, error);
			} else {
				onError(context, error);
			}
		}
	}
}
