/*
 * Backs the address book list view with one flat, synchronized list of BaseInfo rows: groups,
 * contacts, and "more" rows that point back to their group. Collapsing keeps rows in the list but
 * clears their show flag, so getItemAt returns null for them, isEnabled is false and getView draws
 * a separator instead. expandGroup and collapseGroup scan forward from a group's position flipping
 * the flag on its children and recurse into subgroups, while toggleGroup drives them from a click
 * and reports to the AddressBookTabCallback host. Selecting groups and contacts keeps a running
 * count for AddressBookActivity, and getSelectedEntries turns the selected rows into strings.
 */
package com.zalvitec.android.addressbook.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalvitec.android.activity.AddressBookTabCallback;
import com.zalvitec.android.activity.addressbook.AddressBookActivity;
import com.zalvitec.android.bizbean.addressbook.BaseInfo;
import com.zalvitec.android.bizbean.addressbook.ContactInfo;
import com.zalvitec.android.bizbean.addressbook.GroupInfo;
import com.zalvitec.android.messenger.R;
import com.zalvitec.android.utils.messenger.MessengerUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class ContactListAdapter extends BaseAdapter {

	/**
	 * The wrapper's iterator is not synchronized, so every scan below locks on this list itself.
	 */
	public final List items = Collections.synchronizedList(new ArrayList());
	public final LayoutInflater inflater;
	protected final AddressBookTabCallback host;
	/**
	 * Raw list position of the one "more" row; addMoreButton removes the old one first, so at most
	 * one is tracked.
	 */
	private Integer moreButtonPosition = null;
	public Activity activity;
	/**
	 * Running total changed by one on every select call and never recomputed from the rows, so
	 * repeating a call for the same row changes it again.
	 */
	private int selectedCount = 0;

	/* Constructors */
	public ContactListAdapter(AddressBookTabCallback host) {
		this.host = host;
		this.activity = host.getActivity();
		inflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	// // Public Methods -------------------------------
	public BaseInfo getItemAt(int index) {
		try {
			synchronized (items) {
				// Null for positions past the end and for hidden rows; a negative index throws,
				// and the catch turns that into null as well, so -1 gives null.
				if ((index < items.size()) && ((BaseInfo) items.get(index)).isShow()) {
					return (BaseInfo) items.get(index);
				} else {
					return null;
				}
			}
		} catch (Exception ex) {
			return null;
		}

	}
	/*** BaseInfo findItem: returns the list entry equal to the item passed in ***/
	public BaseInfo findItem(BaseInfo findItem) {
		synchronized (items) {
			Iterator iterator = items.iterator();

			while (iterator.hasNext()) {
				BaseInfo curItem = (BaseInfo) iterator.next();
				if ((curItem != null) && (curItem.equals(findItem))) {
					return curItem;
				}
			}

			return null;
		}
	}
	/*** GroupInfo findParentGroup: finds the parent group of the item with the given path ***/
	public GroupInfo findParentGroup(String pathChild) {
		if (StringUtils.isBlank(pathChild) || StringUtils.isEmpty(pathChild)) {
			return null;
		}

		// get parent path
		int lastSlashIndex = pathChild.lastIndexOf("\\");

		if (lastSlashIndex != -1) {
			// get parent path
			String pathParent = pathChild.substring(0, lastSlashIndex);

			synchronized (items) {
				GroupInfo curGroup = null;

				Iterator iterator = items.iterator();
				while (iterator.hasNext()) {
					BaseInfo curItem = (BaseInfo) iterator.next();
					if ((curItem instanceof GroupInfo)) {
						curGroup = (GroupInfo) curItem;
						// The first group row whose path equals the parent path is returned,
						// whether it is shown or hidden.
						if (curGroup.getPath().equals(pathParent)) {
							return curGroup;
						}
					}
				}

				return null;
			}

		} else {
			return null;
		}

	}

	public int getSelectedCount() {
		return selectedCount;
	}
	public Integer getMoreButtonPosition() {
		return moreButtonPosition;
	}

	public void setMoreButtonPosition(Integer moreButtonPosition) {
		this.moreButtonPosition = moreButtonPosition;
	}
	/*** indexOfItem: get Index*/
	public int indexOfItem(BaseInfo item) {

		synchronized (items) {

			// Positions count hidden rows too, so the result can be passed to items.get or
			// getItemOrNull directly.
			for (int i = 0; i < items.size(); i++) {
				BaseInfo curItem = (BaseInfo) items.get(i);

				if ((curItem != null) && (curItem.equals(item))) {
					return i;
				}

			}


			return -1;
		}

	}
	/*** indexOfGroup: index of the visible group with the same local id and group type ***/
	public int indexOfGroup(GroupInfo group) {

		synchronized (items) {

			for (int i = 0; i < items.size(); i++) {
				GroupInfo curGroup = null;

				if (items.get(i) instanceof GroupInfo) {
					// getItemAt returns null for hidden groups, so only visible groups can match.
					// Both the local id and the group type must agree.
					curGroup = (GroupInfo) getItemAt(i);

					if ((curGroup != null) && (curGroup.equalLocalId(group))&&(curGroup.getGroupType() == group.getGroupType())) {
						return i;
					}
				}
			}

			return -1;
		}

	}

	public void toggleGroup(int groupPosition) {
		// Expanding goes through updateGroup, which also adds a "more" row and refreshes, then
		// reports the group to the host; collapsing only hides and refreshes. Either way the host
		// saves the new state.
		BaseInfo item = getItemAt(groupPosition);
		if (item != null && (item instanceof GroupInfo)) {
			GroupInfo group = (GroupInfo) getItemAt(groupPosition);
			if (!group.isExpand()) {
				updateGroup(group, true);
				host.onGroupItemClick(group, 0);
			} else {
				collapseAndRefresh(group);
			}
			host.saveGroupState(group);
		}

	}


	public void selectGroup(int groupPosition, boolean isChecked) {
		BaseInfo item = getItemAt(groupPosition);
		if (item != null && (item instanceof GroupInfo)) {
			((GroupInfo) getItemAt(groupPosition)).setSelected(isChecked);
			if(isChecked){
				selectedCount++;
			}else{
				selectedCount--;
			}
			// The add button reacts only when the host activity is an AddressBookActivity.
			if (activity instanceof AddressBookActivity) {
				((AddressBookActivity) activity).showHideAddButton(selectedCount);
			}
		}

	}


	public void selectContact(int position, boolean isChecked) {
		BaseInfo item = getItemAt(position);
		if (item != null && (item instanceof ContactInfo)) {
			((ContactInfo) getItemAt(position)).setSelected(isChecked);
			
			if(isChecked){
				selectedCount++;
			}else{
				selectedCount--;
			}
			// The host is told after the flag and the count have changed.
			host.onContactSelected((ContactInfo) getItemAt(position));
			if (activity instanceof AddressBookActivity) {
				((AddressBookActivity) activity).showHideAddButton(selectedCount);
			}
		}

	}
	public void collapseAndRefresh(GroupInfo group) {
		collapseGroup(group, true);
		notifyDataSetChanged();
	}
	public void updateGroup(GroupInfo group, boolean isRefresh) {
		expandGroup(group);
		addMoreButton(group);
		if (isRefresh) {
			notifyDataSetChanged();
		}
	}

	public void removeMoreButton() {
		if (getMoreButtonPosition() != null) {
			// intValue makes this call remove(int index) rather than remove(Object), which would
			// look for an Integer in the list and find none.
			items.remove(getMoreButtonPosition().intValue());
			setMoreButtonPosition(null);
		}
	}

	/**
	 * A "more" row is added only when the group has some contacts loaded but fewer than
	 * getNumberChildren. With 20 of 50 loaded, one is added. With 0 or 50 of 50, none is.
	 * It goes right after the last loaded contact.
	 */
	public void addMoreButton(GroupInfo group) {
		int indexGroup = indexOfItem(group);
		// Nothing happens unless the group itself is in the list.
		if (indexGroup >= 0) {
			removeMoreButton();
			GroupInfo groupInfo = (GroupInfo) findItem(group);
			if (groupInfo.getContactList().size() == 0
					|| groupInfo.getContactList().size() >= groupInfo
					.getNumberChildren()) {

				return;
			}
			BaseInfo lastContactInfo = (BaseInfo) groupInfo
					.getContactList().get(
							groupInfo.getContactList().size() - 1);
			// List position of the group's last loaded contact, or -1 when that contact is not in
			// the list.
			int indexContactInfo = indexOfItem(lastContactInfo);
			// A visible "more" row already follows the last contact, so no second one is added.
			if (getItemAt(indexContactInfo + 1) != null
					&& getItemAt(indexContactInfo + 1).isButtonMore()) {
				return;
			}
			BaseInfo buttonMore = new BaseInfo();
			// The parent id and parent info let expandGroup and collapseGroup match this row with
			// its group's contacts.
			buttonMore.setLocal_parent_id(groupInfo.getLocalId());
			buttonMore.setParentInfo(group);
			buttonMore.setButtonMore(true);

			// Inserted only when the last contact sits after the group; with -1 or an earlier
			// position nothing is added.
			if (indexContactInfo > indexGroup) {
				items.add(indexContactInfo + 1, buttonMore);
			}

		}
	}

	public ArrayList getSelectedEntries() {
		ArrayList selectedItems = new ArrayList();
		try {
			synchronized (items) {
				Iterator iterator = items.iterator();
				BaseInfo curItem;

				while (iterator.hasNext()) {
					curItem = (BaseInfo) iterator.next();
					if(curItem instanceof ContactInfo){
						if (((ContactInfo) curItem).isSelected()) {
							// Contacts give their email and groups give name and address book
							// type, so a group "Team" with abType 1 gives "Team&&1".
							selectedItems.add(((ContactInfo) curItem).getEmail());
						} 
					}else if(curItem instanceof GroupInfo){
						if (((GroupInfo) curItem).isSelected()) {
							selectedItems.add(((GroupInfo) curItem).getName()+"&&"+((GroupInfo) curItem).getAbType());
						}
					}


				}

				return selectedItems;
			}
		} catch (Exception ex) {
			// If any step fails, the entries gathered so far are returned.
			return selectedItems;
		}

	}

	public int getCount() {
		return items.size();
	}

	public Object getItem(int position) {
		return getItemAt(position);
	}

	public long getItemId(int position) {
		BaseInfo item = getItemAt(position);
		// Hidden rows, out-of-range positions and rows without a local id all report id 0.
		return item != null && item.getLocalId() != null ? item.getLocalId() : 0;
	}

	@Override
	public int getViewTypeCount() {
		// Matches getItemViewType: 1 for groups, 2 for contacts and 0 for everything else, which
		// includes "more" rows and hidden rows.
		return 3;
	}

	@Override
	public int getItemViewType(int position) {
		BaseInfo item = getItemAt(position);
		int viewType = 0;
		if (item != null) {
			if (item instanceof GroupInfo) {
				viewType = 1;
			} else if (item instanceof ContactInfo) {
				viewType = 2;
			}
		}
		return viewType;
	}

	public boolean areAllItemsEnabled() {
		return super.areAllItemsEnabled();
	}

	public boolean isEnabled(int position) {
		// Hidden rows and positions past the end cannot be clicked.
		return getItemAt(position) != null ;
	}

	public boolean insertItem(int position, BaseInfo item) {
		// The size is read before the lock is taken; the result is true when the list grew.
		int oldCount = items.size();
		synchronized (items) {
			items.add(position, item);
		}

		return items.size() > oldCount;
	}

	/*** collapseGroup ***/
	public void collapseGroup(GroupInfo group, boolean isCollapseParent) {
		// get group item corresponding
		BaseInfo groupItem = findItem(group);
		if (groupItem != null && groupItem instanceof GroupInfo) {
			long group_id = groupItem.getLocalId();
			int groupType = ((GroupInfo) groupItem).getGroupType();
			// Recursive calls pass false, so subgroups keep their expand flag and expandGroup can
			// reopen them as they were.
			if (isCollapseParent) {
				((GroupInfo) groupItem).setExpand(false);
			}
			synchronized (items) {
				int startIndex = indexOfItem(group);

				if (startIndex >= 0) {
					int nChild = 0;
					// Scans forward from the group's own row. Contacts match on parent id and
					// group type, subgroups on parent id only. The loop stops at the matching
					// subgroup row whose count equals the size of getGroupList; with two subgroups
					// it ends on the second.
					for (int i = startIndex; i < items.size(); i++) {
						BaseInfo cursor = (BaseInfo) items.get(i);
						if (cursor != null) {
							if (cursor instanceof ContactInfo) {
								if (cursor.getLocal_parent_id().equals(group_id)&&cursor.getParentInfo()!=null&&
										cursor.getParentInfo().getGroupType() == groupType) {
									cursor.setShow(false);
								}

							} else if (cursor instanceof GroupInfo) {
								if (cursor.getLocal_parent_id() != null&&cursor.getLocal_parent_id().equals(group_id)) {
									cursor.setShow(false);
									nChild++;
									if (nChild == (((GroupInfo) groupItem).getGroupList().size())) {
										break;
									}
								}

							} else {
								// "More" rows are plain BaseInfo objects flagged by isButtonMore;
								// they match on the same parent id and group type as the contacts.
								if (cursor.isButtonMore()&&cursor.getLocal_parent_id() != null && cursor.getLocal_parent_id().equals(group_id)&&cursor.getParentInfo()!=null&&
										cursor.getParentInfo().getGroupType() == groupType) {
									cursor.setShow(false);
								}

							}

						}

					}
				}
			}
			// Each subgroup is collapsed in turn, hiding its own descendants while its expand flag
			// stays as it was.
			if (((GroupInfo) groupItem).getGroupList().size() > 0) {
				for (GroupInfo subgroup : (List<GroupInfo>) ((GroupInfo) groupItem).getGroupList()) {
					collapseGroup(subgroup, false);
				}
			}

		}

	}
	/*** expandGroup ***/
	protected void expandGroup(GroupInfo group) {
		// get group item corresponding
		BaseInfo groupItem = findItem(group);
		if (groupItem != null && groupItem instanceof GroupInfo) {
			long group_id = groupItem.getLocalId();
			int groupType = ((GroupInfo) groupItem).getGroupType();
			((GroupInfo) groupItem).setExpand(true);
			synchronized (items) {
				int startIndex = indexOfItem(group);

				if (startIndex >= 0) {
					int nChild = 0;
					// Same forward scan and stop rule as collapseGroup, setting rows shown instead
					// of hidden.
					for (int i = startIndex; i < items.size(); i++) {
						BaseInfo cursor = (BaseInfo) items.get(i);
						if (cursor != null) {
							if (cursor instanceof ContactInfo) {
								if (cursor.getLocal_parent_id().equals(group_id)&&cursor.getParentInfo()!=null&&
										cursor.getParentInfo().getGroupType() == groupType) {
									cursor.setShow(true);
								}

							} else if (cursor instanceof GroupInfo) {
								if (cursor.getLocal_parent_id() != null&&cursor.getLocal_parent_id().equals(group_id)) {
									cursor.setShow(true);
									nChild++;
									if (nChild == (((GroupInfo) groupItem).getGroupList().size())) {
										break;
									}
								}

							} else {
								if (cursor.isButtonMore()&&cursor.getLocal_parent_id() != null && cursor.getLocal_parent_id().equals(group_id)&&cursor.getParentInfo()!=null&&
										cursor.getParentInfo().getGroupType() == groupType) {
									cursor.setShow(true);
								}

							}

						}

					}
				}
			}
			if (((GroupInfo) groupItem).getGroupList().size() > 0) {
				for (GroupInfo subgroup : (List<GroupInfo>) ((GroupInfo) groupItem).getGroupList()) {
					// Only subgroups that were open before are reopened, using the list's own
					// instance from findItem rather than the child object held by the parent.
					if (findItem(subgroup) != null&&((GroupInfo)findItem(subgroup)).isExpand()) {
						expandGroup((GroupInfo) findItem(subgroup));
					}
				}
			}

		}
	}

	/**
	 * Unlike getItemAt, this also returns hidden rows.
	 */
	public BaseInfo getItemOrNull(int index) {
		try {
			synchronized (items) {
				if (index < items.size()) {
					return (BaseInfo) items.get(index);
				} else {
					return null;
				}
			}
		} catch (Exception ex) {
			return null;
		}
	}

	public String getGroupDisplayName(GroupInfo group) {

		String groupName = group.getName();
		// With abType 0, group types 1, 2 and 3 get the localized all, uncategorized and favorites
		// names. With abType 1, only type 2 at depth 0 becomes favorites. For any other abType,
		// type 2 becomes favorites. All remaining groups keep their own name.
		if(group.getAbType() == 0){
			if(group.getGroupType() == 1){
				groupName = activity
						.getString(R.string.contact_list_item_all);
			}else if(group.getGroupType() == 2){
				groupName = activity
						.getString(R.string.contact_list_item_uncategorized);
			}else if(group.getGroupType() == 3){
				groupName = activity
						.getString(R.string.contact_list_item_favorites);
			}
		}else if(group.getAbType() == 1){
			if(group.getGroupType() == 2 && group.getDeep() == 0){
				groupName = activity
						.getString(R.string.contact_list_item_favorites);
			}
		} else{
			if(group.getGroupType() == 2){
				groupName = activity
						.getString(R.string.contact_list_item_favorites);
			}
		}
		return groupName;
	}
	// / Private Methods -----------------------------
	private void bindView(int position, View view,
			ViewHolder holder, BaseInfo item) {

		if (holder != null)
		{
			// Marks the holder as unbound while it is being filled; the real position is written
			// at the end.
			holder.position = -1;

			// Number of fixed child views in the row layout: 3 for group rows and 4 for contact
			// rows. Anything in front of them is indentation left over from an earlier bind.
			int totalChild = 2;
			if (holder instanceof GroupViewHolder) {
				GroupInfo group = (GroupInfo) item;
				holder.nameView.setText(getGroupDisplayName(group));

				if (group.isExpand()) {

					((GroupViewHolder) holder).expandButton.setImageResource(R.drawable.icon_attachment_show);

				} else {
					((GroupViewHolder) holder).expandButton.setImageResource(R.drawable.icon_contact_collapse);
				}

				((GroupViewHolder) holder).checkBox.setChecked(group.isSelected());

				totalChild = 3;
			} else {
				ContactInfo contact = (ContactInfo) item;
				if(StringUtils.isBlank(contact.getName())){
					((ContactViewHolder) holder).nameView.setVisibility(View.GONE);
				}else{
					((ContactViewHolder) holder).nameView.setVisibility(View.VISIBLE);
					((ContactViewHolder) holder).nameView.setText(contact.getName());
				}
				MessengerUtils.loadAvatar(this.activity,((ContactViewHolder) holder).avatar, contact.getAvatar());
				if(contact.isSelected()){

					((ContactViewHolder) holder).checkBox.setChecked(true);
					totalChild = 4;
				}else{
					((ContactViewHolder) holder).checkBox.setChecked(false);
					totalChild = 4;
				}

			}
			int totalChildOfLayout = holder.layout.getChildCount();
			// Strips old indentation from the front before new icons are added. A recycled contact
			// row with 6 children loses 2 here, and at depth 1 gets 1 back, giving 5.
			if (totalChildOfLayout>totalChild) {
				holder.layout.removeViews(0,totalChildOfLayout-totalChild);
			}
			if (item.getDeep()>0) {
				// One blank icon per depth level, each inserted at the front, so depth 2 puts two
				// icons before the row's content.
				for (int i=0; i < item.getDeep(); i++) {
					ImageView icon = new ImageView(this.activity);
					icon.setImageResource(R.drawable.contact_blank_icon);
					holder.layout.addView(icon, 0);
				}
			}

			holder.position = position;
		}
	}


	public View getView(int position, View view, ViewGroup parent) {
		BaseInfo item = getItemAt(position);
		// Stays a bare View when no branch below fits the item, which is the case for hidden rows.
		View v = new View(activity);

		// The layout resource id is stored as the view id, so a recycled view is reused only when
		// it holds the layout this item needs; otherwise a new one is inflated.
		if (view == null) {
			if(item instanceof GroupInfo) {
				v = inflater.inflate(
						R.layout.mail_contact_list_group_header, parent, false);
				v.setId(R.layout.mail_contact_list_group_header);
			} else if(item instanceof ContactInfo) {
				v = inflater.inflate(
						R.layout.mail_contact_list_child_row, parent, false);
				v.setId(R.layout.mail_contact_list_child_row);
			} else if(item instanceof BaseInfo && item.isButtonMore()) {
				v = inflater.inflate(
						R.layout.mail_contact_list_show_more, parent, false);
				v.setId(R.layout.mail_contact_list_show_more);
			}
		} else if(view.getId() == R.layout.mail_contact_list_group_header){
			if(item instanceof GroupInfo){
				v = view;
			}else if(item instanceof ContactInfo){
				v = inflater.inflate(
						R.layout.mail_contact_list_child_row, parent, false);
				v.setId(R.layout.mail_contact_list_child_row);
			}else if(item instanceof BaseInfo && item.isButtonMore()) {
				v = inflater.inflate(
						R.layout.mail_contact_list_show_more, parent, false);
				v.setId(R.layout.mail_contact_list_show_more);
			}

		} else if(view.getId() == R.layout.mail_contact_list_child_row){
			if(item instanceof ContactInfo){
				v = view;
			}else if(item instanceof GroupInfo){
				v = inflater.inflate(
						R.layout.mail_contact_list_group_header, parent, false);
				v.setId(R.layout.mail_contact_list_group_header);
			}else if(item instanceof BaseInfo && item.isButtonMore()) {
				v = inflater.inflate(
						R.layout.mail_contact_list_show_more, parent, false);
				v.setId(R.layout.mail_contact_list_show_more);
			}
		} else if(view.getId() == R.layout.mail_contact_list_show_more) {
			if(item instanceof BaseInfo && item.isButtonMore()) {
				// Both branches reuse the view; when the row is not loading and has a loading
				// area, that area is hidden first.
				if (item.isLoading()||view.findViewById(R.id.loading_layout) == null) {
					v = view;
				}else{
					if (view.findViewById(R.id.loading_layout) != null) {
						view.findViewById(R.id.loading_layout).setVisibility(View.GONE);
					}
					v = view;
				}
			}else if(item instanceof ContactInfo){
				v = inflater.inflate(
						R.layout.mail_contact_list_child_row, parent, false);
				v.setId(R.layout.mail_contact_list_child_row);
			}else if(item instanceof GroupInfo){
				v = inflater.inflate(
						R.layout.mail_contact_list_group_header, parent, false);
				v.setId(R.layout.mail_contact_list_group_header);
			}
		} else{
			if(item instanceof BaseInfo && item.isButtonMore()) {
				v = inflater.inflate(
						R.layout.mail_contact_list_show_more, parent, false);
				v.setId(R.layout.mail_contact_list_show_more);
			}else if(item instanceof ContactInfo){
				v = inflater.inflate(
						R.layout.mail_contact_list_child_row, parent, false);
				v.setId(R.layout.mail_contact_list_child_row);
			}else if(item instanceof GroupInfo){
				v = inflater.inflate(
						R.layout.mail_contact_list_group_header, parent, false);
				v.setId(R.layout.mail_contact_list_group_header);
			}
		}
		ViewHolder holder = null;
		if (v != null) {
			// Tag is added implicitly based on the first call to this method
			// Check Tag to make sure the view is as expected
			if (v.getTag() == null) {

				if (item instanceof GroupInfo) {

					holder = new GroupViewHolder(this);

					holder.nameView = (TextView) v
							.findViewById(R.id.mail_contact_group_name);
					((GroupViewHolder) holder).expandButton = (ImageButton) v
							.findViewById(R.id.mail_contact_group_expand_btn);
					((GroupViewHolder) holder).expandButton
					.setOnClickListener((GroupViewHolder) holder);
					((GroupViewHolder) holder).checkBox = (CheckBox) v.findViewById(R.id.mail_contact_group_add_checkbox);
					((GroupViewHolder) holder).checkBox
					.setOnClickListener((GroupViewHolder) holder);
					holder.layout = (LinearLayout) v
							.findViewById(R.id.mail_contact_list_main);
					v.setTag(holder);
				} else if (item instanceof ContactInfo) {

					holder = new ContactViewHolder(this);

					holder.nameView = (TextView) v
							.findViewById(R.id.mail_contact_list_child_name);
					((ContactViewHolder) holder).checkBox = (CheckBox) v
							.findViewById(R.id.mail_contact_list_child_row_checkbox);
					((ContactViewHolder) holder).checkBox
					.setOnCheckedChangeListener((ContactViewHolder) holder);
					((ContactViewHolder) holder).avatar = (ImageView) v
							.findViewById(R.id.mail_contact_avatar);
					holder.layout = (LinearLayout) v
							.findViewById(R.id.mail_contact_list_main);
					v.setTag(holder);
				}

			} else {
				if (v.getTag() instanceof GroupViewHolder) {
					holder = (GroupViewHolder) v.getTag();
				} else if (v.getTag() instanceof ContactViewHolder) {
					holder = (ContactViewHolder) v.getTag();
				}

			}
			// A hidden or missing row is drawn with the separator layout instead of its own.
			if (item != null) {
				bindView(position, v, holder, item);
			}else{
				v = inflater.inflate(R.layout.mail_contact_separator, parent, false);
				v.setId(R.layout.mail_contact_separator);
			}
		} 

		return v;
	}


}
