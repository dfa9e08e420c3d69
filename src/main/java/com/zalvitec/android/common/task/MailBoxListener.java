/*
 * Shared listener for the mailbox and contact screens. It turns search typing, button clicks, list
 * taps and load-more requests into calls on a MailBoxFolderController and the activity it exposes.
 * Clicks are routed by view id, while item taps are routed first by activity type. In
 * MailManagerActivity and MessengerManagerActivity, side-menu contact lists expand groups or open
 * chats; elsewhere, folder rows go to onFolderSelected. A long press on a folder in
 * MailBoxEditActivity starts a rename, and each text change reruns the contact search.
 */
package com.zalvitec.android.common.task;

import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;

import com.zalvitec.android.activity.mail.MailBoxAddActivity;
import com.zalvitec.android.activity.mail.MailBoxEditActivity;
import com.zalvitec.android.activity.mail.MailBoxFolderController;
import com.zalvitec.android.activity.mail.MailManagerActivity;
import com.zalvitec.android.chat.ContactListAdapter;
import com.zalvitec.android.adapter.group.ContactExpandableAdapter;
import com.zalvitec.android.addressbook.impl.GroupContactAdapter;
import com.zalvitec.android.bizbean.addressbook.GroupInfo;
import com.zalvitec.android.bizbean.mail.FolderInfo;
import com.zalvitec.android.bizbean.messenger.ContactInfo;
import com.zalvitec.android.messenger.MessengerManagerActivity;
import com.zalvitec.android.messenger.R;
import com.zalvitec.android.view.ListLoadMoreListener;
import com.zalvitec.android.view.PullToRefreshListView;

