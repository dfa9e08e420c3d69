/*
 * Worker thread, started by its own constructor, that drains the owner's presence queue. take()
 * blocks until a presence arrives, handlePresence processes it, and a 10 ms pause follows.
 */
package com.zalvitec.android.messenger.service;

import org.jivesoftware.smack.packet.Presence;

class PresenceDispatcher extends Thread {

	final RosterChangeListener owner;

	public PresenceDispatcher(RosterChangeListener rosterChangeListener) {
		owner=rosterChangeListener;
		this.start();
	}

	@Override
	public void run() {
		// Any exception, including an interrupt, is swallowed and the inner loop restarts, so the
		// thread never ends.
		while (true) {

			try {

				while (true) {
					Presence presence = owner.presenceQueue.take();
					if (presence != null) {
						owner.handlePresence(presence);
					}
					Thread.sleep(10);
				}
			} catch (Exception e) {

			}
		}
	}
}
