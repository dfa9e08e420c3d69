/*
 * Holds the app-wide session in static fields: the signed-in account, its mail settings, version
 * info and a session state, with the running instance reachable through getInstance. loadSession
 * rebuilds the account from the "myPref" shared preferences and reads the mail settings from the
 * local database, and getAccount and getMailSettings call it whenever their field is still null.
 * login runs a LoginTask when the network is up and logs out otherwise. logout marks the account
 * offline, wipes the stored and in-memory session, opens the login screen and stops every service
 * recorded by startService.
 */
package com.zalvitec.android;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.zalvitec.android.activity.LoginActivity;
import com.zalvitec.android.bizbean.mail.AccountInfo;
import com.zalvitec.android.bizbean.mail.LoginParamsInfo;
import com.zalvitec.android.bizbean.mail.MailSettingsInfo;
import com.zalvitec.android.bizbean.mail.VersionMobileAppInfo;
import com.zalvitec.android.exception.AppException;
import com.zalvitec.android.messenger.service.DubuMessengerService;
import com.zalvitec.android.service.impl.mail.MailSettingsService;
import com.zalvitec.android.service.impl.mail.MailStore;
import com.zalvitec.android.utils.AccountUtils;
import com.zalvitec.android.utils.NetworkUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DubuApplication extends Application {

	/*-----Member Variables-----------------------------------------------*/
	private static boolean loggedIn = false;
	/**
	 * Set both in the constructor and in onCreate, so getInstance returns this object even before
	 * onCreate has run.
	 */
	private static DubuApplication instance = null;

	private static MailSettingsInfo mailSettings = null;
	private static AccountInfo currentAccount = null;
	public static VersionMobileAppInfo versionInfo = null;

	/**
	 * Reset to 0 by logout; nothing else in this class writes it.
	 */
	public static int sessionState = 0;
	/*==========================================================================*/

	private Activity currentActivity = null;

	/**
	 * Copies of the intents passed to startService, each with its resolved component set.
	 * isServiceRunning matches on that component's class name, and stopServices drains the list.
	 */
	private List serviceIntents;

	/*-----Constructors-------------------------------------------------*/
	public DubuApplication() {
		instance = this;
		serviceIntents = new ArrayList();
	}
	/*==========================================================================*/

	/*-----Methods---------------------------------------------------------*/
	public static DubuApplication getInstance() {
		return instance;
	}

	public void setCurrentActivity(Activity current) {
		currentActivity = current;
	}

	public void setAccount(AccountInfo account) {
		currentAccount = account;
	}

	public void login(LoginParamsInfo param) {
		// With no network, no login request is sent and the user is logged out straight away; when
		// online, LoginTask decides from the server reply whether to log out.
		if (NetworkUtils.isNetworkAvailable(instance.getApplicationContext())) {
			new LoginTask(this).executeCompat((Object[]) new LoginParamsInfo[]{param});
		} else {
			logout();
		}
	}

	public void setMailSettings(MailSettingsInfo settings) {
		mailSettings = settings;
	}

	public void setLoggedIn(boolean loggedIn) {
		DubuApplication.loggedIn = loggedIn;
	}

	public boolean isServiceRunning(String className) {

		if (serviceIntents.size() > 0) {
			Iterator iterator = serviceIntents.iterator();
			Intent curIntent;

			while (iterator.hasNext()) {
				curIntent = (Intent) iterator.next();
				// getComponent is set on every stored intent because startService stores them with
				// setComponent, so this compares full class names.
				if (className.equals(curIntent.getComponent().getClassName())) {
					return true;
				}
			}
		}

		return false;
	}

	public AccountInfo getAccount() {
		if (currentAccount != null) {
			return currentAccount;
		} else {
			// Lazy load: the first read after a restart or a logout rebuilds the account from
			// preferences.
			instance.loadSession();
			return currentAccount;
		}
	}

	public void stopServices() {
		Intent curIntent;

		// Always takes the head and removes it, so the loop ends once every recorded service has
		// been stopped.
		while (!serviceIntents.isEmpty()) {

			curIntent = (Intent) serviceIntents.get(0);
			stopService(curIntent);
			serviceIntents.remove(curIntent);
		}
	}

	/**
	 * Services started through the application are remembered, so isServiceRunning finds them and
	 * stopServices stops them.
	 */
	@Override
	public ComponentName startService(Intent service) {
		ComponentName component = super.startService(service);
		if (component != null && !isServiceRunning(component.getClassName())) {
			serviceIntents.add(new Intent(service).setComponent(component));
		}
		return component;
	}

	public MailSettingsInfo getMailSettings() {
		if (mailSettings != null) {
			return mailSettings;
		} else {
			instance.loadSession();
			return mailSettings;
		}
	}

	public Activity getCurrentActivity() {
		return currentActivity;
	}

	public void loadSession() {
		try {
			SharedPreferences settings = getApplicationContext()
					.getSharedPreferences("myPref", Context.MODE_PRIVATE);
			String loginAccount = settings.getString("login_account", null);
			String loginPassword = settings.getString("login_password", null);
			String session_id = settings.getString("sessionId", null);
			String fullName = settings.getString("fullName", null);
			// Missing keys fall back to null strings and 0 ids. After logout has cleared the
			// preferences, this still builds an account with null name and session and ids of 0.
			int account_id = settings.getInt("accountId", 0);
			int domainId = settings.getInt("domainId", 0);

			AccountInfo userInfo = new AccountInfo();
			userInfo.setAccountId(account_id);
			userInfo.setDomainId(domainId);
			userInfo.setUserName(loginAccount);
			userInfo.setSessionId(session_id);
			userInfo.setFullName(fullName);
			userInfo.setPassword(loginPassword);
			userInfo.setStatus(settings.getInt("status", 0));
			setAccount(userInfo);

			MailSettingsService mailSettingService = new MailSettingsService(
					this, null, "zalvitec.db");
			MailSettingsInfo mailSettingsInfo = mailSettingService
					.getMailSettings(userInfo);
			setMailSettings(mailSettingsInfo);
			// Reached only if the database read did not throw. Any exception in this method is
			// dropped, and the fields keep whatever was set before it.
			setLoggedIn(true);

		} catch (Exception e) {
		}

	}

	public void logout() {
		try {
			MailStore mailStore = new MailStore(this, null,
					"zalvitec.db");
			if (this != null) {
				AccountUtils.setStatus(this, 0);
				// getAccount may itself call loadSession when no account is held, so the account
				// written here can be one rebuilt from preferences.
				mailStore.updateAccount(getAccount());
				NotificationManager notificationManager = (NotificationManager) this
						.getSystemService(Activity.NOTIFICATION_SERVICE);
				notificationManager
						.cancel(12345);
			}

			SharedPreferences settings = getApplicationContext()
					.getSharedPreferences("myPref", Context.MODE_PRIVATE);
			// Read before the preferences are cleared below, which would erase it; it defaults to
			// true and is passed to the login screen.
			boolean autoLogin = settings.getBoolean("autoLogin", true);
			stopService(new Intent(this, DubuMessengerService.class));
			// Removes session id locally and returns the user to the login screen.

			SharedPreferences.Editor prefs = settings.edit();
			prefs.remove("sessionId");
			prefs.clear();
			prefs.commit();
			// The session held in memory ends with the stored one.
			currentAccount = null;
			mailSettings = null;
			loggedIn = false;

			Intent startActivityIntent = new Intent(this, LoginActivity.class);

			startActivityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			// NEW_TASK is required because the activity is started from the application context
			// rather than from an activity.
			startActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivityIntent.putExtra("autoLogin", autoLogin);
			startActivity(startActivityIntent);

			// Runs after the login screen is launched, stopping every service this class recorded.
			stopServices();

			sessionState = 0;

		} catch (Exception e) {
			Log.e("Acme Mail Settings", "",e);
			// Any failure along the way is logged and rethrown wrapped in an AppException.
			throw new AppException("doLogout", e);
		}
	}

	/*==========================================================================*/

	/*-----Override Methods---------------------------------------------------------*/
	@Override
	public void onCreate() {
		instance = this;
		super.onCreate();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();

		Log.i("DubuApplication", "Low memory");

		try {
			// Only asks the runtime to collect garbage; nothing is released here.
			System.gc();
		} catch (Exception ex) {
		}
	}
	/*==========================================================================*/
}
