/*
 * Sends composed mail through the shared MailTransport and stores a local copy of it. saveMessage
 * turns the compose form into a MessageInfo, picks the target folder by whether the save-draft
 * button value is set, and writes the result through a MailListService. Both local helpers are
 * built on first save with this object's context, user name and database name.
 */
package com.zalvitec.android.service.impl.mail;

import android.app.Activity;
import android.content.Context;

import com.zalvitec.android.DubuApplication;
import com.zalvitec.android.bizbean.mail.ComposeMessageInfo;
import com.zalvitec.android.bizbean.mail.ComposeResultInfo;
import com.zalvitec.android.bizbean.mail.MessageInfo;
import com.zalvitec.android.service.mailapi.ComposeService;
import com.zalvitec.android.service.impl.DbHelperBase;
import com.zalvitec.android.transport.MailTransport;

public class ComposeServiceImpl extends DbHelperBase implements ComposeService {
	
	private MailTransport sender;
	private MailListService draftStore;
	private MailFolderHelper folderStore;
	
	public ComposeServiceImpl(Context context, String userName, String databaseName) {
		super(context, userName, databaseName);
	}
	
	/**
	 * Each helper is created once and reused for later saves.
	 */
	private void initStores() {
		if (this.draftStore == null) 
			this.draftStore = new MailListService(this.context, this.userName, this.databaseName);
		if (this.folderStore == null)
			this.folderStore = new MailFolderHelper(this.context, this.userName, this.databaseName);
	}

	private void fillMessageInfo(ComposeMessageInfo composeMessage, MessageInfo messageInfo) {
	    messageInfo.setSenderStr(composeMessage.getUserName());
	    messageInfo.setToList(composeMessage.getToAddress());
	    messageInfo.setCcList(composeMessage.getCcAddress());
	    messageInfo.setBccList(composeMessage.getBccAddress());
	    messageInfo.setSubject(composeMessage.getSubject());
	    messageInfo.setTextContent(composeMessage.getPlainText());
	    messageInfo.setHtmlContent(composeMessage.getContentMessage());
	    // The stored date is the time of saving, not the time the message was composed.
	    messageInfo.setDate(System.currentTimeMillis());
	    messageInfo.setStar(0);
	}

	@Override
	public ComposeResultInfo sendMessage(ComposeMessageInfo messageInfo) {
		//Send mail
		if (sender == null) {
		    // The transport is fetched on first send and kept for later sends.
		    sender = MailTransport.getInstance();
		}
		return sender.compose(messageInfo);
	}
	
	@Override
	public void saveMessage(ComposeMessageInfo messageInfo) {
		initStores();
		// The context must be an Activity here, or the cast throws ClassCastException.
		DubuApplication app = (DubuApplication) ((Activity)context).getApplication();
        // Without a logged-in account, nothing is saved.
        if (app.getAccount() != null) {
        	MessageInfo draftItem = new MessageInfo();
        	draftItem.setMesId("-1");
        	boolean isSaveDraft = messageInfo.getBtnSaveDraft() != null;
        	// folder type 2 when saving a draft, 3 otherwise
        	draftItem.setFolderId(folderStore.getFolderByType(Integer.valueOf(isSaveDraft ? 2 : 3), app.getAccount()).getId());
        	fillMessageInfo(messageInfo, draftItem);
        	// Example: a set save-draft value gives folder type 2 and a null status; otherwise
        	// folder type 3 and status 5.
        	Integer status = isSaveDraft ? null : 5;
        	draftItem.setStatus(status);
        	//save message in database
        	draftStore.saveMessage(draftItem);
        }
    }
}
