/*
 * idMail, folderName, bodyMessage and the attachment and notice parts have getters only, so their
 * values come only from the parsed reply. localMessageId and folderId have setters, so the app can
 * add its own local ids after parsing.
 */
package com.zalvitec.android.bizbean.mail;

import java.io.Serializable;

/**
 * Reply of mobileMsgDetail.html, read by Gson: the mail body and its attachment names, and the
 * sender and subject for the new-mail notice.
 */
public class MessageDetailLocalInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private Long idMail;
	private Long localMessageId;
	private Long folderId;
	private String folderName;
	private String bodyMessage;
	/**
	 * An array that stays null when the reply leaves the field out.
	 */
	private AttachmentInfo[] attachmentNames;
	private NotificationMessageInfo notificationInfo;

	public Long getIdMail() {
		return idMail;
	}

	public Long getLocalMessageId() {
		return localMessageId;
	}

	public void setLocalMessageId(Long localMessageId) {
		this.localMessageId = localMessageId;
	}

	public Long getFolderId() {
		return folderId;
	}

	public void setFolderId(Long folderId) {
		this.folderId = folderId;
	}

	public String getFolderName() {
		return folderName;
	}

	public String getBodyMessage() {
		return bodyMessage;
	}

	public AttachmentInfo[] getAttachmentNames() {
		return attachmentNames;
	}

	public NotificationMessageInfo getNotificationInfo() {
		return notificationInfo;
	}
}
