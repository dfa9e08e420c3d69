/*
 * Sends the app's unread count to launchers that listen for the badge broadcast.
 */
package com.zalvitec.android.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

/**
 * The unread count on the app's launcher icon.
 */
public class BadgeUtils {

	public static final String ACTION_BADGE_COUNT_UPDATE = "android.intent.action.BADGE_COUNT_UPDATE";

	/**
	 * Broadcasts the count for the app's launcher activity to launchers that show badges; 0
	 * removes the badge.
	 */
	public static void setBadgeCount(Context context, int count) {
		Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(
				context.getPackageName());
		// Without a launch activity there is no icon to badge, so nothing is broadcast.
		if (launchIntent == null || launchIntent.getComponent() == null) {
			return;
		}
		ComponentName launcher = launchIntent.getComponent();
		Intent intent = new Intent(ACTION_BADGE_COUNT_UPDATE);
		intent.putExtra("badge_count", count);
		// Package and class name pick out the launcher activity, so a launcher can attach the
		// count to the right icon.
		intent.putExtra("badge_count_package_name", launcher.getPackageName());
		intent.putExtra("badge_count_class_name", launcher.getClassName());
		context.sendBroadcast(intent);
	}
}
