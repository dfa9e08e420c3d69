/*
 * Stand-in for the legacy GCM client library (gcm.jar), which is not served by any registry.
 * Written from this app's calls; it talks to no Google service: register() issues a registration
 * id on the device and hands it to the app's GCMIntentService the way the GCM service would.
 */
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.UUID;

/**
 * Registration of the app for push messages.
 */
public final class GCMRegistrar {

	static final String PREFERENCES = "com.google.android.gcm";
	static final String PROPERTY_REG_ID = "regId";

	static final String INTENT_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	static final String INTENT_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
	static final String EXTRA_REGISTRATION_ID = "registration_id";
	static final String EXTRA_UNREGISTERED = "unregistered";
	static final String EXTRA_ERROR = "error";
	static final String PERMISSION_SEND = "com.google.android.c2dm.permission.SEND";

	private GCMRegistrar() {
	}

	/**
	 * Throws UnsupportedOperationException when the device is too old for GCM (before Android 2.2).
	 */
	public static void checkDevice(Context context) {
		// Only the API level is checked; the GCM library also throws when the Google services
		// framework package is missing.
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.FROYO) {
			throw new UnsupportedOperationException("Device must be at least API Level 8 (instead of "
					+ android.os.Build.VERSION.SDK_INT + ")");
		}
	}

	/**
	 * Throws IllegalStateException when the manifest lacks what push delivery needs: the
	 * permission &lt;package&gt;.permission.C2D_MESSAGE and a receiver guarded by the GCM send
	 * permission.
	 */
	public static void checkManifest(Context context) {
		PackageManager packageManager = context.getPackageManager();
		String packageName = context.getPackageName();
		String permissionName = packageName + ".permission.C2D_MESSAGE";
		PackageInfo packageInfo;
		try {
			packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_RECEIVERS
					| PackageManager.GET_PERMISSIONS);
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException("Could not get receivers for package " + packageName);
		}
		boolean permissionDeclared = false;
		if (packageInfo.permissions != null) {
			for (android.content.pm.PermissionInfo permission : packageInfo.permissions) {
				if (permissionName.equals(permission.name)) {
					permissionDeclared = true;
				}
			}
		}
		if (!permissionDeclared) {
			throw new IllegalStateException("Application does not define permission "
					+ permissionName);
		}
		boolean receiverDeclared = false;
		if (packageInfo.receivers != null) {
			for (ActivityInfo receiver : packageInfo.receivers) {
				if (PERMISSION_SEND.equals(receiver.permission)) {
					receiverDeclared = true;
				}
			}
		}
		// Only the receiver's permission is checked; the library also requires receivers for the
		// REGISTRATION and RECEIVE actions.
		if (!receiverDeclared) {
			throw new IllegalStateException("No receiver allowed to receive " + PERMISSION_SEND);
		}
	}

	/**
	 * The registration id of this device, or "" when it is not registered.
	 */
	public static String getRegistrationId(Context context) {
		// The stored id is returned whatever the app version; the library drops an id that an
		// older version of the app registered.
		return getPreferences(context).getString(PROPERTY_REG_ID, "");
	}

	/**
	 * Registers the app for messages from the given senders. The result reaches the app's
	 * GCMIntentService asynchronously: onRegistered with the new id, or onError.
	 */
	public static void register(Context context, String... senderIds) {
		Intent intent = new Intent(INTENT_REGISTRATION);
		if (senderIds == null || senderIds.length == 0) {
			intent.putExtra(EXTRA_ERROR, "MISSING_SENDER_ID");
		} else {
			intent.putExtra(EXTRA_REGISTRATION_ID, UUID.randomUUID().toString());
		}
		deliver(context, intent);
	}

	/**
	 * Unregisters the app; onUnregistered follows with the id that was dropped.
	 */
	public static void unregister(Context context) {
		Intent intent = new Intent(INTENT_REGISTRATION);
		intent.putExtra(EXTRA_UNREGISTERED, context.getPackageName());
		deliver(context, intent);
	}

	static void setRegistrationId(Context context, String registrationId) {
		SharedPreferences.Editor editor = getPreferences(context).edit();
		if (registrationId == null) {
			editor.remove(PROPERTY_REG_ID);
		} else {
			editor.putString(PROPERTY_REG_ID, registrationId);
		}
		editor.commit();
	}

	/**
	 * Hands the answer to the app as the GCM service's broadcast would reach its
	 * GCMBroadcastReceiver.
	 */
	private static void deliver(Context context, Intent intent) {
		intent.setPackage(context.getPackageName());
		intent.addCategory(context.getPackageName());
		GCMBroadcastReceiver.runIntentInService(context, intent);
	}

	private static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}
}
