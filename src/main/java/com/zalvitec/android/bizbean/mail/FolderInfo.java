/*
 * Describes one mail folder node: its local and server ids, its place in the tree (parentId,
 * level, position, children) and its message counters. copyAllValue overwrites this object in
 * place from another, so every reference held to it sees the new values. equalsId matches folders
 * by local id alone.
 */
package com.zalvitec.android.bizbean.mail;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A mail folder. id is the local id, folderId the server's. Types: 1 inbox, 2 drafts, 3 sent,
 * 4 trash, 5 spam, 6 user folder, 9 the "my mailbox" root.
 */
public class FolderInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private Long id;
	private Long folderId;
	private Long parentId;
	private String path;
	private String name;
	private int type;
	private int level;
	private int position;
	private int numUnread;
	private int total;
	private int totalLocal;
	private long revision;
	private boolean dirty;
	/**
	 * Starts empty, and the getter returns this live list, so callers build the tree by adding
	 * children to it.
	 */
	private List<FolderInfo> children = new ArrayList<FolderInfo>();

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Long getFolderId() {
		return folderId;
	}

	public void setFolderId(Long folderId) {
		this.folderId = folderId;
	}

	public Long getParentId() {
		return parentId;
	}

	public void setParentId(Long parentId) {
		this.parentId = parentId;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getLevel() {
		return level;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	public int getNumUnread() {
		return numUnread;
	}

	public void setNumUnread(int numUnread) {
		this.numUnread = numUnread;
	}

	public int getTotal() {
		return total;
	}

	public void setTotal(int total) {
		this.total = total;
	}

	public int getTotalLocal() {
		return totalLocal;
	}

	public void setTotalLocal(int totalLocal) {
		this.totalLocal = totalLocal;
	}

	public long getRevision() {
		return revision;
	}

	public void setRevision(long revision) {
		this.revision = revision;
	}

	public boolean isDirty() {
		return dirty;
	}

	public void setDirty(boolean dirty) {
		this.dirty = dirty;
	}

	public List<FolderInfo> getChildren() {
		return children;
	}

	/** Copies every value of the given folder into this one. */
	public void copyAllValue(FolderInfo folder) {
		// Every field is overwritten, including the local id, so afterwards equalsId treats this
		// folder as the source folder.
		this.id = folder.id;
		this.folderId = folder.folderId;
		this.parentId = folder.parentId;
		this.path = folder.path;
		this.name = folder.name;
		this.type = folder.type;
		this.level = folder.level;
		this.position = folder.position;
		this.numUnread = folder.numUnread;
		this.total = folder.total;
		this.totalLocal = folder.totalLocal;
		this.revision = folder.revision;
		this.dirty = folder.dirty;
		// The list is shared, not copied: afterwards both folders hold the same list object, so a
		// child added to one shows in the other.
		this.children = folder.children;
	}

	/** True when the given folder has the same local id. */
	public boolean equalsId(FolderInfo folder) {
		// False for a null argument or when this folder has no local id, so two unsaved folders
		// never match.
		return folder != null && this.id != null && this.id.equals(folder.id);
	}
}
