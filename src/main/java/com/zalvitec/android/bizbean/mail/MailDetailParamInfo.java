/*
 * Adds the folder name, mail id and load type to the shared request fields; idMail is a boxed Long
 * that stays null until set, while loadType defaults to 0.
 */
package com.zalvitec.android.bizbean.mail;

/**
 * Form of the message detail request (mobileMsgDetail.html) and of attachment downloads.
 */
public class MailDetailParamInfo extends BaseParamInfo {

	private static final long serialVersionUID = 1L;

	private String folderName;
	private Long idMail;
	private int loadType;

	public String getFolderName() {
		return folderName;
	}

	public void setFolderName(String folderName) {
		this.folderName = folderName;
	}

	public Long getIdMail() {
		return idMail;
	}

	public void setIdMail(Long idMail) {
		this.idMail = idMail;
	}

	public int getLoadType() {
		return loadType;
	}

	public void setLoadType(int loadType) {
		this.loadType = loadType;
	}
}
