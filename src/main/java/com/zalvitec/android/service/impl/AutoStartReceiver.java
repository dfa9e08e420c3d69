/*
 * Handles a broadcast by starting ZalviTecService. Unless the "connstartup" preference is off, it
 * also reloads the DNS resolver settings and rebuilds the messenger account from the session saved
 * in "myPref". When the saved login account, password and session id are all present, the account
 * is set on the messenger application and DubuMessengerService is started with the "reconnect"
 * action.
 */
package com.zalvitec.android.service.impl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.zalvitec.android.ZalviTecService;
import com.zalvitec.android.bizbean.mail.AccountInfo;
import com.zalvitec.android.messenger.DubuMessengerApplication;
import com.zalvitec.android.messenger.service.DubuMessengerService;

import org.xbill.DNS.Lookup;
import org.xbill.DNS.ResolverConfig;

public class AutoStartReceiver extends BroadcastReceiver {
	private Context context;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		this.context = context;
		Intent mainService;
		mainService = new Intent(context, ZalviTecService.class);
		context.startService(mainService);
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// The default of true means the reconnect path runs when the preference has never been
		// saved.
		boolean isAutoConnect = prefs.getBoolean("connstartup", true);
		if (isAutoConnect) {
			// refresh DNS
			ResolverConfig.refresh();
			// The default lookup resolver is rebuilt after the configuration reload, so later
			// lookups use the refreshed servers.
			Lookup.refreshDefault();
			
			// get session from preferences
			String sessionId;
			String loginAccount;
			String loginPassword;
			String fullName;
			int accountId;
			int domainId;
			SharedPreferences myPrefs = context.getSharedPreferences("myPref", Context.MODE_PRIVATE);
			loginAccount = myPrefs.getString("login_account", null);
			loginPassword = myPrefs.getString("login_password", null);
			sessionId = myPrefs.getString("sessionId", null);
			fullName = myPrefs.getString("fullName", null);
			// Missing ids read as 0.
			accountId = myPrefs.getInt("accountId", 0);
			domainId = myPrefs.getInt("domainId", 0);
			
			Log.i("mmm", "account="+loginAccount+",fullName="+fullName);
			// Any one of the three being absent skips both the account assignment and the
			// reconnect.
			if (loginAccount != null && loginPassword != null && sessionId != null) {
				// Assign to account
				try {
					// Any exception while building or assigning the account is swallowed, so the
					// reconnect intent is still sent.
					AccountInfo account = new AccountInfo();
					account.setUserName(loginAccount);
					account.setAccountId(accountId);
					account.setDomainId(domainId);
					account.setPassword(loginPassword);
					account.setSessionId(sessionId);
					account.setFullName(fullName);
					DubuMessengerApplication.getMessengerInstance().setAccount(account);
				} catch (Exception ex) {
				}
				Intent reconnectIntent = new Intent(context, DubuMessengerService.class);
				reconnectIntent.setAction("reconnect");
				context.startService(reconnectIntent);
			}
		}
	}

}
