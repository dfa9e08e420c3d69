/*
 * Holds one contact row's views and its current list position, which ContactListAdapter.getView
 * sets before bindView reads it.
 */
package com.zalvitec.android.chat;

import android.widget.ImageView;
import android.widget.TextView;

class ContactViewHolder {
	final ContactListAdapter adapter;
	public TextView nameView;
	public TextView statusView;
	public int position;
	public ImageView avatarView;
	public ImageView statusIconView;
	
	ContactViewHolder(ContactListAdapter adapter){
		this.adapter = adapter;
	}
}
