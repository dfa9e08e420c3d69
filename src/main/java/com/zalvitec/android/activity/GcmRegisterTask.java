package com.zalvitec.android.activity;

import android.content.Context;

import com.zalvitec.android.common.CompatAsyncTask;
import com.zalvitec.android.utils.AppUtils;
import com.google.android.gcm.GCMRegistrar;

/**
 * Background task that makes a GCM registrar call when the check for the
 * given registration id fails.
 */
class GcmRegisterTask extends CompatAsyncTask {

    final BaseActivity activity;

    private final String registrationId;

    private final Context context;

    GcmRegisterTask(BaseActivity activity, Context context, String registrationId) {
        this.activity = activity;
        this.context = context;
        this.registrationId = registrationId;
    }

    /**
     * Makes the registrar call only when AppUtils.register returns false for this id, so
     * repeat runs skip it; always returns null.
     */
    protected Void registerInBackground(Void... params) {
        if (!AppUtils.register(context, registrationId)) {
            GCMRegistrar.unregister(context);
        }

        return null;
    }

    @Override
    protected Object doInBackground(Object... params) {
        // Routes the untyped CompatAsyncTask entry point to the worker, which takes no arguments.
        return registerInBackground();
    }

}
