/*
 * Answers folder queries for a mail account mostly by delegating to a local store, and pushes
 * folder copies through a network store. Both stores are built in the constructor from the same
 * context, user name and database name. Several methods first look up the account's folder of type
 * 4 and then pass it as the target of a copy or delete call.
 */
package com.zalvitec.android.service.impl.mail;

import android.content.Context;

import com.zalvitec.android.bizbean.mail.AccountInfo;
import com.zalvitec.android.bizbean.mail.FolderInfo;
import com.zalvitec.android.bizbean.mail.SearchInfo;
import com.zalvitec.android.mail.service.MessageStore;
import com.zalvitec.android.data.impl.NetworkMailStore;
import com.zalvitec.android.data.impl.local.LocalMailStore;

import java.util.Iterator;
import java.util.List;

public class MailFolderHelper {
	/**
	 * Serves every folder read here as well as the delete calls.
	 */
	private LocalMailStore localStore;
	/**
	 * Used only by applyToFolders, to copy each folder into the account's type 4 folder.
	 */
	private MessageStore remoteStore;
	
	public MailFolderHelper(Context context, String userName, String databaseName){
		this.localStore = new LocalMailStore(context, userName, databaseName);
		this.remoteStore = new NetworkMailStore(context, userName, databaseName);
	}

	public FolderInfo getFolderByType(Integer folderType, AccountInfo accountInfo) {
		return this.localStore.getFolderByType(folderType, accountInfo.getAccountId(), accountInfo.getDomainId());
	}

	public FolderInfo getFolderById(Long folderId, AccountInfo accountInfo) {
		return this.localStore.getFolderById(folderId, accountInfo);
	}

	public FolderInfo getFolderByName(String folderName, AccountInfo accountInfo) {
		return this.localStore.getFolderByName(folderName, accountInfo);
	}

	public Long getFolderId(FolderInfo folderInfo, AccountInfo accountInfo) {
		return this.localStore.getFolderId(folderInfo, accountInfo);
	}

	public List getFolders(AccountInfo accountInfo) {
		return this.localStore.getFolders(accountInfo);
	}

	/**
	 * Counts come from the search criteria, not from the folder itself. With a null searchInfo the
	 * folder keeps its old totals.
	 */
	public void updateFolderCounts(FolderInfo folderInfo, SearchInfo searchInfo) {
		if(searchInfo != null){
			int totalLocal = this.localStore.countLocal(searchInfo);
			int numUnread = this.localStore.countUnread(searchInfo);
			folderInfo.setTotalLocal(totalLocal);
			folderInfo.setNumUnread(numUnread);
		}
	}

	public boolean checkFolder(FolderInfo folderInfo) {
		return this.localStore.checkFolder(folderInfo);
	}

	public boolean updateFolderTime(FolderInfo folderInfo, long lastChecked) {
		return this.localStore.updateFolderTime(folderInfo, lastChecked);
	}

	/**
	 * Copies folders one at a time and stops at the first failed copy. With three folders where
	 * the second fails, the third is never tried and false is returned. An empty list returns
	 * true.
	 */
	public boolean applyToFolders(List folders, AccountInfo accountInfo) {
		boolean result = true;
		FolderInfo targetFolder = this.localStore.getFolderByType(Integer.valueOf(4), accountInfo.getAccountId(), accountInfo.getDomainId());
		for (Iterator it = folders.iterator(); it.hasNext();) {
			FolderInfo folderInfo = (FolderInfo) it.next();
			result = this.remoteStore.copyFolder(folderInfo, targetFolder);
			if (!result) {
				break;
			}
		}
		return result;
	}

	public List getSubFolders(AccountInfo accountInfo) {
		return this.localStore.getSubFolders(accountInfo);
	}

	public boolean isFolderSubscribed(FolderInfo folderInfo, AccountInfo accountInfo) {
		return this.localStore.isFolderSubscribed(folderInfo, accountInfo);
	}

	/**
	 * The whole list and the type 4 folder go to the local store in one call, and that call
	 * decides the result.
	 */
	public boolean deleteFolders(List folders, AccountInfo accountInfo) {
		FolderInfo targetFolder = this.localStore.getFolderByType(Integer.valueOf(4), accountInfo.getAccountId(), accountInfo.getDomainId());
		return this.localStore.deleteFolders(folders, targetFolder);
	}

	public List getFolderList(AccountInfo currentAccount) {
		return this.localStore.getFolderList(currentAccount);
	}

	public boolean hasUnread(FolderInfo folderInfo, AccountInfo currentAccount) {
		return this.localStore.hasUnread(folderInfo);
	}

	public boolean deleteFolder(FolderInfo folderInfo, AccountInfo currentAccount) {
		return this.localStore.deleteFolder(folderInfo,currentAccount);
	}
	
	
}
