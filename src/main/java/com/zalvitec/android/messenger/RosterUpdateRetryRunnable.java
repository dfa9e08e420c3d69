/*
 * Retry step for RosterUpdateReceiver. In mode 1 it refreshes status icons but does not reload
 * mail groups. In any other mode it reposts the receiver's pollRunnable 500 ms later, removing any
 * pending copy first.
 */
package com.zalvitec.android.messenger;

class RosterUpdateRetryRunnable implements Runnable {
	final RosterUpdateReceiver owner;
	RosterUpdateRetryRunnable(RosterUpdateReceiver owner) {
		this.owner = owner;
	}
	@Override
	public void run() {
		if (MessengerState.mode == 1) {
			owner.activity.updateStatusIcons();
		} else {
			owner.activity.handler.removeCallbacks(owner.pollRunnable);
			owner.activity.handler.postDelayed(owner.pollRunnable, 500);
		}
	}
}
