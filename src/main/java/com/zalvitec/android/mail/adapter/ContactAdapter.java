package com.zalvitec.android.mail.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Filter;

import com.zalvitec.android.service.impl.addressbook.GroupService;

import java.util.List;

/**
 * Items come from the filter list, not ArrayAdapter's own storage. filter stays null until
 * ContactFilter publishes its first result.
 */
public class ContactAdapter extends ArrayAdapter {

	List filter;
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
		return (String) filter.get(position);
	}

	@Override
	public int getCount() {
		return filter == null ? 0 : filter.size();
	}

	public int findPosition(String s) {
		return filter.indexOf(s);
	}

	@Override
	public Filter getFilter() {
		// Created once and reused for every later call.
		if (contactFilter == null)
			contactFilter = new ContactFilter(this);

		return contactFilter;
	}

}
