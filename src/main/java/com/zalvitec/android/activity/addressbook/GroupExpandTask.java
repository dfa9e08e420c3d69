/*
 * Merges a loaded page of contacts under a group row in a tab's main adapter. It finds the group,
 * marks it expanded, then refreshes the contacts already listed or inserts new ones after it. It
 * then adds or removes the "more" row by comparing loaded contacts with the group's total
 * children, and notifies the adapter. Because it changes the adapter and the list view, it belongs
 * on the main thread.
 */
package com.zalvitec.android.activity.addressbook;

import android.util.Log;

import com.zalvitec.android.bizbean.addressbook.BaseInfo;
import com.zalvitec.android.bizbean.addressbook.ContactInfo;
import com.zalvitec.android.bizbean.addressbook.GroupInfo;
import com.zalvitec.android.exception.AppException;

import java.util.Iterator;
import java.util.List;

class GroupExpandTask implements Runnable {
	private final GroupInfo group;
	private final List contacts;
	private final boolean scrollToTop;
	final ABTabView view;
	
	GroupExpandTask(ABTabView view, GroupInfo group, List contacts, boolean scrollToTop){
		this.view = view;
		this.group = group;
		this.contacts = contacts;
		this.scrollToTop = scrollToTop;
	}
	@Override
    public void run() {
		try{
			int idx = view.mainAdapter.indexOfItem(this.group);
			// A group that isn't in the adapter, giving -1, leaves everything unchanged.
			if (idx >= 0) {
				// A page loaded through the "more" row goes in after that row, behind the contacts
				// already shown; the row itself is replaced below.
				if (view.mainAdapter.getMoreButtonPosition() != null && idx < view.mainAdapter.getMoreButtonPosition()){
					idx = view.mainAdapter.getMoreButtonPosition();
				}
				
				GroupInfo g = (GroupInfo)view.mainAdapter.findItem(this.group);
				g.setExpand(true);
				
				Iterator itr = this.contacts.iterator();
				while(itr.hasNext()){
					ContactInfo c = (ContactInfo)itr.next();
					c.setShow(true);
					BaseInfo existing = view.mainAdapter.findItem(c);
					// idx moves one step for each contact, capped at the item count. For example,
					// a group at 4 receiving three new contacts inserts them at 5, 6 and 7;
					// contacts already listed still advance idx.
					if (idx < view.mainAdapter.items.size()) {
						idx++;
					}
					// A contact already listed is only made visible and given the new star value;
					// it is not inserted again.
					if (existing != null){
						existing.setShow(true);
						((ContactInfo) existing).setStar(c.getStar());
					} else {
						if (!g.getContactList().contains(c)){
							g.addContact(c);
						}
						if (!view.mainAdapter.insertItem(idx, c)){
						}
					} // if-else
				}
				
				if (this.scrollToTop){
					view.mainListView.setSelection(0);
				} // if
				
				// Update the load more information
				if (g.getContactList().size() < g.getNumberChildren()){
					view.mainAdapter.addMoreButton(g);
				} else if (g.getContactList().size() == g.getNumberChildren()){
					view.mainAdapter.removeMoreButton();
					if (view.mainAdapter.getItemAt(idx + 1) != null && view.mainAdapter.getItemAt(idx + 1).isButtonMore()){
						view.mainAdapter.items.remove(idx + 1);
					}
				} // if-else
	    		view.mainAdapter.notifyDataSetChanged();
			} // if
		}catch (Exception e) {
			Log.e("Example Mail Contact", "", e);
			throw new AppException("addOrUpdateContactData", e);
		} // try-catch
	}
}
