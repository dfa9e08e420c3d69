package com.zalvitec.android.addressbook.adapter;

import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Row child views cached on the view tag so recycled rows skip findViewById.
 */
public class ViewHolder {
	public TextView nameView;
	/**
	 * -1 until bound, and during rebinding.
	 */
	public int position; //Position of item within list when last bound
	public LinearLayout layout;
	final ContactListAdapter adapter;

	public ViewHolder(ContactListAdapter adapter) {
		this.adapter = adapter;
		this.position = -1;
	}	
}
