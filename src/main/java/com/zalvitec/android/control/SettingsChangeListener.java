/*
 * A single callback with no arguments; it carries nothing about which setting changed.
 */
package com.zalvitec.android.control;

/**
 * Told when a stored setting has changed, so that a screen showing it can reload.
 */
public interface SettingsChangeListener {
	void onSettingsChanged();
}
