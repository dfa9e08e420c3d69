/*
 * Service connection for the login screen whose callbacks are both empty. Binding with it keeps no
 * binder and does not react to connection or loss; it only holds the activity.
 */
package com.zalvitec.android.activity.mail;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

class LoginServiceConnection implements ServiceConnection {
    final LoginInformationActivity activity;

    LoginServiceConnection(LoginInformationActivity loginActivity) {
        activity = loginActivity;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {}

    @Override
    public void onServiceDisconnected(ComponentName name) {}
}
