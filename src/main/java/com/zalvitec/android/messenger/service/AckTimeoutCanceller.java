/*
 * Cancels a pending acknowledgement timeout. Each packet received is compared with the owner's
 * awaited packet id, and a match clears that id and cancels the owner's timeout alarm.
 */
package com.zalvitec.android.messenger.service;

import android.app.AlarmManager;
import android.content.Context;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.packet.Packet;

class AckTimeoutCanceller implements PacketListener {
	final NotificationService owner;

	AckTimeoutCanceller(NotificationService notificationService) {
		owner = notificationService;

	}

	public void processPacket(Packet p) {
		if (p != null) {
			// The awaited packet arrived: cancel the pending timeout alarm

			if (p.getPacketID().equals(owner.pendingPacketId)) {
				// Clearing the id first means that later packets no longer match.
				owner.pendingPacketId = null;
				AlarmManager alarmManager = (AlarmManager) owner.context
						.getSystemService(Context.ALARM_SERVICE);

				alarmManager.cancel(owner.ackTimeoutIntent);
			}
		}

	}
}
