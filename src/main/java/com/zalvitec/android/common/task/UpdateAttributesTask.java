/*
 * Sends one message operation, described by a MailListParamInfo, to the server off the main thread
 * through the shared MailTransport. doInBackground only forwards to sendUpdate, which calls
 * operateMessages and stops any Exception there after logging it.
 */
package com.zalvitec.android.common.task;

import android.util.Log;

import com.zalvitec.android.bizbean.mail.MailListParamInfo;
import com.zalvitec.android.common.CompatAsyncTask;
import com.zalvitec.android.transport.MailTransport;

/*
 * 
 * class to send the message operation (an attribute update) for the given mail parameters
 * */
public class UpdateAttributesTask extends CompatAsyncTask {

    MailListParamInfo mailParams;
    MailTransport mailManager;


    public UpdateAttributesTask(MailListParamInfo mailParams) {
        // Uses the shared transport instance taken at construction.
        this.mailManager = MailTransport.getInstance();
        this.mailParams = mailParams;
    }

    /**
     * Runs on the background thread. It always returns null, so a caller cannot tell success from
     * a failure that was only logged.
     */
    protected String sendUpdate(Object... params) {

        try {
            mailManager.operateMessages(mailParams);
        } catch (Exception e) {
            // Only Exception is caught, so an Error from the transport still propagates out of the
            // task.
            Log.e("Acme Mail Detail", e.getMessage(), e);
        }

        return null;
    }

    @Override
    protected Object doInBackground(Object... params) {
        return sendUpdate(params);
    }

}
