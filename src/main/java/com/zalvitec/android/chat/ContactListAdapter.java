/*
 * Adapts a list of ContactInfo to contact rows in a ListView. getView inflates a row only when no
 * recycled view is passed in, keeps the row's views in a ContactViewHolder stored as the view's
 * tag, records the position on the holder and then calls bindView. bindView reads the contact at
 * that position and fills the name, status text, status icon and avatar. Callers set the public
 * contacts list, and it must be assigned before the list asks for its count.
 */
package com.zalvitec.android.chat;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalvitec.android.bizbean.addressbook.ContactInfo;
import com.zalvitec.android.messenger.R;
import com.zalvitec.android.utils.messenger.MessengerUtils;

import java.util.List;

import org.apache.commons.lang.StringUtils;

public class ContactListAdapter extends BaseAdapter{
	private Activity activity;
	/**
	 * Raw List holding ContactInfo items; getContact casts each element.
	 */
	public List contacts;

	public ContactListAdapter(Activity activity) {
		this.activity = activity;
	}
	
	public ContactInfo getContact(int position){
		return (ContactInfo)contacts.get(position);
	}
	
	public void bindView(ContactViewHolder contactView){
		if(contactView!=null){
			ContactInfo contact = this.getContact(contactView.position);
			// A contact with a blank name is shown by its email instead.
			if(StringUtils.isBlank(contact.getName()))
				contactView.nameView.setText(contact.getEmail());
			else
				contactView.nameView.setText(contact.getName());
			contactView.statusView.setText(contact.getStatusMsg());
			contactView.statusIconView.setImageResource(MessengerUtils.getStatusIcon(contact.getStatus()));
			MessengerUtils.loadAvatar(activity, contactView.avatarView, contact.getAvatar());
		}
	}
	
	public int getCount() {
		return contacts.size();
	}

	public Object getItem(int position) {
		return getContact(position);
	}

	public long getItemId(int position) {
		// Falls back to 0 when the contact has no local id yet.
		return getContact(position).getLocalId()!=null?getContact(position).getLocalId():0;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ContactViewHolder contactViewHolder = null;
		if(convertView!=null){
			// A recycled row already carries its holder as its tag, so the view lookups are not
			// repeated.
			contactViewHolder = (ContactViewHolder)convertView.getTag();
		}else{
			convertView = activity.getLayoutInflater().inflate(R.layout.menu_contact_list_item_child, parent, false);
			contactViewHolder = new ContactViewHolder(this);
			contactViewHolder.nameView = (TextView)convertView.findViewById(R.id.contact_name);
			contactViewHolder.statusView = (TextView)convertView.findViewById(R.id.contact_status);
			contactViewHolder.statusIconView = (ImageView)convertView.findViewById(R.id.contact_icon_status);
			contactViewHolder.avatarView = (ImageView)convertView.findViewById(R.id.contact_avatar);
			convertView.setTag(contactViewHolder);
		}
		if(contactViewHolder!=null){
			contactViewHolder.position = position;
			this.bindView(contactViewHolder);
		}
		return convertView;
	}
	

}
