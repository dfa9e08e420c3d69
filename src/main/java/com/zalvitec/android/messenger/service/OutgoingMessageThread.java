package com.zalvitec.android.messenger.service;

import org.jivesoftware.smack.packet.Message;

class OutgoingMessageThread extends Thread {
	final NotificationService service;
	OutgoingMessageThread(NotificationService service){ this.service = service; }
	@Override
	public void run() {
		// Loops forever taking queued messages; every exception, interruption included, is
		// swallowed so the loop keeps going.
		while (true) {
			try {
				Message message = service.outgoingMessages.take();

				if (Message.Type.groupchat
						.equals(message.getType())) {
					if (null != service.multiUserChat) {
						service.multiUserChat.sendMessage(message);
					} 
				} else {
					service.connection.sendPacket(message);
				} 
				service.onMessageSent(message);
			} catch (Exception e) {
			}
		}
	}

}
