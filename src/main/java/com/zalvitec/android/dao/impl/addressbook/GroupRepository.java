package com.zalvitec.android.dao.impl.addressbook;

import android.content.Context;
import android.database.Cursor;

import com.zalvitec.android.bizbean.addressbook.ContactInfo;
import com.zalvitec.android.bizbean.addressbook.GroupInfo;
import com.zalvitec.android.messenger.DubuMessengerApplication;
import com.zalvitec.android.messenger.data.RosterProvider;
import com.zalvitec.android.messenger.service.RosterDao;
import com.zalvitec.android.service.impl.DbHelperBase;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

/**
 * The address book's contacts as the messenger keeps them in its roster (RosterProvider).
 */
public class GroupRepository extends DbHelperBase {

	public GroupRepository(Context context, String userName, String databaseName) {
		super(context, userName, databaseName);
	}

	/**
	 * Reads each roster row once per address, as RosterDao does; a contact without a name (personal
	 * in type 0, else company) is named by its address.
	 */
	private void readContacts(Cursor cursor, int abType, Set<String> addresses, List<ContactInfo> contacts) {
		try {
			while (cursor.moveToNext()) {
				ContactInfo contact = RosterDao.cursorToTypedContact(cursor, abType);
				if (contact != null && addresses.add(contact.getEmail())) {
					if (StringUtils.isEmpty(contact.getName())) {
						contact.setName(contact.getEmail());
					}
					contact.setAbType(abType);
					contacts.add(contact);
				}
			}
		} finally {
			cursor.close();
		}
	}

	/**
	 * The contacts of the group and of its sub groups, as many as the group's count holds: the
	 * group's own first (the rows it shows), from the given offset on, each tied to the group.
	 */
	public List findContacts(Integer offset, GroupInfo groupInfo) {
		List<ContactInfo> contacts = new ArrayList<ContactInfo>();
		if (groupInfo == null) {
			return contacts;
		}
		String abType = String.valueOf(groupInfo.getAbType());
		Set<String> addresses = new HashSet<String>();
		Cursor groups = context.getContentResolver().query(RosterProvider.groupsUri, new String[] { "roster_group" },
				"user = ? AND cat_type = ? AND roster_group LIKE ?", new String[] {
						DubuMessengerApplication.getDataManager(context).ownUser, abType, groupInfo.getPath() + "%" },
				"roster_group");
		try {
			while (groups.moveToNext()) {
				readContacts(context.getContentResolver().query(RosterProvider.contactByGroupUri, null, null,
						new String[] { groups.getString(0), abType }, null), groupInfo.getAbType(), addresses, contacts);
			}
		} finally {
			groups.close();
		}
		List<ContactInfo> page = new ArrayList<ContactInfo>(
				contacts.subList(Math.min(offset == null ? 0 : Math.max(0, offset.intValue()), contacts.size()), contacts.size()));
		for (ContactInfo contact : page) {
			contact.setParentInfo(groupInfo);
			contact.setLocal_parent_id(groupInfo.getLocalId());
			contact.setDeep(groupInfo.getDeep() + 1);
		}
		return page;
	}

	/**
	 * The contacts whose name or address contains the phrase, in every address book of the signed-in
	 * user (the roster is that user's alone, whatever the account id).
	 */
	public List searchContacts(String phrase, int accountId) {
		String like = "%" + (phrase == null ? "" : phrase) + "%";
		List<ContactInfo> contacts = new ArrayList<ContactInfo>();
		readContacts(context.getContentResolver().query(RosterProvider.rosterUri, null,
				"user = ? AND (jid LIKE ? OR user_personal_name LIKE ?)",
				new String[] { DubuMessengerApplication.getDataManager(context).ownUser, like, like }, "user_personal_name"),
				0, new HashSet<String>(), contacts);
		return contacts;
	}
}
