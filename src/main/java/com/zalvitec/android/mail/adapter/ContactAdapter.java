/*
 * Autocomplete adapter whose rows are contact strings found by ContactFilter; the count, items and
 * positions all read the suggestions list that the filter publishes. getFilter creates one
 * ContactFilter on its first call and returns that same filter afterward. The filter creates the
 * GroupService in contactDatabase the first time it runs.
 */
package com.zalvitec.android.mail.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Filter;

import com.zalvitec.android.service.impl.addressbook.GroupService;

import java.util.List;

/**
 * Items come from the suggestions list, not ArrayAdapter's own storage. suggestions stays null
 * until ContactFilter publishes its first result.
 */
public class ContactAdapter extends ArrayAdapter {

	List suggestions;
	GroupService contactDatabase = null;

	private ContactFilter contactFilter;

	public ContactAdapter(Context context, int textViewResourceId) {
		super(context, textViewResourceId);

	}

	@Override
	public int getPosition(Object object) {
		return findPosition((String) object);
	}

	@Override
	public Object getItem(int position) {
		return getItemAt(position);
	}

	public String getItemAt(int position) {
		return (String) suggestions.get(position);
	}

	@Override
	public int getCount() {
		// Null suggestions, before any filtering has run, count as zero rows.
		return suggestions == null ? 0 : suggestions.size();
	}

	public int findPosition(String item) {
		return suggestions.indexOf(item);
	}

	@Override
	public Filter getFilter() {
		if (contactFilter == null)
			contactFilter = new ContactFilter(this);

		return contactFilter;
	}

}
