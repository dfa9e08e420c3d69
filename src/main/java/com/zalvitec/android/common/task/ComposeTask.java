/*
 * Sends one composed message through the ComposeService and hands the result to the
 * ComposeController when the task finishes. sendMessage keeps the result in resultInfo and returns
 * null, so onMessageSent passes the field, not its argument, to onSendResult.
 */
package com.zalvitec.android.common.task;

import com.zalvitec.android.bizbean.mail.ComposeMessageInfo;
import com.zalvitec.android.bizbean.mail.ComposeResultInfo;
import com.zalvitec.android.common.CompatAsyncTask;
import com.zalvitec.android.service.mailapi.ComposeService;

public class ComposeTask extends CompatAsyncTask {

    /**
     * Service to handle values
     */
    private ComposeService service;
    private ComposeMessageInfo messageInfo;
    private ComposeResultInfo resultInfo;

    private ComposeController callback;

    public ComposeTask(ComposeController callback, ComposeService service,
            ComposeMessageInfo message) {
        this.service = service;
        this.messageInfo = message;
        this.callback = callback;
    }

    protected String sendMessage(String... args) {
        resultInfo = service.sendMessage(messageInfo);

        return null;
    }

    protected void onMessageSent(String result) {
        callback.onSendResult(resultInfo);
    }
    
    @Override
    protected Object doInBackground(Object... args) {
        // The cast requires the execute arguments to be a String array at runtime.
        return sendMessage((String[]) args);
    }
    
    @Override
    protected void onPostExecute(Object result) {
        onMessageSent((String) result);
    }
}
