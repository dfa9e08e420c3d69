/*
 * Holds one account's mail preferences as plain fields with no checks, so any value a caller sets
 * is kept as is. Only fontSize, notification, shortFormat and hourFormat start with set values;
 * the other ints and longs start at 0, and dateFormat and the signature text start at null.
 */
package com.zalvitec.android.bizbean.mail;

import java.io.Serializable;

/**
 * Mail settings of an account (stored locally per user name).
 */
public class MailSettingsInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	/** Until the user picks otherwise: normal font size (1) and new-mail notices on (1). */
	private int fontSize = 1;
	private long defaultFolder;
	/**
	 * The int options are not limited to 0 or 1 here; any int a caller sets is stored unchanged.
	 */
	private int notification = 1;
	private int syncMailBox;
	private int signature;
	private long usedStorage;
	/**
	 * Has no starting value, unlike shortFormat and hourFormat, so readers must handle null.
	 */
	private String dateFormat;
	/** The list's date patterns until set otherwise, as the mail sync writes them: a day, a time. */
	private String shortFormat = "dd-MM-yyyy";
	private String hourFormat = "H:mm a";
	private int preview;
	private String defaultSignatureContent;

	public int getFontSize() {
		return fontSize;
	}

	public void setFontSize(int fontSize) {
		this.fontSize = fontSize;
	}

	public long getDefaultFolder() {
		return defaultFolder;
	}

	public void setDefaultFolder(long defaultFolder) {
		this.defaultFolder = defaultFolder;
	}

	public int getNotification() {
		return notification;
	}

	public void setNotification(int notification) {
		this.notification = notification;
	}

	public int getSyncMailBox() {
		return syncMailBox;
	}

	public void setSyncMailBox(int syncMailBox) {
		this.syncMailBox = syncMailBox;
	}

	public int getSignature() {
		return signature;
	}

	public void setSignature(int signature) {
		this.signature = signature;
	}

	public long getUsedStorage() {
		return usedStorage;
	}

	public void setUsedStorage(long usedStorage) {
		this.usedStorage = usedStorage;
	}

	public String getDateFormat() {
		return dateFormat;
	}

	public void setDateFormat(String dateFormat) {
		this.dateFormat = dateFormat;
	}

	public String getShortFormat() {
		return shortFormat;
	}

	public void setShortFormat(String shortFormat) {
		this.shortFormat = shortFormat;
	}

	public String getHourFormat() {
		return hourFormat;
	}

	public void setHourFormat(String hourFormat) {
		this.hourFormat = hourFormat;
	}

	public int getPreview() {
		return preview;
	}

	public void setPreview(int preview) {
		this.preview = preview;
	}

	public String getDefaultSignatureContent() {
		return defaultSignatureContent;
	}

	public void setDefaultSignatureContent(String defaultSignatureContent) {
		this.defaultSignatureContent = defaultSignatureContent;
	}
}
