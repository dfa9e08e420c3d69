/*
 * Service callback that adds start and stop hooks; onStart may fail with MailFailure.
 */
package com.zalvitec.android.mail.service;

import com.zalvitec.android.failure.MailFailure;

public abstract interface MessageServiceListener extends ServiceListener {
    public abstract void onStart() throws MailFailure;

    public abstract void onStop();
}
