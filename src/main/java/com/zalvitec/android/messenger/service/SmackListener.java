/*
 * Callbacks the connection layer uses to report incoming chat and group messages, connection
 * errors, disconnects and authentication.
 */
package com.zalvitec.android.messenger.service;

import org.jivesoftware.smack.packet.Message;

public interface SmackListener {
	void onMessage(Message.Type type, String user, String from, String message);
	void onGroupMessage(Message.Type type, String user, String from, String message);
	void onConnectionError();
	void onDisconnected();
	void onAuthenticated();
}
