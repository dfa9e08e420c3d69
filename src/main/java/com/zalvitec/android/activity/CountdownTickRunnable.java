/*
 * One UI-thread tick of the loading-screen countdown: shows the seconds count, then stops the
 * timer and checks the saved login at zero.
 */
package com.zalvitec.android.activity;

import android.widget.TextView;

import com.zalvitec.android.messenger.R;

import java.util.Timer;

/**
 * Runs during the tick of a count down clock.
 * 
 */
class CountdownTickRunnable implements Runnable {
    final CountdownTimerTask task;

    private final Timer timer;

    CountdownTickRunnable(CountdownTimerTask task, Timer timer) {
        this.task = task;
        this.timer = timer;
    }

    @Override
    public void run() {
        task.label = (TextView) task.activity.findViewById(R.id.test);
        // Shows the value before decrementing, so from 11 the label reads 11 down to 1; after
        // showing 1 the count hits 0.
        task.label.setText(String.valueOf(task.secondsLeft--));
        if (task.secondsLeft <= 0) {
            timer.cancel();

            // The countdown has run out.
            task.activity.checkSavedLogin();
        }
    }

}
