/*
 * Carries folder operations: add under parentId, rename through renameNodeId and newNameFolder,
 * and empty through name, id and type lists. The trash lists and the trash flag are separate
 * fields from the plain lists. All lists are null until set and are stored by reference, so later
 * changes to the caller's list show in the request.
 */
package com.zalvitec.android.bizbean.mail;

import java.util.List;

/**
 * Form of a folder operation on mobileMailBoxOperator.html (add, rename, emptyfolder).
 * Emptying the trash (type 4) sends nameTrash/idTrash/typeTrash with trash=true.
 */
public class MailBoxParamInfo extends BaseParamInfo {

	private static final long serialVersionUID = 1L;

	/**
	 * Boxed, so it is null when no parent is set rather than 0.
	 */
	private Long parentId;
	private String newNameFolder;
	private String renameNodeId;
	private List<String> nameList;
	private List<String> idList;
	private List<String> typeFolders;
	private List<String> nameTrash;
	private List<String> idTrash;
	private List<String> typeTrash;
	/**
	 * Defaults to false, so a request counts as emptying the trash only when a caller sets it.
	 */
	private boolean trash;

	public Long getParentId() {
		return parentId;
	}

	public void setParentId(Long parentId) {
		this.parentId = parentId;
	}

	public String getNewNameFolder() {
		return newNameFolder;
	}

	public void setNewNameFolder(String newNameFolder) {
		this.newNameFolder = newNameFolder;
	}

	public String getRenameNodeId() {
		return renameNodeId;
	}

	public void setRenameNodeId(String renameNodeId) {
		this.renameNodeId = renameNodeId;
	}

	public List<String> getNameList() {
		return nameList;
	}

	public void setNameList(List<String> nameList) {
		this.nameList = nameList;
	}

	public List<String> getIdList() {
		return idList;
	}

	public void setIdList(List<String> idList) {
		this.idList = idList;
	}

	public List<String> getTypeFolders() {
		return typeFolders;
	}

	public void setTypeFolders(List<String> typeFolders) {
		this.typeFolders = typeFolders;
	}

	public List<String> getNameTrash() {
		return nameTrash;
	}

	public void setNameTrash(List<String> nameTrash) {
		this.nameTrash = nameTrash;
	}

	public List<String> getIdTrash() {
		return idTrash;
	}

	public void setIdTrash(List<String> idTrash) {
		this.idTrash = idTrash;
	}

	public List<String> getTypeTrash() {
		return typeTrash;
	}

	public void setTypeTrash(List<String> typeTrash) {
		this.typeTrash = typeTrash;
	}

	public boolean isTrash() {
		return trash;
	}

	public void setTrash(boolean trash) {
		this.trash = trash;
	}
}
