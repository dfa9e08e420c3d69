package com.zalvitec.android.mail.service;

import com.zalvitec.android.bizbean.mail.AccountInfo;
import com.zalvitec.android.bizbean.mail.FolderInfo;
import com.zalvitec.android.bizbean.mail.MessageInfo;

import java.util.List;

/**
 * Storage contract for messages and folders. Lists are raw types, so element types are not checked
 * at compile time. Callers and implementations must agree on them.
 */
public abstract interface MessageStore {
    public abstract boolean copyFolder(FolderInfo paramFolder1, FolderInfo paramFolder2);

    public abstract boolean moveMessages(List paramList, FolderInfo paramFolder,
                                         AccountInfo paramUser);

    public abstract boolean markMessages(List paramList,
                                         boolean paramBoolean);

    public abstract MessageInfo[] loadMessages(Long[] paramArrayOfLong,
                                               FolderInfo paramFolder);

    public abstract boolean updateMessages(List paramList,
                                           FolderInfo paramFolder, int paramInt1, int paramInt2, int paramInt3,
                                           boolean paramBoolean);

    public abstract MessageInfo[] queryMessages(Long paramLong, int paramInt1,
                                                Integer paramInteger, int paramInt2);

    public abstract List listMessages(FolderInfo paramFolder, AccountInfo paramUser);

    public abstract List searchMessages(String paramString, int paramInt1,
                                        int paramInt2, long paramLong);

    public abstract boolean copyMessages(List paramList,
                                         FolderInfo paramFolder1, FolderInfo paramFolder2, boolean paramBoolean);

    /**
     * Both addMessage and saveMessage return a boxed Long, so callers must handle a null result.
     */
    public abstract Long addMessage(MessageInfo paramMessage);

    public abstract Long saveMessage(MessageInfo paramMessage);

    /**
     * Success or failure is reported only through the boolean, not through an exception.
     */
    public abstract boolean deleteMessage(MessageInfo paramMessage);
}
