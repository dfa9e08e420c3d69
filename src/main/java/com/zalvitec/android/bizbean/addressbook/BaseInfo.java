/*
 * Holds the fields that every address-book tree entry shares (ids, parent link, depth and display
 * flags) and defines entry identity. Equality needs the same concrete class, a non-null local id
 * and a matching parent id, while the hash uses the local id alone, so equal entries always hash
 * alike.
 */
package com.zalvitec.android.bizbean.addressbook;

import java.io.Serializable;

/**
 * An entry of the address-book tree: a group, a contact, or the "more" button of a group.
 */
public class BaseInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private Long localId;
	private Long local_parent_id;
	private GroupInfo parentInfo;
	private int deep;
	/**
	 * New entries are shown; the roster hides nested groups and collapsed contacts itself.
	 */
	private boolean show = true;
	private boolean buttonMore;
	private boolean loading;

	public Long getLocalId() {
		return localId;
	}

	public void setLocalId(Long localId) {
		this.localId = localId;
	}

	public Long getLocal_parent_id() {
		return local_parent_id;
	}

	public void setLocal_parent_id(Long local_parent_id) {
		this.local_parent_id = local_parent_id;
	}

	public GroupInfo getParentInfo() {
		return parentInfo;
	}

	public void setParentInfo(GroupInfo parentInfo) {
		this.parentInfo = parentInfo;
	}

	public int getDeep() {
		return deep;
	}

	public void setDeep(int deep) {
		this.deep = deep;
	}

	public boolean isShow() {
		return show;
	}

	public void setShow(boolean show) {
		this.show = show;
	}

	public boolean isButtonMore() {
		return buttonMore;
	}

	public void setButtonMore(boolean buttonMore) {
		this.buttonMore = buttonMore;
	}

	public boolean isLoading() {
		return loading;
	}

	public void setLoading(boolean loading) {
		this.loading = loading;
	}

	/** Two entries are the same when they are of one kind and have the same local id and parent. */
	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		// An entry without a local id equals only itself, so two new groups that both have a null
		// id are unequal.
		if (o == null || o.getClass() != getClass() || this.localId == null) {
			return false;
		}
		BaseInfo other = (BaseInfo) o;
		// Example: a GroupInfo with id 5 under parent 2 and one with id 5 under parent 3 share a
		// hash but are unequal.
		return this.localId.equals(other.localId)
				&& (this.local_parent_id == null ? other.local_parent_id == null
						: this.local_parent_id.equals(other.local_parent_id));
	}

	@Override
	public int hashCode() {
		// Changing localId while the entry is in a hash set or is a map key changes its hash, so
		// set the id before inserting.
		return this.localId != null ? this.localId.hashCode() : System.identityHashCode(this);
	}
}
