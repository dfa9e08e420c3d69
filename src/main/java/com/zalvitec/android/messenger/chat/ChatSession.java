/*
 * Wraps an IXMPPChatService binder with one method per operation. Each method catches
 * RemoteException, logs it and returns nothing, so callers cannot tell whether a call reached the
 * service. The text, group, file and forward senders all funnel into sendMessage(to, body, id) and
 * differ only in the id they pass. updateMessage funnels into sendMessageById. chatJid and
 * recipient hold the current conversation and are set by setChatJid and setCurrentChat.
 */
package com.zalvitec.android.messenger.chat;

import android.os.RemoteException;
import android.util.Log;

import com.zalvitec.android.messenger.service.IXMPPChatService;

/**
 * A screen's handle on the messenger service for one conversation. Every call goes through the
 * chat binder; a failed call is logged and dropped, as the service may be gone.
 *
 * The binder's sendMessage(to, body, id) carries text when id is TEXT and file paths
 * (comma-separated) otherwise: 0 for a new file, the chat row id to send a file again, or
 * SHARE (-111) for a file shared from the address book. A room id as recipient sends to the room.
 */
public class ChatSession {
	/**
	 * Both markers are negative, so neither can clash with 0 or with a chat row id.
	 */
	public static final long TEXT = -1L;
	public static final long SHARE = -111L;

	private static final String TAG = "ChatSession";

	private final IXMPPChatService service;
	private String chatJid;
	/** Recipient of sendMessage(String) calls made without one. */
	public String recipient;

	public ChatSession(IXMPPChatService service, String jid) {
		this.service = service;
		this.chatJid = jid;
	}

	public void setChatJid(String jid) {
		this.chatJid = jid;
	}

	/**
	 * Makes the given conversation current; jid is its contact (the room's for a group chat).
	 */
	public void setCurrentChat(String chatKey, String jid) {
		this.chatJid = chatKey;
		this.recipient = jid;
	}

	public void sendMessage(String jid, String html) {
		sendMessage(jid, html, TEXT);
	}

	public void sendMessage(String jid, String body, long id) {
		try {
			service.sendMessage(jid, body, id);
		} catch (RemoteException e) {
			Log.e(TAG, "sendMessage", e);
		}
	}

	public void sendGroupMessage(String room, String html) {
		sendMessage(room, html, TEXT);
	}

	/**
	 * Sends the file at path to a full Jabber id. messageId 0 makes a new chat row, an existing
	 * row's id sends that file again.
	 */
	public void sendFile(String fullJid, String path, long messageId) {
		sendMessage(fullJid, path, messageId);
	}

	public void sendGroupFile(String room, String path) {
		// Always passes 0, so every call sends the file as new.
		sendMessage(room, path, 0L);
	}

	/**
	 * Sends the message text to each of the comma-separated recipients.
	 */
	public void forwardMessage(String html, String recipients) {
		if (recipients == null) {
			return;
		}
		// Example: " a@x, ,b@x" sends to a@x and b@x, because each entry is trimmed and blank
		// entries are skipped. A null list sends nothing.
		for (String to : recipients.split(",")) {
			if (to.trim().length() > 0) {
				sendMessage(to.trim(), html, TEXT);
			}
		}
	}

	/**
	 * Withdraws a message: a running transfer of an own message (received 0) is cancelled, a
	 * waiting received file (received 1) is refused. room is set for a group chat, otherwise to is
	 * the contact.
	 */
	public void updateMessage(long id, int received, String room, String to) {
		sendMessageById(id, received, room, to);
	}

	public void sendMessageById(long id, int type, String room, String to) {
		try {
			service.sendMessageById(id, type, room, to);
		} catch (RemoteException e) {
			Log.e(TAG, "sendMessageById", e);
		}
	}

	/**
	 * Answers a received file: 1 accepts it, 2 refuses it.
	 */
	public void setMessageAction(long id, int action) {
		try {
			service.setStatusById(id, action);
		} catch (RemoteException e) {
			Log.e(TAG, "setMessageAction", e);
		}
	}

	public void inviteToRoom(String room, String jid) {
		try {
			// The binder takes the jid first and the room second, the reverse of this method's
			// parameters.
			service.inviteUser(jid, room);
		} catch (RemoteException e) {
			Log.e(TAG, "inviteToRoom", e);
		}
	}

	/**
	 * Joins (or creates) the room and invites the comma-separated members.
	 */
	public void joinRoom(String room, String members) {
		try {
			// Members go first in the binder call, the reverse of this method's order.
			service.joinRoom(members, room);
		} catch (RemoteException e) {
			Log.e(TAG, "joinRoom", e);
		}
	}

	public void leaveGroup(String room, String members) {
		try {
			// Unlike joinRoom, the room goes first here.
			service.leaveRoom(room, members);
		} catch (RemoteException e) {
			Log.e(TAG, "leaveGroup", e);
		}
	}

	/**
	 * Marks the received messages matching the selection read and tells their senders.
	 */
	public void markMessagesRead(String where, String[] args) {
		try {
			service.markMessagesRead(where, args);
		} catch (RemoteException e) {
			Log.e(TAG, "markMessagesRead", e);
		}
	}
}
