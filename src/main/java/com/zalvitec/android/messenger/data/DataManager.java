/*
 * Holds account and notification settings as public fields read from SharedPreferences. The
 * constructor loads them, then registers itself, so every later preference change reloads all
 * fields. ownUser and domain are derived from the user name, not stored. SharedPreferences holds
 * registered listeners weakly, so reloads continue only while this object stays referenced.
 */
package com.zalvitec.android.messenger.data;

import android.content.SharedPreferences;

/**
 * Messenger settings read from the default preferences: the signed-in account (its Jabber id and
 * password), the multi-user-chat domain derived from it, and the notification and theme choices.
 * Changes to the preferences are picked up as they are written.
 */
public class DataManager implements SharedPreferences.OnSharedPreferenceChangeListener {
	public static final String PREF_JABBER_ID = "account_jabberID";
	public static final String PREF_PASSWORD = "account_jabberPW";
	public static final String PREF_PRIORITY = "account_prio";
	public static final String PREF_SHOW_CONTENT = "notification_show_content";
	public static final String PREF_NOTIFY_MODE = "notification_mode";
	public static final String PREF_THEME = "theme";

	private final SharedPreferences prefs;

	/** Login name of the account: its bare Jabber id, e.g. "alice@example.com". */
	public String userName;
	public String password;
	/** The own bare Jabber id; the roster and chat tables are keyed by it. */
	public String ownUser;
	/** "@conference.<server>": appended to a bare room id to make the room's Jabber id. */
	public String domain;
	public int priority;
	/** When false the ticker hides the text of incoming messages. */
	public boolean showMessageContent;
	/** "SYSTEM" vibrates with the system defaults, "ALWAYS" vibrates itself on every message. */
	public String notifyMode;
	private String theme;

	public DataManager(SharedPreferences prefs) {
		this.prefs = prefs;
		load();
		prefs.registerOnSharedPreferenceChangeListener(this);
	}

	private void load() {
		// Missing keys keep the current password and user name, while the other settings fall back
		// to fixed defaults.
		password = prefs.getString(PREF_PASSWORD, password);
		showMessageContent = prefs.getBoolean(PREF_SHOW_CONTENT, true);
		notifyMode = prefs.getString(PREF_NOTIFY_MODE, "SYSTEM");
		theme = prefs.getString(PREF_THEME, "light");
		try {
			// Priority is stored as a string, and a value that is not a number becomes 0.
			priority = Integer.parseInt(prefs.getString(PREF_PRIORITY, "0"));
		} catch (NumberFormatException e) {
			priority = 0;
		}
		applyUserName(prefs.getString(PREF_JABBER_ID, userName));
	}

	private void applyUserName(String name) {
		userName = name;
		ownUser = name;
		domain = null;
		if (name != null && name.indexOf('@') >= 0) {
			domain = "@conference." + name.substring(name.indexOf('@') + 1);
		}
	}

	/**
	 * Makes the given Jabber id the signed-in account and stores it together with the password
	 * currently held.
	 */
	public void setUserName(String name) {
		applyUserName(name);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(PREF_JABBER_ID, name);
		editor.putString(PREF_PASSWORD, password);
		// commit fires onSharedPreferenceChanged, which reloads every field from what was just
		// written.
		editor.commit();
	}

	public int getThemeResId() {
		if ("dark".equals(theme)) {
			// Any value other than "dark" gives the light theme.
			return android.R.style.Theme_DeviceDefault;
		}
		return android.R.style.Theme_DeviceDefault_Light;
	}

	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		load();
	}
}
