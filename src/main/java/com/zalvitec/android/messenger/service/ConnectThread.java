/*
 * Runs one connection attempt on its own thread. It prepares the service's connection, asks the
 * smackable to connect, and reports success or failure to the service's handlers. Whatever
 * happens, the finally block clears the service's connectingThread and resets forceReconnect.
 */
package com.zalvitec.android.messenger.service;

import com.zalvitec.android.messenger.exception.MessengerChainedException;

class ConnectThread extends Thread {
	final DubuMessengerService service;
	ConnectThread(DubuMessengerService service){ this.service = service; }
	
	@Override
	public void run() {
        try {
			service.initConnection();
			if (!service.smackable.doConnect(service.forceReconnect)) {
				service.handleConnectionFailed("Inconsistency in Smackable.doConnect()");
			} else // success!
			{
				// Notify the service that the connect operation is complete.
				service.handleConnected();
			}
		} catch (MessengerChainedException e) {
			String error = e.getLocalizedMessage();
			if (null != e.getCause())
				error += "\n" + e.getCause().getLocalizedMessage();
			service.handleConnectionFailed(error);
			service.logInfo("DubuXMPPException in doConnect():");
			e.printStackTrace();
		} finally {
			// Checked first because synchronizing on a null reference throws.
			if (null != service.connectingThread) {
				synchronized (service.connectingThread) {
					service.connectingThread = null;
				}
			}
			service.forceReconnect = false;
		}
	}
}
