/*
 * Sends a change notice for RosterProvider.rosterUri through the provider's own content resolver,
 * so every observer registered on that URI gets onChange.
 */
package com.zalvitec.android.messenger.data;

/**
 * Tells the roster's observers that the roster tables changed.
 */
class RefreshRunnable implements Runnable {
	final RosterProvider provider;

	RefreshRunnable(RosterProvider provider) {
		this.provider = provider;
	}

	public void run() {
		provider.getContext().getContentResolver().notifyChange(RosterProvider.rosterUri, null);
	}
}
