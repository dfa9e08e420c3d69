/*
 * Service that runs periodic mailbox synchronization on a SyncThread. A message with what == 1,
 * handled on the base class's background looper, reads the session id and the interval in minutes
 * from "myPref". It then stores the interval in milliseconds in syncIntervalMillis, which the
 * thread reads, and starts the thread when that value is nonzero.
 */
package com.zalvitec.android.service.impl.mail;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Message;

import com.zalvitec.android.service.impl.DubuAbstractService;

import org.apache.commons.lang.StringUtils;

/**
 * Runs a background thread that periodically synchronizes the mailbox.
 */
public class DubuSyncMailService extends DubuAbstractService {
    /**
     * Read by SyncThread at each loop check; 0 ends its loop.
     */
    long syncIntervalMillis = 0;
    private SyncThread syncThread;

    private void scheduleSync() {
        // A thread whose loop has ended cannot be started again, so a new one replaces it.
        if (this.syncThread == null || this.syncThread.getState() == Thread.State.TERMINATED)
            this.syncThread = new SyncThread(this);
        Application app = this.getApplication();
        SharedPreferences myPrefs = app.getSharedPreferences("myPref", Context.MODE_PRIVATE);
        String sessionId = myPrefs.getString("sessionId", null);
        // interval in minutes
        int intervalTime = myPrefs.getInt("sync_mail_box", 0);
        if (!StringUtils.isEmpty(sessionId)) {
            if (intervalTime <= 0) {
                syncIntervalMillis = 0;
            } else {
                // Example: 15 minutes gives 15 * 60 * 1000 = 900000 ms, computed in int before
                // widening.
                syncIntervalMillis = intervalTime * 60 * 1000;
            }
        } else {
            // With no session, the interval is forced to 0, so a running loop stops after its
            // current pass.
            syncIntervalMillis = 0;
        }
        // The interrupt wakes a sleeping thread early, so it runs a pass and then checks the new
        // interval.
        this.syncThread.interrupt();
        // A live thread is not started again; it picks up the new interval at its next loop check.
        if (syncIntervalMillis != 0 && !this.syncThread.isAlive()) {
            if (!this.syncThread.isDaemon())
                this.syncThread.setDaemon(true);
            try {
                this.syncThread.start();
            } catch (Exception e) {}
        }
    }

    @Override
    public void dispatchMessage(Message msg) {
        switch (msg.what) {
            case 1:
                scheduleSync();
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }
}
