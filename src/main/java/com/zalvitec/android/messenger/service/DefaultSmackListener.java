/*
 * Turns connection-layer events into service calls. Both message callbacks run the same steps:
 * split the sender into a contact JID and a resource, work out a nickname, mark the message read
 * when its chat is already open, refresh notifications, and then pass the message to notifyMessage
 * with a flag saying whether to alert. Connection errors, disconnects and authentication go
 * straight to the service's matching handlers.
 */
package com.zalvitec.android.messenger.service;

import android.util.Base64;

import com.zalvitec.android.messenger.DubuMessengerApplication;
import com.zalvitec.android.messenger.R;

import org.jivesoftware.smack.packet.Message;

class DefaultSmackListener implements SmackListener {
	final DubuMessengerService service;
	DefaultSmackListener(DubuMessengerService service){ this.service = service; }
	@Override
	public void onMessage(Message.Type type, String messageId, String from,
			String message) {
		service.logDebug("notification: " + from);
		service.smackable.getDisplayName(from);

		// The text before the first slash is the contact JID; the rest, slashes included, is the
		// resource, so for "room/a/b" it is "a/b".
		String[] sp = from.split("/", 2);
		String groupname = null;

		String contactJid = sp[0];

		String nickname;
		// Only group-chat messages that carry a resource get a decoded nickname; every other case
		// falls back to the bare contact JID.
		if (type == Message.Type.groupchat) {
			if(sp.length > 1) {
				// The resource is Base64 text. If the decoded nickname holds a slash, the part
				// before the first slash is looked up as a display name, so a decoded "team/alice"
				// is shown as the display name of "team".
				nickname = new String(Base64.decode(sp[1], Base64.NO_WRAP));
				try {
					if (nickname.indexOf("/") != -1) {
						groupname = nickname.substring(0,
								nickname.indexOf("/"));
					}
				} catch (Exception e) {
				}
				
				if (null != groupname) {
					nickname = service.smackable
							.getDisplayName(groupname);
				}
			}
			else {
				nickname = contactJid;
			}
		} else {
			nickname = contactJid;
		}

		boolean notify;
		// A message for a chat listed in activeChats raises no alert and is marked read at once.
		if (service.activeChats.contains(contactJid)) {
			notify = false;
		} else {
			notify = true;
		}

		if (!notify) {
			service.smackable.markAsRead(from,
					messageId);
		}

		service.refreshNotifications();

		// When all three application settings match, the alert is dropped even for inactive chats;
		// notifyMessage is still called, and the message is not marked read.
		if ((DubuMessengerApplication.defaultFontSize == 1)
				&& (DubuMessengerApplication.defaultSyncMailBox == 1)
				&& DubuMessengerApplication.vibrateOnMessage) {
			notify = false;
		}

		service.notifyMessage(type, from, nickname, message,
				notify);
	}


	@Override
	public void onConnectionError() {
		service.logDebug("Smackable disconnected on error");
		service.handleConnectionFailed(service.getString(R.string.conn_disconnected));
	}

	@Override
	public void onDisconnected() {
		service.handleDisconnected();
	}

	@Override
	public void onGroupMessage(Message.Type type, String messageId, String from,
			String message) {
		service.logDebug("notification: " + from);
		service.smackable.getDisplayName(from);

		String[] sp = from.split("/", 2);
		String nickname;
		String contactJid = sp[0];
		String groupname = null;

		if (type == Message.Type.groupchat) {
			if(sp.length > 1) {
				nickname = new String(Base64.decode(sp[1], Base64.NO_WRAP));
				try {
					if (nickname.indexOf("/") != -1) {
						groupname = nickname.substring(0,
								nickname.indexOf("/"));
					}
				} catch (Exception e) {
				}
				
				if (null != groupname) {
					nickname = service.smackable
							.getDisplayName(groupname);
				}
			}
			else {
				nickname = contactJid;
			}
		} else {
			nickname = contactJid;
		}

		boolean notify;
		if (service.activeChats.contains(contactJid)) {
			notify = false;
		} else {
			notify = true;
		}

		if (!notify) {
			service.smackable.markAsRead(from,
					messageId);
		}
		service.refreshNotifications();

		if ((DubuMessengerApplication.defaultFontSize == 1)
				&& (DubuMessengerApplication.defaultSyncMailBox == 1)
				&& DubuMessengerApplication.vibrateOnMessage) {
			notify = false;
		}
		service.notifyMessage(type, from, nickname, message,
				notify);
	}

	@Override
	public void onAuthenticated() {
		service.handleAuthenticated();
	}
}
