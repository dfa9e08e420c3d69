package com.zalvitec.android.dao.impl.addressbook;

import android.content.Context;
import android.database.Cursor;

import com.zalvitec.android.bizbean.addressbook.ContactInfo;
import com.zalvitec.android.bizbean.addressbook.GroupInfo;
import com.zalvitec.android.dao.impl.DatabaseStoreImpl;
import com.zalvitec.android.service.impl.DbHelperBase;

import java.util.ArrayList;
import java.util.List;

/**
 * The address book contacts kept here, each under the local id of its group.
 */
public class GroupRepository extends DbHelperBase {

	public GroupRepository(Context context, String userName, String databaseName) {
		super(context, userName, databaseName);
	}

	private List<ContactInfo> queryContacts(String selection, String[] selectionArgs, String limit) {
		List<ContactInfo> contacts = new ArrayList<ContactInfo>();
		Cursor cursor = DatabaseStoreImpl.open(this.context, this.databaseName).query("contact", null, selection,
				selectionArgs, null, null, "name COLLATE NOCASE, id", limit);
		try {
			while (cursor.moveToNext()) {
				ContactInfo contact = new ContactInfo();
				contact.setName(cursor.getString(cursor.getColumnIndexOrThrow("name")));
				contact.setEmail(cursor.getString(cursor.getColumnIndexOrThrow("email")));
				contact.setAvatar(cursor.getString(cursor.getColumnIndexOrThrow("avatar")));
				contact.setAbType(cursor.getInt(cursor.getColumnIndexOrThrow("ab_type")));
				contacts.add(contact);
			}
		} finally {
			cursor.close();
		}
		return contacts;
	}

	/**
	 * The group's stored contacts from the given offset on (the rows the group already shows),
	 * each tied to the group one level below it.
	 */
	public List findGroups(Integer offset, GroupInfo groupInfo) {
		if (groupInfo == null || groupInfo.getLocalId() == null) {
			return new ArrayList<ContactInfo>();
		}
		int from = offset == null ? 0 : Math.max(0, offset.intValue());
		List<ContactInfo> contacts = queryContacts("group_id = ?", new String[] { String.valueOf(groupInfo.getLocalId()) },
				from + ",-1");
		for (ContactInfo contact : contacts) {
			contact.setParentInfo(groupInfo);
			contact.setLocal_parent_id(groupInfo.getLocalId());
			contact.setDeep(groupInfo.getDeep() + 1);
		}
		return contacts;
	}

	/**
	 * The contacts whose name or address contains the phrase, in one account or, for accountId -1,
	 * in every account.
	 */
	public List searchGroups(String phrase, int accountId) {
		String like = "%" + (phrase == null ? "" : phrase) + "%";
		if (accountId == -1) {
			return queryContacts("name LIKE ? OR email LIKE ?", new String[] { like, like }, null);
		}
		return queryContacts("account_id = ? AND (name LIKE ? OR email LIKE ?)",
				new String[] { String.valueOf(accountId), like, like }, null);
	}
}
