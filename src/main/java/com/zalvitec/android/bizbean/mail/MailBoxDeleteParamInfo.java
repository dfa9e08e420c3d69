/*
 * Holds a folder-delete request in which each list is one comma-joined string rather than a
 * collection, so the caller joins the values itself, in the same order for every list, before
 * setting them.
 */
package com.zalvitec.android.bizbean.mail;

/**
 * Form of action=delete on mobileMailBoxOperator.html: idFolderList ("checkbox_5,checkbox_7"),
 * isTrashList ("false,false") and nameList ("A,B") are comma-joined; idTrash is the trash folder id.
 */
public class MailBoxDeleteParamInfo extends BaseParamInfo {

	private static final long serialVersionUID = 1L;

	/**
	 * A boxed Long that stays null until set.
	 */
	private Long idTrash;
	private String idFolderList;
	private String isTrashList;
	private String nameList;

	public Long getIdTrash() {
		return idTrash;
	}

	public void setIdTrash(Long idTrash) {
		this.idTrash = idTrash;
	}

	public String getIdFolderList() {
		return idFolderList;
	}

	public void setIdFolderList(String idFolderList) {
		this.idFolderList = idFolderList;
	}

	public String getIsTrashList() {
		return isTrashList;
	}

	public void setIsTrashList(String isTrashList) {
		this.isTrashList = isTrashList;
	}

	public String getNameList() {
		return nameList;
	}

	public void setNameList(String nameList) {
		this.nameList = nameList;
	}
}
