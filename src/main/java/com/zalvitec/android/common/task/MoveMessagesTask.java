/*
 * Runs a server-side move of mail rows off the main thread, then records the move locally.
 * doInBackground forwards to moveMessages, which first asks the shared MailTransport to move the
 * rows described by paramInfo. It then sets each row's folderId to the target folder's id and
 * saves the row through MailListService. The row objects passed in are changed in place, so any
 * list still holding them sees the new folder id.
 */
package com.zalvitec.android.common.task;

import com.zalvitec.android.bizbean.mail.FolderInfo;
import com.zalvitec.android.bizbean.mail.MailListParamInfo;
import com.zalvitec.android.bizbean.mail.MessageInfo;
import com.zalvitec.android.common.CompatAsyncTask;
import com.zalvitec.android.service.impl.mail.MailListService;
import com.zalvitec.android.transport.MailTransport;

import java.util.List;

/**
 * Moves the given messages in the background according to paramInfo. There is no post-execute
 * step, so the caller gets no completion signal.
 */
public class MoveMessagesTask extends CompatAsyncTask {
    
    private MailTransport manager;
    private List mailList;
    private MailListParamInfo paramInfo;
    private MailListService store;
    private FolderInfo folder;

    /**
     * The messages are stored again in the destination folder once the server gave them their
     * new uids.
     */
    public MoveMessagesTask(List mailList, MailListParamInfo paramInfo, MailListService store, FolderInfo folder) {
        // The transport instance is taken when the task is built, not when it runs.
        manager = MailTransport.getInstance();
        this.mailList = mailList;
        this.paramInfo = paramInfo;
        this.store = store;
        this.folder = folder;
    }

    /**
     * Arguments are ignored, and the result is always null.
     */
    protected String moveMessages(Object... args) {
        // Runs before any local change: if it throws, no row is updated and the exception leaves
        // doInBackground.
        manager.moveMessages(mailList, paramInfo);
        for (Object message : mailList) {
            ((MessageInfo) message).setFolderId(folder.getId());
            store.saveMessage((MessageInfo) message);
        }

        return null;
    }
    
    @Override
    protected Object doInBackground(Object... args) {
        return moveMessages(args);
    }
}
