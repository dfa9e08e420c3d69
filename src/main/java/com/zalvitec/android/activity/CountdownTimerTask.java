/*
 * Timer-thread task for the loading-screen countdown that holds the count and label shared with
 * each tick.
 */
package com.zalvitec.android.activity;

import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

/**
 * TimerTask which shows the countdown on the loading screen.
 * 
 */
class CountdownTimerTask extends TimerTask {
    final LoadingActivity activity;

    private final Timer timer;

    int secondsLeft = 11;

    TextView label;

    CountdownTimerTask(LoadingActivity activity, Timer timer) {
        this.activity = activity;
        this.timer = timer;
    }

    @Override
    public void run() {
        // Views may only be changed on the UI thread, so each tick's work is posted there.
        activity.runOnUiThread(new CountdownTickRunnable(this, timer));
    }
}
