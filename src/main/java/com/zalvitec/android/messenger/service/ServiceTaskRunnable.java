/*
 * Runnable that hands its fixed target string to the service's displayMessage on whichever thread
 * runs it.
 */
package com.zalvitec.android.messenger.service;

class ServiceTaskRunnable implements Runnable {
	final DubuMessengerService service;
	private final String target;
	ServiceTaskRunnable(DubuMessengerService service, String target){ this.service = service; this.target = target; }
	@Override
	public void run() {
		service.displayMessage(target);
	}
}
