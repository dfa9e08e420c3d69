/*
 * Builds autocomplete suggestions for typed text from the device contacts provider and then from
 * the app's own contact store, appending both in that order without removing duplicates.
 * performFiltering runs off the UI thread, and publishResults then hands the list to the adapter
 * on the UI thread.
 */
package com.zalvitec.android.mail.adapter;

import android.content.ContentResolver;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.widget.Filter;

import com.zalvitec.android.bizbean.addressbook.ContactInfo;
import com.zalvitec.android.common.task.EmailValidator;
import com.zalvitec.android.service.impl.addressbook.GroupService;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;

class ContactFilter extends Filter {

	final ContactAdapter adapter;

	ContactFilter(ContactAdapter adapter) {

		this.adapter = adapter;

	}

	@Override
	protected FilterResults performFiltering(CharSequence constraint) {
		FilterResults results = new FilterResults();

		if (constraint != null) {

			// Created lazily on the filtering thread and kept on the adapter for later runs.
			if (adapter.contactDatabase == null) {
				adapter.contactDatabase = new GroupService(adapter.getContext(), null, "zalvitec.db");
			}

			List values = new ArrayList();

			Cursor cur = null;
			try {
				ContentResolver cr = adapter.getContext().getContentResolver();

				String[] projection = new String[] { ContactsContract.Data.DISPLAY_NAME, ContactsContract.CommonDataKinds.Email.DATA };

				// escapeSql doubles single quotes so the typed text stays inside the quoted LIKE
				// patterns, which match it anywhere in the name or address.
				String queryStr = StringEscapeUtils.escapeSql(constraint.toString());
				String selection = ContactsContract.Data.DISPLAY_NAME + " like '%" + queryStr + "%'" + "  or " + ContactsContract.CommonDataKinds.Email.DATA
						+ " like '%" + queryStr + "%'";

				cur = cr.query(ContactsContract.Data.CONTENT_URI, projection, selection, null, null);

				while (cur.moveToNext()) {
					String name = cur.getString(cur.getColumnIndex(ContactsContract.Data.DISPLAY_NAME));
					String email = cur.getString(cur.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
					// Blank or invalid address values are dropped. A blank name, or one ending in
					// the address, yields the bare address; otherwise name Ann with address E
					// yields Ann<E>.
					if (!StringUtils.isBlank(email) && EmailValidator.isValid(email)) {
						if (StringUtils.isBlank(name) || name.endsWith(email)) {
							values.add(email);
						} else {
							values.add(name + "<" + email + ">");
						}
					}
				}
			} catch (Exception e) {

			} finally {
				if (cur != null) {
					try {
						cur.close();
					} catch (Exception ex) {

					}
				}
			}

			// Runs even if the provider query failed, because that failure is swallowed above.
			List contacts = adapter.contactDatabase.searchContacts(constraint.toString(), -1);
			for (ContactInfo cInfo : (List<ContactInfo>) contacts) {
				// Here a name equal to the address, rather than ending in it, gives the bare
				// address.
				if (StringUtils.isBlank(cInfo.getName()) || cInfo.getName().equals(cInfo.getEmail())) {
					values.add(cInfo.getEmail());
				} else {
					// append email address and name with <>
					values.add(cInfo.getName() + "<" + cInfo.getEmail() + ">");
				}
			}

			results.count = values.size();
			results.values = values;

		} else {
			// A null constraint gives an empty list rather than null, so the adapter's list is
			// not set to null here.
			results.count = 0;
			results.values = new ArrayList();
		}

		return results;
	}

	@Override
	protected void publishResults(CharSequence constraint, FilterResults results) {

		adapter.suggestions = (List) results.values;
		if (results.count > 0)
			adapter.notifyDataSetChanged();
		else
			adapter.notifyDataSetInvalidated();

	}

}
