package com.zalvitec.android.common.task;

import com.zalvitec.android.bizbean.mail.MailListParamInfo;
import com.zalvitec.android.common.CompatAsyncTask;
import com.zalvitec.android.transport.MailTransport;

import java.util.List;

/**
 * Moves the given messages in the background according to paramInfo. There is no post-execute
 * step, so the caller gets no completion signal.
 */
public class MailListTask2 extends CompatAsyncTask {
    
    private MailTransport manager;
    private List mailList;
    private MailListParamInfo paramInfo;

    public MailListTask2(List mailList, MailListParamInfo paramInfo) {
        manager = MailTransport.getInstance();
        this.mailList = mailList;
        this.paramInfo = paramInfo;
    }

    /**
     * Arguments are ignored, and the result is always null.
     */
    protected String saveMailList(Object... args) {
        manager.moveMessages(mailList, paramInfo);

        return null;
    }
    
    @Override
    protected Object doInBackground(Object... args) {
        return saveMailList(args);
    }
}
