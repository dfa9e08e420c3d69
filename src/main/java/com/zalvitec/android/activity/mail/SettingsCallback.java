package com.zalvitec.android.activity.mail;

import com.zalvitec.android.control.SettingsChangeListener;

/**
 * Reloads the settings screen whenever a change is reported.
 */
class SettingsCallback implements SettingsChangeListener
{
	final SettingsActivity activity;

	SettingsCallback(SettingsActivity settingsactivity)
	{
		activity = settingsactivity;
	}

	@Override
	public void onSettingsChanged()
	{
		activity.reloadSettings();
	}
}
