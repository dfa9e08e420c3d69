package com.zalvitec.android.activity.addressbook;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.zalvitec.android.messenger.chat.ChatSession;
import com.zalvitec.android.messenger.service.XMPPChatServiceStub;

class MessengerServiceConnection implements ServiceConnection {
    final AddressBookActivity activity;
    private final String account;

    MessengerServiceConnection(AddressBookActivity activity, String account) {
        this.activity = activity;
        this.account = account;
    }

    /**
     * Builds the chat session for this account from the bound service, then shows the share file
     * dialog. Sending therefore runs only once the session is set.
     */
    public void onServiceConnected(ComponentName className, IBinder service) {
        activity.chatSession = new ChatSession(XMPPChatServiceStub.asInterface(service), account);
        Log.e("AddressBookActivity.register", "onServiceConected");
        activity.showShareFileDialog();
    }

    /**
     * Nothing is cleared on disconnect, so chatSession keeps the last session.
     */
    public void onServiceDisconnected(ComponentName className) {

    }

}
