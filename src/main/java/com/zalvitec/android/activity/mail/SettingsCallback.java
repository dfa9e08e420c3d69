/*
 * Forwards a settings-change notification to SettingsActivity so that it reloads its settings.
 */
package com.zalvitec.android.activity.mail;

import com.zalvitec.android.control.SettingsChangeListener;

class SettingsCallback implements SettingsChangeListener
{
	final SettingsActivity activity;

	SettingsCallback(SettingsActivity settingsActivity)
	{
		activity = settingsActivity;
	}

	@Override
	public void onSettingsChanged()
	{
		activity.reloadSettings();
	}
}
