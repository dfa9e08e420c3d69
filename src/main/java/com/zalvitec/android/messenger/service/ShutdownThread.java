/*
 * Runs the shutdown away from the caller's thread: it clears the owner's known contact JIDs, then
 * disconnects the XMPP connection, logging start and finish.
 */
package com.zalvitec.android.messenger.service;

class ShutdownThread extends Thread {
	final NotificationService owner;
	
	ShutdownThread(NotificationService notificationService) {
		owner = notificationService;
	}

	@Override
	public void run() {

		owner.log("shutDown thread started");
		owner.knownJids.clear();
		owner.connection.disconnect();
		owner.log("shutDown thread finished");
	}

}
