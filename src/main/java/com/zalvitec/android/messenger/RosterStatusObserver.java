/*
 * Calls the chat screen's loadRosterStatus each time the content it is registered on reports a
 * change, including changes it made itself.
 */
package com.zalvitec.android.messenger;

import android.database.ContentObserver;
import android.os.Handler;

class RosterStatusObserver extends ContentObserver {

	private final MessengerManagerActivity activity;
	
	public RosterStatusObserver(MessengerManagerActivity activity) {
		// Binds to the looper of the constructing thread, where onChange is then delivered.
		super(new Handler());
		this.activity = activity;
	}

	@Override
	public void onChange(boolean selfChange) {
		activity.loadRosterStatus();
	}
	
}
