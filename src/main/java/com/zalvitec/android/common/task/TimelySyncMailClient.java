/*
 * Keeps one process-wide client that talks to the mail sync service through Messengers. The first
 * getInstance call creates the client and binds the service only if a session id is stored;
 * SyncServiceConnection then supplies the service Messenger and calls onServiceBound, which sends
 * the first sync request. Later getInstance calls send another request on the existing instance.
 * Each request carries replyMessenger, whose ReplyHandler runs on the main looper and passes
 * replies to handleReply.
 */
package com.zalvitec.android.common.task;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;

import com.zalvitec.android.service.impl.mail.DubuSyncMailService;

import java.util.Timer;

import org.apache.commons.lang.StringUtils;

public class TimelySyncMailClient {

    private static Timer syncTimer = null;
    private static TimelySyncMailClient instance = null;

    protected ServiceConnection serviceConnection;
    protected Messenger serviceMessenger = null;
    /**
     * Because ReplyHandler is built on the main looper, replies are handled on the main thread
     * whichever thread created this client.
     */
    protected final Messenger replyMessenger = new Messenger(new ReplyHandler(this));
    protected boolean bound;

    private Context context;

    private TimelySyncMailClient(final Context context, Long mailDelay) {
        serviceConnection = new SyncServiceConnection(this);

        this.context = context;
        SharedPreferences savedPreferences = this.context
                .getSharedPreferences("myPref", Context.MODE_PRIVATE);
        String sessionIdStr = savedPreferences.getString("sessionId", null);
        int currentAccountId = savedPreferences.getInt("accountId", 0);
        int currentDomainId = savedPreferences.getInt("domainId", 0);
        String userSelectedEmail = savedPreferences.getString("login_account",
                null);
        String email = savedPreferences.getString("fullName", null);
        int emailVolume = savedPreferences.getInt("sync_mail_box", 0);
        Long defaultEmailFolder = savedPreferences.getLong("default_folder", 0);
        // Without a stored session id the service is not bound, so serviceMessenger stays null.
        if(!StringUtils.isEmpty(sessionIdStr)){
        bindSyncService();}
    }

    /**
     * Gets the instance.
     *
     * @param context the context
     * @param mailDelay the mail delay
     * @return the instance
     */
    public static synchronized TimelySyncMailClient getInstance(final Context context, Long mailDelay) {
        TimelySyncMailClient instance = null;
        if (TimelySyncMailClient.instance == null) {
            instance = new TimelySyncMailClient(context, mailDelay);
            TimelySyncMailClient.instance = instance;
        } else {
            instance = TimelySyncMailClient.instance;
            instance.requestSync();
        }
        return instance;
    }

    public static synchronized void stop(final Context context) {
        cancelTimer();
    }

    private static void cancelTimer() {
        if (syncTimer != null) {
            syncTimer.cancel();
            syncTimer.purge();
        }
    }

    private void requestSync() {
        try {
            Message msg = Message.obtain(null, 1);
            msg.replyTo = this.replyMessenger;

            // If the service has not connected yet, serviceMessenger is null; the resulting
            // exception is caught and logged like any send failure, and the request is dropped.
            serviceMessenger.send(msg);
        } catch (Exception e) {
            Log.e("TimelySyncMailTask", e.getMessage(), e);
        }
    }

    void bindSyncService() {
        context.bindService(new Intent(context, DubuSyncMailService.class), serviceConnection, Context.BIND_AUTO_CREATE);
        // The flag is set as soon as bindService is called, before any connection callback
        // arrives.
        bound = true;
    }

    public void onServiceBound(ComponentName className, IBinder service) {
        SharedPreferences prefs = this.context.getSharedPreferences("myPref", Context.MODE_PRIVATE);
        // The session id is read again when the connection arrives, so if the session was cleared
        // after binding, no first request is sent.
        if(!StringUtils.isEmpty(prefs.getString("sessionId",null))){
        requestSync();
    }}

    public void handleReply(Message msg) {

    }


}
