/*
 * Runnable that calls the service's performStop, letting stopping run as a queued task.
 */
package com.zalvitec.android.messenger.service;

class StopRunnable implements Runnable {
	final DubuMessengerService service;
	StopRunnable(DubuMessengerService service){ this.service = service; }
	@Override
	public void run() {
		service.performStop();
	}
}
