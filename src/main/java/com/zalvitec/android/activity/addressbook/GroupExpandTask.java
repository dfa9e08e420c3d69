package com.zalvitec.android.activity.addressbook;

import android.util.Log;

import com.zalvitec.android.bizbean.addressbook.BaseInfo;
import com.zalvitec.android.bizbean.addressbook.ContactInfo;
import com.zalvitec.android.bizbean.addressbook.GroupInfo;
import com.zalvitec.android.exception.AppException;

import java.util.Iterator;
import java.util.List;

/**
 * Marks a group expanded and shows its contacts right after the group row. Nothing happens if the
 * group is not in the adapter.
 */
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
			int idx = view.mainAdapter.indexOf((BaseInfo) this.group);
			if (idx >= 0) {
				// The insert position never starts below the adapter's minimum index.
				if (view.mainAdapter.getMinIndex() != null && idx < view.mainAdapter.getMinIndex()){
					idx = view.mainAdapter.getMinIndex();
				}
				
				GroupInfo g = (GroupInfo)view.mainAdapter.findInfo((BaseInfo) this.group);
				g.setExpand(true);
				
				Iterator itr = this.contacts.iterator();
				while(itr.hasNext()){
					ContactInfo c = (ContactInfo)itr.next();
					c.setShow(true);
					BaseInfo tmp = view.mainAdapter.findInfo(c);
					// idx advances once per contact but stops at items.size(). For example, a
					// group at 4 with two new contacts inserts them at 5 and 6.
					if (idx < view.mainAdapter.items.size()) {
						idx++;
					}
					if (tmp != null){
						tmp.setShow(true);
						((ContactInfo) tmp).setStar(c.getStar());
					} else {
						if (!g.getContactList().contains(c)){
							g.addContact(c);
						}
						if (!view.mainAdapter.insertContact(idx, c)){
						}
					} // if-else
				}
				
				if (this.scrollToTop){
					view.mainListView.setSelection(0);
				} // if
				
				// Update the load more information
				if (g.getContactList().size() < g.getNumberChildrenDirective()){
					view.mainAdapter.showMoreButton(g);
				} else if (g.getContactList().size() == g.getNumberChildrenDirective()){
					view.mainAdapter.hideMoreButton();
					if (view.mainAdapter.getInfoAt(idx + 1) != null && view.mainAdapter.getInfoAt(idx + 1).isButtonMore()){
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
