/*
 * Listens for declined multi-user-chat invitations on behalf of a NotificationService;
 * invitationDeclined has an empty body, so a decline changes no state.
 */
package com.zalvitec.android.messenger.service;

import org.jivesoftware.smackx.muc.InvitationRejectionListener;

class InvitationRejectionHandler implements InvitationRejectionListener {
	final NotificationService owner;

	InvitationRejectionHandler(NotificationService notificationService) {
		owner = notificationService;
	}

	public void invitationDeclined(final String room, final String reason) {

	}

}
