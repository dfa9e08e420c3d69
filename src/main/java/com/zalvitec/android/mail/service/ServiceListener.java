/*
 * Callback for a service that reports success or failure with a message and is given an Android
 * Context to work with.
 */
package com.zalvitec.android.mail.service;

import android.content.Context;

public abstract interface ServiceListener {
    public abstract void onSuccess(String message);

    public abstract void onFailure(String message);

    public abstract void bindContext(Context context);
}
