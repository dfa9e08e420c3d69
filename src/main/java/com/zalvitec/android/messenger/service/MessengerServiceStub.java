/*
 * Binder that DubuMessengerService hands to every client. Each chat call is forwarded to the
 * service's NotificationService (smackable). queryLocalInterface answers the roster descriptor
 * with a ServiceBinder, so in-process roster callers get that object from the same binder. Failed
 * roster edits are reported to the user through reportError rather than thrown back to the caller.
 */
package com.zalvitec.android.messenger.service;

import android.os.IInterface;

import com.zalvitec.android.messenger.DubuMessengerApplication;
import com.zalvitec.android.messenger.chat.ChatSession;
import com.zalvitec.android.messenger.data.DataManager;
import com.zalvitec.android.messenger.exception.MessengerChainedException;

/**
 * The binder DubuMessengerService hands to every client. It is the chat binder, and within this
 * process it also answers for the roster binder (ServiceBinder), so a screen gets either one from
 * the same bind whatever data its intent carries.
 */
public class MessengerServiceStub extends XMPPChatServiceStub {
	private static final String ROSTER_DESCRIPTOR = "com.zalvitec.android.messenger.service.IXMPPRosterService";

	final DubuMessengerService service;
	private final ServiceBinder rosterBinder;

	MessengerServiceStub(DubuMessengerService service) {
		this.service = service;
		this.rosterBinder = new ServiceBinder(service);
	}

	@Override
	public IInterface queryLocalInterface(String descriptor) {
		// Only in-process lookups come through here. The roster token gets the ServiceBinder; any
		// other token goes to the chat stub.
		if (ROSTER_DESCRIPTOR.equals(descriptor)) {
			return rosterBinder;
		}
		return super.queryLocalInterface(descriptor);
	}

	/**
	 * Signs in with the given account and password.
	 */
	public void login(String passwd, String account) {
		DataManager dm = DubuMessengerApplication.getDataManager(service);
		// The credentials are stored first so the sign-in thread that connect starts reads the new
		// ones. forceReconnect and connectionDemanded are set before that thread starts, so a
		// failure schedules a reconnect.
		dm.password = passwd;
		dm.setUserName(account);
		service.forceReconnect = true;
		service.connectionDemanded.set(true);
		service.connect();
	}

	public boolean isConnected() {
		// Asks the live connection, not the service's connected flag.
		return service.smackable.isAuthenticated();
	}

	public void disconnectFrom(String account) {
		// The service posts the stop to the main thread; the call returns at once.
		service.disconnect();
	}

	/**
	 * Joins the room and invites the comma-separated members.
	 */
	public void joinRoom(String members, String room) {
		service.smackable.joinRoom(room, members);
	}

	public void removeContact(String id, String account) {
		try {
			service.smackable.removeRosterItem(id);
		} catch (MessengerChainedException e) {
			service.reportError(e.getMessage());
		}
	}

	/**
	 * Adds the contact id to the roster under the given name.
	 */
	public void addContact(String id, String name) {
		try {
			service.smackable.addRosterItem(id, name, null);
		} catch (MessengerChainedException e) {
			service.reportError(e.getMessage());
		}
	}

	public void inviteUser(String jid, String room) {
		service.smackable.invite(room, jid);
	}

	/**
	 * Sends a text (id ChatSession.TEXT) or files (paths) to a contact or a room.
	 */
	public void sendMessage(String to, String body, long id) {
		// ChatSession.TEXT selects a text send. Any other id goes to sendFiles as a row id or
		// mode, with body holding comma-separated paths.
		if (id == ChatSession.TEXT) {
			service.smackable.sendText(to, body);
		} else {
			service.smackable.sendFiles(to, body, id);
		}
	}

	/**
	 * Answers a waiting file: 1 accepts it, 2 refuses it.
	 */
	public void setStatusById(long id, int status) {
		// Every status other than 1 refuses the offer, not only 2.
		service.smackable.answerFile(id, status == 1);
	}

	public void markMessagesRead(String where, String[] args) {
		service.smackable.markMessagesRead(where, args);
	}

	public void renameContact(String id, String newName) {
		try {
			service.smackable.renameRosterItem(id, newName);
		} catch (MessengerChainedException e) {
			service.reportError(e.getMessage());
		}
	}

	public void leaveRoom(String room, String members) {
		service.smackable.leaveRoom(room);
	}

	public void sendMessageById(long id, int type, String room, String to) {
		// Type 0 stops an own file send, and any other type withdraws a received file; room and to
		// are handed on as given.
		service.smackable.withdrawMessage(id, type, room, to);
	}
}