public class MailBoxListener implements
		TextWatcher,
		View.OnClickListener,
		AbsListView.OnScrollListener,
		AdapterView.OnItemClickListener,
		AdapterView.OnItemLongClickListener,
		CompoundButton.OnCheckedChangeListener,
		ListLoadMoreListener,
		ExpandableListView.OnChildClickListener {
	/**
	 * Supplies the activity and search box, and carries out every folder and contact action the
	 * callbacks below trigger.
	 */
	private MailBoxFolderController controller;

	public MailBoxListener(MailBoxFolderController controller) {
		this.controller = controller;
	}

	@Override
	public void onLoadMore(AbsListView v) {
		// Posts a RefreshRunnable holding this listener to the list view's queue, to run after a
		// 2000 ms delay.
		v.postDelayed(new RefreshRunnable(this), 2000L);
	}

	@Override
	public void afterTextChanged(Editable editable) {

	}

	@Override
	public void beforeTextChanged(CharSequence charSequence, int start, int count,
			int after) {

	}

	@Override
	public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
		compoundButton.getId();
	}

	@Override
	public boolean onChildClick(ExpandableListView expandableListView,
			View view, int groupPosition, int childPosition, long id) {
		// Only a ContactExpandableAdapter child click is handled, and it is reported as consumed
		// even when no contact is found at that position. Other adapters return false for the
		// default behaviour.
		boolean result = false;
		if (expandableListView.getExpandableListAdapter() instanceof ContactExpandableAdapter) {
			ContactInfo contactInfo = ((ContactExpandableAdapter)expandableListView.getExpandableListAdapter())
					.getContact(groupPosition, childPosition);
			if(contactInfo != null){
				MessengerManagerActivity.startChat(controller.getActivity(),contactInfo.getEmail());
			}
			result = true;
		}
		return result;
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			// Emptying the search box fires its TextWatchers; where this listener is one of them,
			// onTextChanged reruns searchContacts with an empty string.
			case R.id.contact_search_delete_btn:
				controller.getSearchBox().setText("");
				break;
			case R.id.mail_box_add_btn:
				Intent mail = new Intent(controller.getActivity(), MailBoxAddActivity.class);
				controller.getActivity().startActivity(mail);
				break;
			// The three address book tabs share onTabClick, which gets the view to tell them
			// apart.
			case R.id.addressbook_tab_company:
			case R.id.addressbook_tab_personal:
			case R.id.addressbook_tab_affilliated:
				controller.onTabClick(view);
				break;
			case R.id.mail_box_edit_add_btn:
				controller.addFolder();
				break;
			case R.id.mail_box_edit_empty_btn:
				controller.confirmEmptyFolders();
				break;
			case R.id.mail_box_edit_delete_btn:
				controller.confirmDeleteFolders();
				break;
			// Back buttons from the edit, default-folder and move-to screens all return through
			// the controller.
			case R.id.mail_box_edit_prev_btn:
			case R.id.mail_box_default_prev_btn:
			case R.id.mail_box_move_to_prev_btn:
				controller.goBack();
				break;
			case R.id.mail_box_settings:
				controller.toggleActivityMenu();
				break;
			case R.id.menubar_arrow:
				controller.toggleMenuBar();
				break;
			case R.id.mail_box_move_to_btn:
				controller.moveToFolder();
				break;
		}

	}

	@Override
	public void onItemClick(AdapterView adapterView, View view, int position, long id) {
		// Activity type is checked before row type. So in MailManagerActivity and
		// MessengerManagerActivity only the side-menu contact list reacts, and folder rows there
		// are not passed to onFolderSelected.
		if (controller.getActivity() instanceof MailManagerActivity) {
			
			if(adapterView.getId() == R.id.menu_slide_contact_list){
				if (adapterView.getAdapter() instanceof GroupContactAdapter) {
					GroupContactAdapter groupContactAdapter = (GroupContactAdapter)adapterView.getAdapter();
					// A group header toggles between collapsed and expanded, and the new state is
					// saved through the controller.
					if(groupContactAdapter.getEntry(position) instanceof GroupInfo){
						GroupInfo groupInfo = (GroupInfo)groupContactAdapter.getEntry(position);
						if(groupInfo.isExpand()){
							groupContactAdapter.collapse(groupInfo);
						}else{
							groupContactAdapter.expand(groupInfo,true);
						}
						controller.saveGroupState(groupInfo);
					}else{
						// Any non-group entry is taken to be an address book ContactInfo, and the
						// side menu is closed before the chat opens.
						com.zalvitec.android.bizbean.addressbook.ContactInfo contactInfo =
								(com.zalvitec.android.bizbean.addressbook.ContactInfo)groupContactAdapter.getEntry(position);
						((MailManagerActivity)controller.getActivity()).openCloseMenu(null);
						MessengerManagerActivity.startChat(controller.getActivity(),contactInfo.getEmail());
					}
				}else if(adapterView.getAdapter() instanceof ContactListAdapter){
					com.zalvitec.android.bizbean.addressbook.ContactInfo contactInfo =
							((ContactListAdapter)adapterView.getAdapter()).getContact(position);
					((MailManagerActivity)controller.getActivity()).openCloseMenu(null);
					MessengerManagerActivity.startChat(controller.getActivity(),contactInfo.getEmail());
				}
			}
		}else if(controller.getActivity() instanceof MessengerManagerActivity){
			// The messenger screen handles only GroupContactAdapter lists. A contact tap calls
			// switchChat on that screen rather than startChat.
			if(adapterView.getId() == R.id.menu_slide_contact_list){
				if (adapterView.getAdapter() instanceof GroupContactAdapter) {
					GroupContactAdapter groupContactAdapter = (GroupContactAdapter)adapterView.getAdapter();
					if(groupContactAdapter.getEntry(position) instanceof GroupInfo){
						GroupInfo groupInfo = (GroupInfo)groupContactAdapter.getEntry(position);
						if(groupInfo.isExpand()){
							groupContactAdapter.collapse(groupInfo);
						}else{
							groupContactAdapter.expand(groupInfo,true);
						}
						controller.saveGroupState(groupInfo);
					}else{
						com.zalvitec.android.bizbean.addressbook.ContactInfo contactInfo =
								(com.zalvitec.android.bizbean.addressbook.ContactInfo)groupContactAdapter.getEntry(position);
						((MessengerManagerActivity)controller.getActivity()).openCloseMenu(null);
						((MessengerManagerActivity)controller.getActivity()).switchChat(contactInfo.getEmail());
					}
				}
			}
		}else if(adapterView.getItemAtPosition(position) instanceof FolderInfo){
			// a folder row of the move, edit or default-folder screen
			controller.onFolderSelected((FolderInfo) adapterView.getItemAtPosition(position));
		}
	}

	/**
	 * A long press on a folder row of the edit screen renames that folder.
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
		if (controller.getActivity() instanceof MailBoxEditActivity
				&& adapterView.getItemAtPosition(position) instanceof FolderInfo) {
			((MailBoxEditActivity) controller.getActivity()).startFolderRename(
					(FolderInfo) adapterView.getItemAtPosition(position));
			// True marks the long press as handled; rows that are not folders, or other
			// activities, return false.
			return true;
		}
		return false;
	}

	@Override
	public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		boolean pull = absListView instanceof PullToRefreshListView;
	}

	@Override
	public void onScrollStateChanged(AbsListView absListView, int scrollState) {

	}

	@Override
	public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
		// Runs on every edit with the field's whole current text, not just the changed part.
		controller.searchContacts(charSequence.toString());
	}
}
