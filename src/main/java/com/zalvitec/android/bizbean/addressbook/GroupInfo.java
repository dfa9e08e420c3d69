/*
 * Describes one group node and owns its direct children. contactList and groupList start empty and
 * are returned live, so callers add to them or edit them in place, and addContact appends without
 * checking for duplicates. expand and selected hold this group's open and ticked state.
 * equalLocalId compares only local ids, unlike equals, which also needs the same parent id.
 */
package com.zalvitec.android.bizbean.addressbook;

import java.util.ArrayList;
import java.util.List;

/**
 * A group of the address book. path is the group's "\\"-separated path; numberChildren counts
 * the contacts directly in it, numberChildrenAvailable those online.
 */
public class GroupInfo extends BaseInfo {

	private static final long serialVersionUID = 1L;

	private String name;
	private String path;
	private int abType;
	private int groupType;
	private Long serverId;
	private int aff_prov_id;
	/**
	 * A primitive long kept apart from BaseInfo's local parent id; left unset it is 0.
	 */
	private long parentId;
	private int numberChildren;
	private int numberChildrenAvailable;
	private int position;
	private boolean expand;
	private boolean selected;
	/**
	 * The lists are never null after construction, and the getters return these same objects, so a
	 * change made by one caller is seen by every holder of this group.
	 */
	private List<ContactInfo> contactList = new ArrayList<ContactInfo>();
	private List<GroupInfo> groupList = new ArrayList<GroupInfo>();

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public int getAbType() {
		return abType;
	}

	public void setAbType(int abType) {
		this.abType = abType;
	}

	public int getGroupType() {
		return groupType;
	}

	public void setGroupType(int groupType) {
		this.groupType = groupType;
	}

	public Long getServerId() {
		return serverId;
	}

	public void setServerId(Long serverId) {
		this.serverId = serverId;
	}

	public void setAff_prov_id(int aff_prov_id) {
		this.aff_prov_id = aff_prov_id;
	}

	public void setParentId(long parentId) {
		this.parentId = parentId;
	}

	public int getNumberChildren() {
		return numberChildren;
	}

	public void setNumberChildren(int numberChildren) {
		this.numberChildren = numberChildren;
	}

	public void setNumberChildrenAvailable(int numberChildrenAvailable) {
		this.numberChildrenAvailable = numberChildrenAvailable;
	}

	public int getPosition() {
		return position;
	}

	public boolean isExpand() {
		return expand;
	}

	public void setExpand(boolean expand) {
		this.expand = expand;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public List<ContactInfo> getContactList() {
		return contactList;
	}

	public List<GroupInfo> getGroupList() {
		return groupList;
	}

	public void addContact(ContactInfo contact) {
		this.contactList.add(contact);
	}

	/** True when the given group has the same local id. */
	public boolean equalLocalId(GroupInfo group) {
		// False when the argument is null or this group has no local id, so two groups without ids
		// never match.
		return group != null && getLocalId() != null && getLocalId().equals(group.getLocalId());
	}
}
