/*
 * Runnable that calls the service's performShutdown, letting shutdown run as a queued task.
 */
package com.zalvitec.android.messenger.service;

class ShutdownRunnable implements Runnable {
	final DubuMessengerService service;
	ShutdownRunnable(DubuMessengerService service){ this.service = service; }
	@Override
	public void run() {
		service.performShutdown();
	}
}
