/*
 * A serializable bean with one getter and setter per field and no other logic. The star value is
 * read through isStar, which returns the int rank rather than a boolean, and no getStar exists.
 */
package com.zalvitec.android.data.model;

import java.io.Serializable;

/**
 * A mail as stored in the local message table.
 */
public class MessageRecord implements Serializable {

	/**
	 * A fixed value keeps the serialized form compatible across changes that do not affect its
	 * fields.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * id, uid and folderId are boxed, so they can be null, unlike date, attachmentFlag and star,
	 * which default to 0.
	 */
	private Long id;
	private String mesId;
	private Long uid;
	private Long folderId;
	private String subject;
	private String senderStr;
	private String to;
	private String cc;
	private String bcc;
	private String htmlContent;
	private String textContent;
	private long date;
	private int attachmentFlag;
	private int star;
	/**
	 * seen and loadedContent default to false until their setters are called.
	 */
	private boolean seen;
	private boolean loadedContent;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getMesId() {
		return mesId;
	}

	public void setMesId(String mesId) {
		this.mesId = mesId;
	}

	public Long getUid() {
		return uid;
	}

	public void setUid(Long uid) {
		this.uid = uid;
	}

	public Long getFolderId() {
		return folderId;
	}

	public void setFolderId(Long folderId) {
		this.folderId = folderId;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getSenderStr() {
		return senderStr;
	}

	public void setSenderStr(String senderStr) {
		this.senderStr = senderStr;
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

	public String getBcc() {
		return bcc;
	}

	public void setBcc(String bcc) {
		this.bcc = bcc;
	}

	public String getHtmlContent() {
		return htmlContent;
	}

	public void setHtmlContent(String htmlContent) {
		this.htmlContent = htmlContent;
	}

	public String getTextContent() {
		return textContent;
	}

	public void setTextContent(String textContent) {
		this.textContent = textContent;
	}

	public long getDate() {
		return date;
	}

	public void setDate(long date) {
		this.date = date;
	}

	public int getAttachmentFlag() {
		return attachmentFlag;
	}

	public void setAttachmentFlag(int attachmentFlag) {
		this.attachmentFlag = attachmentFlag;
	}

	/**
	 * The value is stored as given; nothing here keeps it within 0 to 2.
	 */
	public void setStar(int star) {
		this.star = star;
	}

	public boolean isSeen() {
		return seen;
	}

	public void setSeen(boolean seen) {
		this.seen = seen;
	}

	public boolean isLoadedContent() {
		return loadedContent;
	}

	public void setLoadedContent(boolean loadedContent) {
		this.loadedContent = loadedContent;
	}

	/** The star rank, 0 to 2. */
	public int isStar() {
		return star;
	}
}
