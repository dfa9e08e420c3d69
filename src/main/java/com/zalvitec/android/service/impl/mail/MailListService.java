/*
 * Carries out message list actions for an account: listing, searching, loading, saving, moving,
 * archiving, deleting and updating flags. Reads and message changes go to a network store, while
 * folder lookups and count updates go to a local store. Some actions also start a background task
 * with a MailListParamInfo describing the server request. Delete, archive and move each come in
 * two forms: one starts a task and returns at once, and one taking a boolean flag calls the
 * network store directly and then adjusts local counts.
 */
package com.zalvitec.android.service.impl.mail;

import android.app.Activity;
import android.content.Context;

import com.zalvitec.android.bizbean.mail.AccountInfo;
import com.zalvitec.android.bizbean.mail.FolderInfo;
import com.zalvitec.android.bizbean.mail.MailListParamInfo;
import com.zalvitec.android.bizbean.mail.MessageInfo;
import com.zalvitec.android.mail.service.MessageStore;
import com.zalvitec.android.data.impl.NetworkMailStore;
import com.zalvitec.android.data.impl.local.LocalMailStore;
import com.zalvitec.android.messenger.R;
import com.zalvitec.android.common.task.UpdateAttributesTask;
import com.zalvitec.android.common.task.MailListTask;
import com.zalvitec.android.common.task.MoveMessagesTask;
import com.zalvitec.android.transport.MailTransport;
import com.zalvitec.android.utils.DialogUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MailListService {
	private MessageStore remoteStore;
	private LocalMailStore localStore;
	private MailTransport transport;
	private Context context;
	/**
	 * Holds the most recent attribute sync task, so that a new call can cancel it before starting
	 * another.
	 */
	private UpdateAttributesTask syncTask = null;
	/**
	 * Created lazily on the first server-side attribute update, then reused and overwritten by
	 * each later one.
	 */
	private MailListParamInfo listParams = null;
	
	public MailListService(Context context, String userName, String databaseName) {
		this.remoteStore = new NetworkMailStore(context, userName, databaseName);
		this.localStore = new LocalMailStore(context, userName, databaseName);
		this.transport = MailTransport.getInstance();
		this.context = context;
	}
	
	public Long getMessageId(MessageInfo messageInfo) {
		return this.remoteStore.addMessage(messageInfo);
	}
	
	public List getMessages(FolderInfo folderInfo, AccountInfo accountInfo){
		return this.remoteStore.listMessages(folderInfo, accountInfo);
	}

	public List searchMessages(String searchKey, int searchType, int sortType, long folderId){
		return this.remoteStore.searchMessages(searchKey,searchType,sortType,folderId);
	}
	
	/**
	 * Returns false when no account is given. Otherwise it goes through the task-based
	 * moveMessages, so true only means that a move task was started.
	 */
	public boolean deleteMessages(List selectedMessages, AccountInfo accountInfo) {
		if(accountInfo == null){
			return false;
		}
		FolderInfo selectedFolder = this.localStore.getFolderByType(Integer.valueOf(4), accountInfo.getAccountId(), accountInfo.getDomainId());
		return moveMessages(selectedMessages,selectedFolder, accountInfo);
	}
	
	public boolean deleteMessages(List selectedMessages, AccountInfo accountInfo, boolean isDeleteCall) {
		if(accountInfo == null){
			return false;
		}
		FolderInfo selectedFolder = this.localStore.getFolderByType(Integer.valueOf(4), accountInfo.getAccountId(), accountInfo.getDomainId());
		// Moves the messages synchronously. The success alert casts the context to Activity, so
		// this overload needs the service to be built with an Activity. The singular notice is
		// shown only when exactly one message was selected.
		boolean result = moveMessages(selectedMessages,selectedFolder, accountInfo, isDeleteCall);
		if(result){
			
			if(selectedMessages.size() == 1){
				DialogUtils.showAlert((Activity) this.context,this.context.getString(R.string.mail_detail_notice_delete_success));
			}else{
				DialogUtils.showAlert((Activity) this.context,this.context.getString(R.string.mail_detail_notice_delete_success_plural));
			}
		}
		return result;
	}
	
	/**
	 * Updates the messages through the network store first. A server sync task starts only when
	 * checkOnServer is set and that update succeeds. For uids 7, 9 and 12 the id list becomes
	 * "7,9,12", and the folder list gets selectedFolder's path once per message, three equal
	 * entries here.
	 */
	public boolean updateMessageAttributes(List selectedMessages, FolderInfo selectedFolder, int type, int rank, int read, boolean overwriteAttributes, AccountInfo accountInfo, boolean checkOnServer) {
		boolean result = this.remoteStore.updateMessages(selectedMessages, selectedFolder, type, rank, read, checkOnServer);
		if(checkOnServer && result){
			List sourceFolders = new ArrayList();
			String idList = "";
			for (Iterator iterator = selectedMessages.iterator(); iterator.hasNext();) {
				MessageInfo messageInfo = (MessageInfo) iterator.next();
				sourceFolders.add(selectedFolder.getPath());
				if("".equals(idList)){
					idList += messageInfo.getUid();
				}else{
					idList += "," + messageInfo.getUid();
				}
			}
			if(this.listParams == null){
				this.listParams = new MailListParamInfo();
			}
			this.listParams.setAction("updateAttribute");
			this.listParams.setIdList(idList);
			this.listParams.setRank(rank);
			this.listParams.setRead(read);
			this.listParams.setType(type);
			this.listParams.setAccountId(accountInfo.getAccountId());
			this.listParams.setDomainId(accountInfo.getDomainId());
			this.listParams.setUserName(accountInfo.getUserName());
			this.listParams.setSessionId(accountInfo.getSessionId());
			this.listParams.setAuto(overwriteAttributes);
			this.listParams.setFolderName(sourceFolders);
			// Any sync still held from an earlier call is cancelled and dropped before the new
			// task is created.
			if(this.syncTask != null){
				this.syncTask.cancel(true);
				this.syncTask = null;
			}
			this.syncTask = new UpdateAttributesTask(this.listParams);
			this.syncTask.executeCompat();
		}
		return result;
	}

	/**
	 * Null or empty input returns false. Otherwise true is returned as soon as the move task
	 * starts, without waiting for its outcome.
	 */
	public boolean moveMessages(List selectedMessages, FolderInfo folderInfo, AccountInfo accountInfo) {
		if(selectedMessages == null || selectedMessages.size() == 0){
			return false;
		}
		// The source folder comes from the first message alone, and its path is added once per
		// message, so the list is expected to come from a single folder.
		FolderInfo sourceFolder = this.localStore.getFolderById(((MessageInfo)selectedMessages.get(0)).getFolderId(), accountInfo);
		List sourceFolders = new ArrayList();
		String idList = "";
		for (Iterator iterator = selectedMessages.iterator(); iterator.hasNext();) {
			MessageInfo messageInfo = (MessageInfo) iterator.next();
			sourceFolders.add(sourceFolder.getPath());
			if("".equals(idList)){
				idList += messageInfo.getUid();
			}else{
				idList += "," + messageInfo.getUid();
			}
		}
		
		MailListParamInfo params = new MailListParamInfo();
		params.setAction("move");
		params.setIdList(idList);
		params.setAccountId(accountInfo.getAccountId());
		params.setDomainId(accountInfo.getDomainId());
		params.setUserName(accountInfo.getUserName());
		params.setSessionId(accountInfo.getSessionId());
		params.setDestinationFolder(folderInfo.getPath());
		params.setFolderName(sourceFolders);
		// The task receives this service and the destination folder along with the messages and
		// the request parameters.
		MoveMessagesTask task = new MoveMessagesTask(selectedMessages, params, this, folderInfo);
		task.executeCompat();
		return true;
	}
	
	/**
	 * Null or empty input returns false before any store is touched. Otherwise the network copy
	 * runs from the first message's folder to folderInfo. The local counts for folderInfo are then
	 * updated with mode 1, whatever the copy returned.
	 */
	public boolean moveMessages(List selectedMessages, FolderInfo folderInfo, AccountInfo accountInfo, boolean checkOnServer) {
		boolean result = false;
		if(selectedMessages == null || selectedMessages.size() == 0){
			return result;
		}
		FolderInfo sourceFolder = this.localStore.getFolderById(((MessageInfo)selectedMessages.get(0)).getFolderId(), accountInfo);
		result = this.remoteStore.copyMessages(selectedMessages, sourceFolder, folderInfo, checkOnServer);
		this.localStore.updateMessageCounts(folderInfo, selectedMessages, accountInfo, 1);
		return result;
	}

	public MessageInfo[] loadMessages(Long folderId, int limitOffset, Integer totalLimit, int sortType) {
		return this.remoteStore.queryMessages(folderId, limitOffset, totalLimit, sortType);
	}

	public MessageInfo[] loadMessagesByIds(Long[] idArr, FolderInfo folderInfo) {
		return this.remoteStore.loadMessages(idArr,folderInfo);
	}
	
	public Long saveMessage(MessageInfo messageInfo) {
		return this.remoteStore.saveMessage(messageInfo);
	}
	
	public boolean archiveMessages(List selectedMessages, AccountInfo accountInfo){
		if(accountInfo == null){
			return false;
		}
		// Archiving is a move into the account's folder of type 5, with the same false result when
		// the account is missing.
		FolderInfo selectedFolder = this.localStore.getFolderByType(Integer.valueOf(5), accountInfo.getAccountId(), accountInfo.getDomainId());
		return moveMessages(selectedMessages,selectedFolder, accountInfo);
	}
	
	public boolean archiveMessages(List selectedMessages, AccountInfo accountInfo, boolean checkOnServer){
		if(accountInfo == null){
			return false;
		}
		FolderInfo selectedFolder = this.localStore.getFolderByType(Integer.valueOf(5), accountInfo.getAccountId(), accountInfo.getDomainId());
		return moveMessages(selectedMessages,selectedFolder, accountInfo, checkOnServer);
	}

	/**
	 * Delegates to the network store's moveMessages, then updates the selected folder's local
	 * counts with mode 2, even when that call fails.
	 */
	public boolean copyMessages(List selectedMessages, FolderInfo selectedFolder, AccountInfo accountInfo) {
		boolean result = this.remoteStore.moveMessages(selectedMessages,selectedFolder, accountInfo);
		this.localStore.updateMessageCounts(selectedFolder, selectedMessages, accountInfo, 2);
		return result;
	}
	
	/**
	 * Null or empty input returns false. Counts are updated with mode 2 before the result is
	 * checked. The success alert, which casts the context to Activity, is shown only when marking
	 * succeeded.
	 */
	public boolean purgeMessages(List selectedMessages, FolderInfo selectedFolder, AccountInfo accountInfo, boolean checkOnServer){
		if(selectedMessages == null || selectedMessages.size() == 0){
			return false;
		}
		boolean result = this.remoteStore.markMessages(selectedMessages, checkOnServer);
		this.localStore.updateMessageCounts(selectedFolder, selectedMessages, accountInfo, 2);
		if(result){
			if(selectedMessages.size() == 1){
				DialogUtils.showAlert((Activity) this.context,this.context.getString(R.string.mail_detail_notice_delete_success));
			}else{
				DialogUtils.showAlert((Activity) this.context,this.context.getString(R.string.mail_detail_notice_delete_success_plural));
			}
		}
		return result;
	}

	public boolean removeMessage(MessageInfo selectedMessage){
		return this.remoteStore.deleteMessage(selectedMessage);
	}

	/**
	 * Builds a "delmsg" request from the comma-joined uids and the account's session details and
	 * hands it to a MailListTask. The folder name is added only when a folder is given.
	 */
	public boolean deleteMessagesOnServer(List selectedMessages, FolderInfo selectedFolder, AccountInfo accountInfo) {
		String idList = "";
		for (Iterator iterator = selectedMessages.iterator(); iterator.hasNext();) {
			MessageInfo messageInfo = (MessageInfo) iterator.next();
			if("".equals(idList)){
				idList += messageInfo.getUid();
			}else{
				idList += "," + messageInfo.getUid();
			}
		}
		
		MailListParamInfo params = new MailListParamInfo();
		params.setAction("delmsg");
		params.setIdList(idList);
		params.setAccountId(accountInfo.getAccountId());
		params.setDomainId(accountInfo.getDomainId());
		params.setUserName(accountInfo.getUserName());
		params.setSessionId(accountInfo.getSessionId());
		if(selectedFolder != null){
			List sourceFolders = new ArrayList();
			sourceFolders.add(selectedFolder.getPath());
			params.setFolderName(sourceFolders);
		}
		
		MailListTask task = new MailListTask(params);
		task.executeCompat(new String[0]);
		return false;
	}



}
