/*
 * Contract for storing and moving mail messages. It covers listing, querying and searching
 * messages, adding, saving and deleting single messages, and copying, moving, marking or updating
 * lists of them. Most bulk operations report success as a boolean, while addMessage and
 * saveMessage return a Long.
 */
package com.zalvitec.android.mail.service;

import com.zalvitec.android.bizbean.mail.AccountInfo;
import com.zalvitec.android.bizbean.mail.FolderInfo;
import com.zalvitec.android.bizbean.mail.MessageInfo;

import java.util.List;

public abstract interface MessageStore {
    public abstract boolean copyFolder(FolderInfo folder, FolderInfo targetFolder);

    public abstract boolean moveMessages(List messages, FolderInfo folder,
                                         AccountInfo accountInfo);

    public abstract boolean markMessages(List messages,
                                         boolean checkOnServer);

    public abstract MessageInfo[] loadMessages(Long[] uids,
                                               FolderInfo folder);

    /**
     * type, rank and read are plain ints whose values this contract does not define.
     */
    public abstract boolean updateMessages(List messages,
                                           FolderInfo folder, int type, int rank, int read,
                                           boolean checkOnServer);

    /**
     * limitOffset is a primitive int while totalLimit is a boxed Integer, so only the total limit
     * can be passed as null.
     */
    public abstract MessageInfo[] queryMessages(Long folderId, int limitOffset,
                                                Integer totalLimit, int sortType);

    public abstract List listMessages(FolderInfo folder, AccountInfo accountInfo);

    public abstract List searchMessages(String searchKey, int searchType,
                                        int sortType, long folderId);

    public abstract boolean copyMessages(List messages,
                                         FolderInfo sourceFolder, FolderInfo destFolder, boolean checkOnServer);

    public abstract Long addMessage(MessageInfo message);

    public abstract Long saveMessage(MessageInfo message);

    public abstract boolean deleteMessage(MessageInfo message);
}
