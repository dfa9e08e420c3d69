/*
 * Thin layer over a GroupRepository opened with the same context, user name and database name.
 * Both lookups pass their arguments straight through and return the repository's untyped lists.
 */
package com.zalvitec.android.service.impl.addressbook;

import android.content.Context;

import com.zalvitec.android.bizbean.addressbook.GroupInfo;
import com.zalvitec.android.dao.impl.addressbook.GroupRepository;

import java.util.List;

public class GroupService {
	private final GroupRepository repository;

	public GroupService(final Context context, final String userName, final String databaseName) {
		repository = new GroupRepository(context, userName, databaseName);
	}

	public List findContacts(final Integer offset, final GroupInfo groupInfo) {
		return repository.findContacts(offset, groupInfo);
	}

	public List searchContacts(final String phrase, final int accountId) {
		return repository.searchContacts(phrase, accountId);
	}
}
