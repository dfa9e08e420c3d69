/*
 * Collects the compose form of one outgoing mail together with its local attachment list. The
 * four-argument constructor copies the session fields into BaseParamInfo, and the setters fill
 * addresses, subject, body and options. The attachment methods keep the list from which the count
 * and total size are derived. Because the list is transient, a serialized copy does not carry the
 * attachments.
 */
package com.zalvitec.android.bizbean.mail;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Form of a mail sent or saved as draft on mobileCompMsg.html. A non-null btnSaveDraft
 * marks a draft. The attachments are uploaded on their own (uploadfile.html), so the list is
 * kept out of the form (transient).
 */
public class ComposeMessageInfo extends BaseParamInfo {

	private static final long serialVersionUID = 1L;

	private long composeId;
	private String cboFrom;
	private String toAddress;
	private String ccAddress;
	private String bccAddress;
	private String subject;
	private String contentMessage;
	private String plainText;
	private boolean sendInvidiual;
	private boolean sendToMe;
	private boolean includeOrigMess;
	private String origMessContent;
	/**
	 * Leave null to send the mail; set any value to save it as a draft.
	 */
	private String btnSaveDraft;
	private Long uid;
	private transient List<AttachmentInfo> attachments = new ArrayList<AttachmentInfo>();

	public ComposeMessageInfo() {
	}

	/**
	 * Sets only the session fields; action, addresses and flags keep their defaults (null, false,
	 * 0) until set.
	 */
	public ComposeMessageInfo(int domainId, int accountId, String userName, String sessionId) {
		setDomainId(domainId);
		setAccountId(accountId);
		setUserName(userName);
		setSessionId(sessionId);
	}

	public long getComposeId() {
		return composeId;
	}

	public void setComposeId(long composeId) {
		this.composeId = composeId;
	}

	public String getCboFrom() {
		return cboFrom;
	}

	public void setCboFrom(String cboFrom) {
		this.cboFrom = cboFrom;
	}

	public String getToAddress() {
		return toAddress;
	}

	public void setToAddress(String toAddress) {
		this.toAddress = toAddress;
	}

	public String getCcAddress() {
		return ccAddress;
	}

	public void setCcAddress(String ccAddress) {
		this.ccAddress = ccAddress;
	}

	public String getBccAddress() {
		return bccAddress;
	}

	public void setBccAddress(String bccAddress) {
		this.bccAddress = bccAddress;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getContentMessage() {
		return contentMessage;
	}

	public void setContentMessage(String contentMessage) {
		this.contentMessage = contentMessage;
	}

	public String getPlainText() {
		return plainText;
	}

	public void setPlainText(String plainText) {
		this.plainText = plainText;
	}

	public boolean isSendInvidiual() {
		return sendInvidiual;
	}

	public void setSendInvidiual(boolean sendInvidiual) {
		this.sendInvidiual = sendInvidiual;
	}

	public boolean isSendToMe() {
		return sendToMe;
	}

	public void setSendToMe(boolean sendToMe) {
		this.sendToMe = sendToMe;
	}

	public boolean isIncludeOrigMess() {
		return includeOrigMess;
	}

	public void setIncludeOrigMess(boolean includeOrigMess) {
		this.includeOrigMess = includeOrigMess;
	}

	public String getOrigMessContent() {
		return origMessContent;
	}

	public void setOrigMessContent(String origMessContent) {
		this.origMessContent = origMessContent;
	}

	public String getBtnSaveDraft() {
		return btnSaveDraft;
	}

	public void setBtnSaveDraft(String btnSaveDraft) {
		this.btnSaveDraft = btnSaveDraft;
	}

	public Long getUid() {
		return uid;
	}

	public void setUid(Long uid) {
		this.uid = uid;
	}

	public void addAttachment(AttachmentInfo attachment) {
		this.attachments.add(attachment);
	}

	/**
	 * Builds the entry from the file's current name and length with a null Uri; File.length()
	 * gives 0 for a missing file, so such a file adds 0 bytes to the total.
	 */
	public void addAttachment(File file) {
		this.attachments.add(new AttachmentInfo(file.getName(), file.length(), file, null));
	}

	public void removeAttachment(AttachmentInfo attachment) {
		// List.remove uses equals, which AttachmentInfo does not override, so only the very same
		// object is removed; a new instance with the same values leaves the list unchanged.
		this.attachments.remove(attachment);
	}

	public int getTotalAttachment() {
		return this.attachments.size();
	}

	/** Sum of the attachment sizes in bytes. */
	public long getTotalSizeAttachment() {
		// Example: attachments of 1200 and 800 bytes give 2000, and an empty list gives 0; the
		// long sum avoids int overflow on large totals.
		long total = 0;
		for (AttachmentInfo attachment : this.attachments) {
			total += attachment.getSize();
		}
		return total;
	}
}
