/*
 * Binding callback for the chat service. When the binder arrives, it is wrapped in a ChatSession
 * stored on the activity, and the same session object is given to the list controller as its
 * mailSender. A disconnect is only logged, so both fields keep the old session.
 */
package com.zalvitec.android.activity.mail;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.zalvitec.android.messenger.chat.ChatSession;
import com.zalvitec.android.messenger.service.XMPPChatServiceStub;

class ChatServiceConnection implements ServiceConnection {
    final MailManagerActivity activity;

    ChatServiceConnection(MailManagerActivity mailActivity) {
        activity = mailActivity;
    }

    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
        Log.i("DubuMessenger.ManagerActivity", "called onServiceConnected()");

        // A new session is created on every connect and replaces any earlier one in both places.
        activity.chatSession =
                new ChatSession(XMPPChatServiceStub.asInterface(service), "");
        activity.listController.mailSender = activity.chatSession;
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
        Log.i("DubuMessenger.ManagerActivity", "called onServiceDisconnected()");
    }
}
