package com.zalvitec.android.messenger.service;

import org.jivesoftware.smack.packet.Message;

class OutgoingMessageThread extends Thread {
	final NotificationService service;
	OutgoingMessageThread(NotificationService service){ this.service = service; }
	@Override
	public void run() {
		// Loops taking queued messages until interrupted. A message whose send throws (the
		// connection is gone) joins the pending ones, which the next sign-in queues again.
		while (true) {
			Message message = null;
			try {
				message = service.outgoingMessages.take();

				if (Message.Type.groupchat
						.equals(message.getType())) {
					if (null != service.multiUserChat) {
						service.multiUserChat.sendMessage(message);
					} 
				} else {
					service.connection.sendPacket(message);
				} 
				service.onMessageSent(message);
			} catch (InterruptedException e) {
				return;
			} catch (Exception e) {
				service.pendingMessages.add(message);
			}
		}
	}

}
