/*
 * Connects the group-send activity to the XMPP chat service. On connection it wraps the binder in
 * a ChatSession for the messenger account's user name and stores it on the activity. Disconnection
 * only logs, leaving the stored session in place.
 */
package com.zalvitec.android.messenger;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.zalvitec.android.messenger.chat.ChatSession;
import com.zalvitec.android.messenger.service.XMPPChatServiceStub;

class GroupSendServiceConnection implements ServiceConnection {
	final GroupMessageSendActivity activity;
	GroupSendServiceConnection(GroupMessageSendActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		Log.i("GROUP MESSAGE SEND", "called onServiceConnected()");
		// asInterface picks a local object or a proxy depending on where the binder lives.
		activity.chatSession = new ChatSession(XMPPChatServiceStub.asInterface(service), 
			DubuMessengerApplication.getMessengerInstance().getAccount().getUserName());
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		Log.i("GROUP MESSAGE SEND", "called onServiceDisconnected()");
	}
}
