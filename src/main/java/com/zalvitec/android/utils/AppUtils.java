/*
 * Registers and unregisters the device's GCM id with the mail server under the signed-in account.
 * register and unregister both go through send, which posts to mobileGcm.html and reads "result"
 * from the reply. The id the server last accepted is stored in the "myPref" preferences and
 * compared with GCMRegistrar's current id, so a new id from GCM shows up as not registered.
 * register makes a network call and has to run off the main thread.
 */
package com.zalvitec.android.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.zalvitec.android.DubuApplication;
import com.zalvitec.android.bizbean.mail.AccountInfo;
import com.zalvitec.android.config.ServerConfig;
import com.zalvitec.android.transport.MailTransport;
import com.google.android.gcm.GCMRegistrar;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

/**
 * Registration of the device's push (GCM) id with the mail server, so the server can push new-mail
 * notices for the signed-in user. The id the server holds is remembered in "myPref".
 */
public class AppUtils {

	/**
	 * Stores the id the server last accepted; it is missing when the last attempt failed or after
	 * unregistering.
	 */
	private static final String PREF_REGISTERED_ID = "gcm_registered_id";

	/**
	 * True when the server holds the device's current registration id.
	 */
	public static boolean isRegisteredOnServer(Context context) {
		String registeredId = context.getSharedPreferences("myPref", Context.MODE_PRIVATE)
				.getString(PREF_REGISTERED_ID, null);
		// A blank stored id, or one that differs from GCMRegistrar's current id (for example,
		// after GCM issued a new one), counts as not registered.
		return !StringUtils.isBlank(registeredId)
				&& registeredId.equals(GCMRegistrar.getRegistrationId(context));
	}

	/**
	 * Sends the registration id to the server for the signed-in user. Returns true when the server
	 * accepted it; it is then remembered. Runs network I/O, so it must not be called on the main
	 * thread.
	 */
	public static boolean register(Context context, String registrationId) {
		boolean registered = send(context, "register", registrationId);
		SharedPreferences.Editor editor = context.getSharedPreferences("myPref",
				Context.MODE_PRIVATE).edit();
		if (registered) {
			editor.putString(PREF_REGISTERED_ID, registrationId);
		} else {
			// On failure any older id is forgotten too, so isRegisteredOnServer turns false and
			// registration is tried again later.
			editor.remove(PREF_REGISTERED_ID);
		}
		editor.commit();
		return registered;
	}

	/**
	 * Tells the server to drop the registration id and forgets it here.
	 */
	public static boolean unregister(Context context, String registrationId) {
		SharedPreferences.Editor editor = context.getSharedPreferences("myPref",
				Context.MODE_PRIVATE).edit();
		// The local id is dropped before the server is contacted, so it is gone even if the server
		// call fails.
		editor.remove(PREF_REGISTERED_ID);
		editor.commit();
		return send(context, "unregister", registrationId);
	}

	/**
	 * Posts action, regId and the signed-in account to mobileGcm.html; the reply's "result" is 0
	 * on success.
	 */
	private static boolean send(Context context, String action, String registrationId) {
		AccountInfo account = DubuApplication.getInstance() != null ? DubuApplication
				.getInstance().getAccount() : null;
		// Without a signed-in user name, nothing is sent and the call counts as failed.
		if (account == null || StringUtils.isBlank(account.getUserName())) {
			return false;
		}
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("action", action);
		params.put("regId", registrationId);
		params.put("userName", account.getUserName());
		params.put("sessionId", account.getSessionId());
		try {
			String response = (String) MailTransport.getInstance().requestObject(
					ServerConfig.BASE_URL + "mobileGcm.html", params, String.class);
			// A missing "result" defaults to -1 and counts as failure; a reply that is not JSON
			// throws, which is caught below and also gives false.
			return response != null && new JSONObject(response).optInt("result", -1) == 0;
		} catch (Exception e) {
			Log.e("AppUtils", action, e);
			return false;
		}
	}
}
