/*
 * Application subclass that holds process-wide state. The constructor stores the instance in a
 * static field, and onCreate creates a DataManager over the default shared preferences. It also
 * keeps a static splash-activity slot and public static sound, vibration, font and folder
 * defaults. Callers reach the instance either through a Context's application context or through
 * the stored reference.
 */
package com.zalvitec.android.messenger;

import android.content.Context;
import android.media.RingtoneManager;
import android.os.Handler;
import android.preference.PreferenceManager;

import com.zalvitec.android.DubuApplication;
import com.zalvitec.android.activity.mail.DubuMailSplashActivity;
import com.zalvitec.android.messenger.data.DataManager;

public class DubuMessengerApplication extends DubuApplication {
	public DataManager dataManager;
	private final Handler handler;
	public static boolean soundEnabled = false;
	public static boolean vibrateEnabled = false;
	public static int defaultFontSize = 0;
	public static int defaultFolder = 0;
	public static int defaultNotification = 0;
	public static int defaultSyncMailBox = 0;
	/**
	 * Both URIs start as the system default notification sound, resolved once when the class is
	 * initialized.
	 */
	public static String ringtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION).toString();
	public static String notificationSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION).toString();
	public static String defaultRingtoneName = "Default ringtone";
	public static boolean vibrateOnMessage = false;	
	public static boolean loginRequired = true;
	
	private static DubuMailSplashActivity splashActivity;
	private static DubuMessengerApplication messengerInstance;

	static {
		messengerInstance = null;
	}

	/**
	 * The instance is recorded at construction, so getMessengerInstance works before onCreate.
	 * dataManager stays null until onCreate runs.
	 */
	public DubuMessengerApplication() {
		DubuMessengerApplication.messengerInstance = this;
		this.handler = new Handler();
		this.loadSession();
	}

	/**
	 * Returns 1 and changes nothing only when both the stored and the passed activity are null.
	 * Otherwise it stores the argument, which may be null to clear the slot, and returns 0.
	 */
	public static int setSplashActivity(
			final DubuMailSplashActivity splashActivity) {
		int result = 0;
		if (DubuMessengerApplication.splashActivity == null
				&& splashActivity == null) {
			result = 1;
		} else {
			DubuMessengerApplication.splashActivity = splashActivity;
		}
		return result;
	}

	/**
	 * The cast throws ClassCastException unless the application context is an instance of this
	 * class.
	 */
	public static DubuMessengerApplication from(final Context context) {
		return (DubuMessengerApplication) context.getApplicationContext();
	}

	/**
	 * Gives null when called before onCreate has created the DataManager.
	 */
	public static DataManager getDataManager(final Context context) {
		return DubuMessengerApplication.from(context).dataManager;
	}

	public static DubuMessengerApplication getMessengerInstance() {
		return DubuMessengerApplication.messengerInstance;
	}

	public static DubuMailSplashActivity getSplashActivity() {
		return DubuMessengerApplication.splashActivity;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.dataManager = new DataManager(
				PreferenceManager.getDefaultSharedPreferences(this));
	}
}
