/*
 * Binds the chat service to the activity. Once the binder arrives, it builds the message sender
 * for the current jid, rejoins the group chat and marks incoming messages read. Only in chat mode
 * 0 does it then send a file queued for sharing.
 */
package com.zalvitec.android.messenger;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.zalvitec.android.messenger.chat.ChatSession;
import com.zalvitec.android.messenger.service.XMPPChatServiceStub;

class ChatServiceConnection implements ServiceConnection {

	private final MessengerManagerActivity activity;
	
	ChatServiceConnection(MessengerManagerActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		Log.i("MessengerManagerActivity", "called onServiceConnected()");
		activity.messageSender = new ChatSession(XMPPChatServiceStub.asInterface(service), activity.jid);
		activity.messageSender.setChatJid(activity.jid);
		
		activity.rejoinGroupChat();
		activity.markIncomingRead();
		
		// The flag is cleared after sending, so a later reconnection does not send the same file
		// twice.
		if (activity.shareFile && activity.chatMode == 0) {
			activity.sendFileTo(activity.sharedFilePath, 0L);
			activity.shareFile = false;
		}
	}
	
	@Override
	public void onServiceDisconnected(ComponentName name) {}
	
}
