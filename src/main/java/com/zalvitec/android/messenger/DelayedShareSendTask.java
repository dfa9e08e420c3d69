/*
 * Reaches the activity only through the receiver's activity field. sharedFilePath is read after
 * the sleep, so the path sent is whatever the field holds two seconds after the task starts.
 */
package com.zalvitec.android.messenger;

/**
 * Sleeps two seconds on its own thread, then sets pendingGroupStatus and sends sharedFilePath. An
 * interrupt skips both steps.
 */
class DelayedShareSendTask implements Runnable {
	final GroupMemberReceiver owner;
	DelayedShareSendTask(GroupMemberReceiver owner) {
		this.owner = owner;
	}
	@Override
	public void run() {
		try {
			Thread.sleep(2000);
			owner.activity.pendingGroupStatus = true;
			owner.activity.sendFileTo(owner.activity.sharedFilePath, 0);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
}
