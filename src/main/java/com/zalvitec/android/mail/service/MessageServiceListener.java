package com.zalvitec.android.mail.service;

/**
 * Adds onStart and onStop notices to the outcome callbacks of ServiceListener.
 */
public abstract interface MessageServiceListener extends ServiceListener {
    public abstract void onStart();

    public abstract void onStop();
}
