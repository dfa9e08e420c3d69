/*
 * Describes an operation on a set of messages: idList names the messages, folderName lists their
 * folders, and the int fields, the auto flag and destinationFolder carry the operation's
 * parameters.
 */
package com.zalvitec.android.bizbean.mail;

import java.util.List;

/**
 * Form of a message operation on mobileMsgOperator.html (updateAttribute, move, delmsg).
 * idList holds the comma-joined uids; folderName one folder path per message.
 */
public class MailListParamInfo extends BaseParamInfo {

	private static final long serialVersionUID = 1L;

	private String idList;
	private int rank;
	private int read;
	private int type;
	private boolean auto;
	/**
	 * A raw List, so nothing checks its element type; it is stored by reference and stays null
	 * until set.
	 */
	private List folderName;
	private String destinationFolder;

	public String getIdList() {
		return idList;
	}

	public void setIdList(String idList) {
		this.idList = idList;
	}

	public int getRank() {
		return rank;
	}

	public void setRank(int rank) {
		this.rank = rank;
	}

	public int getRead() {
		return read;
	}

	public void setRead(int read) {
		this.read = read;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public boolean isAuto() {
		return auto;
	}

	public void setAuto(boolean auto) {
		this.auto = auto;
	}

	public List getFolderName() {
		return folderName;
	}

	public void setFolderName(List folderName) {
		this.folderName = folderName;
	}

	public String getDestinationFolder() {
		return destinationFolder;
	}

	public void setDestinationFolder(String destinationFolder) {
		this.destinationFolder = destinationFolder;
	}
}
