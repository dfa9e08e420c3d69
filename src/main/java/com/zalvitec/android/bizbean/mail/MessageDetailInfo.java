/*
 * Extends a MessageInfo list row with the fields that the detail and compose screens need, and
 * adds no logic. The extra fields stay null or false until the loader sets them. attachments is
 * stored by reference and is null until set, unlike ComposeMessageInfo's list, which starts empty.
 */
package com.zalvitec.android.bizbean.mail;

import java.util.List;

/**
 * A mail as shown on the detail and compose screens: a list row plus its folder name,
 * recipients, receive date and attachments.
 */
public class MessageDetailInfo extends MessageInfo {

	private static final long serialVersionUID = 1L;

	private String folderName;
	private String to;
	private String cc;
	private String bcc;
	private String receiveDateStr;
	private boolean loadedContent;
	private List<AttachmentInfo> attachments;

	public String getFolderName() {
		return folderName;
	}

	public void setFolderName(String folderName) {
		this.folderName = folderName;
	}

	public String getTo() {
		return to;
	}

	public void setTo(String to) {
		this.to = to;
	}

	public String getCc() {
		return cc;
	}

	public void setCc(String cc) {
		this.cc = cc;
	}

	public void setBcc(String bcc) {
		this.bcc = bcc;
	}

	public String getReceiveDateStr() {
		return receiveDateStr;
	}

	public void setReceiveDateStr(String receiveDateStr) {
		this.receiveDateStr = receiveDateStr;
	}

	public void setLoadedContent(boolean loadedContent) {
		this.loadedContent = loadedContent;
	}

	public List<AttachmentInfo> getAttachments() {
		return attachments;
	}

	public void setAttachments(List<AttachmentInfo> attachments) {
		this.attachments = attachments;
	}
}
