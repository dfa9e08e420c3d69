/*
 * Runnable that calls the service's performStart, letting startup run as a queued task.
 */
package com.zalvitec.android.messenger.service;

class StartRunnable implements Runnable {
	final DubuMessengerService service;
	StartRunnable(DubuMessengerService service){ this.service = service; }
	@Override
	public void run() {
		service.performStart();
	}
}
