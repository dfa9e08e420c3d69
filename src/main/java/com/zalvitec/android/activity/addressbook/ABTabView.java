/*
 * Fragment that shows contact groups in one flat list, each group row followed by its contacts,
 * with a second adapter for search results. onCreate takes the account, services and click
 * listener from the host AddressBookActivity. onViewCreated then attaches the adapters, binds
 * clicks and loads all groups. A group's expand flag is saved in the "contactPref" preferences
 * under the key abType;path and restored each time the list is rebuilt. mainListView,
 * searchListView and loadingLayout must be assigned before onViewCreated, which uses them
 * directly.
 */
package com.zalvitec.android.activity.addressbook;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.zalvitec.android.DubuApplication;
import com.zalvitec.android.activity.AddressBookTabCallback;
import com.zalvitec.android.activity.mail.MailBoxFolderController;
import com.zalvitec.android.addressbook.adapter.ContactListAdapter;
import com.zalvitec.android.bizbean.addressbook.BaseInfo;
import com.zalvitec.android.bizbean.addressbook.ContactInfo;
import com.zalvitec.android.bizbean.addressbook.GroupInfo;
import com.zalvitec.android.bizbean.mail.AccountInfo;
import com.zalvitec.android.common.addressbook.AddressBookListener;
import com.zalvitec.android.exception.AppException;
import com.zalvitec.android.messenger.R;
import com.zalvitec.android.messenger.service.RosterDao;
import com.zalvitec.android.service.impl.addressbook.GroupService;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Address book tab fragment which lists contact groups and their contacts.
 * 
 */
public class ABTabView extends Fragment implements AddressBookTabCallback {

    protected AccountInfo account;

    protected ListView mainListView;

    protected ListView searchListView;

    protected LinearLayout loadingLayout;

    protected SharedPreferences prefs;

    /**
     * Flat row list: each group header is followed by its contacts, so row positions mix groups
     * and contacts.
     */
    protected ContactListAdapter mainAdapter;

    protected ContactListAdapter searchAdapter;

    protected int contactType;

    protected MailBoxFolderController mailController;

    /**
     * Used for paging a group's contacts; contactService does the full loads of groups and
     * contacts.
     */
    protected GroupService contactLoader;

    protected AddressBookListener itemClickListener;

    protected RosterDao contactService;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

            // The host must be an AddressBookActivity, or the casts below throw
            // ClassCastException.
            final DubuApplication application = (DubuApplication) getActivity()
                    .getApplication();
            if (application != null) {
                account = application.getAccount();
                mainAdapter = new ContactListAdapter(this);
                searchAdapter = new ContactListAdapter(this);
                mailController = new MailBoxFolderController(getActivity());
                contactLoader = ((AddressBookActivity) getActivity()).getAddressBookDatabase();
                contactService = ((AddressBookActivity) getActivity()).getContactService();
                itemClickListener = new AddressBookListener(((AddressBookActivity) getActivity())); 
            }
    }

    @Override
    public void onViewCreated(View rootView, Bundle savedInstanceState) {

        if (rootView != null) {
            try {
                // Adapters are attached before reloadContacts fills them, so its single
                // notifyDataSetChanged reaches the lists; any failure is rethrown as AppException.
                super.onViewCreated(rootView, savedInstanceState);

                mainListView.setAdapter(mainAdapter);
                searchListView.setAdapter(searchAdapter);

                bindEvents();

                reloadContacts();
            } catch (Exception ex) {
                Log.e("Sample Contact", "", ex);
                throw new AppException("onViewCreated", ex);
            }

        }

    }

    /**
     * Loads the next page of contacts for the group that owns the clicked "more" row. The page
     * offset is the row's distance below its group header: header at 4 and more row at 9 give
     * findContacts(4). An empty page while fewer contacts are loaded than the group's child count
     * goes to onGroupItemClick from the loaded count. Any other page is shown.
     */
    public void onShowMoreClick(BaseInfo senderInfo, View view, int position) {
        try {
            GroupInfo groupInfo = senderInfo.getParentInfo();

            int groupPosition = mainAdapter.indexOfGroup(groupInfo);

            // A group missing from the adapter (-1), or a row at or above its header, leads to no
            // load.
            if (groupPosition >= 0 && position > groupPosition) {
                GroupInfo parentGroupInfo = (GroupInfo) mainAdapter
                        .getItemAt(groupPosition);
                List contactList = contactLoader.findContacts(position
                        - groupPosition - 1, parentGroupInfo);

                // A null result does nothing; the spinner shows only when the clicked row has a
                // loading layout.
                if (contactList != null) {
                    // show loading icon
                    final LinearLayout loadingLayout = ((LinearLayout) view
                            .findViewById(R.id.loading_layout));
                    if (loadingLayout != null) {
                        final ImageView loadingIcon = (ImageView) loadingLayout
                                .findViewById(R.id.mail_list_loading_img);

                        AnimationDrawable loadingAnim = (AnimationDrawable) loadingIcon
                                .getBackground();
                        loadingAnim.start();
                        loadingLayout.setVisibility(View.VISIBLE);
                        mainAdapter.setMoreButtonPosition(position);
                        // The row is dereferenced directly, so position must be a valid row index.
                        mainAdapter.getItemOrNull(position).setLoading(true);
                    }

                    if (contactList.size() == 0
                            && parentGroupInfo.getContactList().size() < parentGroupInfo
                                    .getNumberChildren())
                        onGroupItemClick(parentGroupInfo, parentGroupInfo
                                .getContactList().size());

                    else
                        showContacts(parentGroupInfo, contactList);
                }
            }

        } catch (Exception ex) {
            Log.e("Sample Contact", "", ex);
            throw new AppException("onShowMoreClick", ex);
        }
    }

    @Override
    public void onContactSelected(ContactInfo contactInfo) {
    }



    /**
     * Flips the row's checkbox when the row has one; rows without it are left as they are.
     */
    public void toggleContactCheck(ContactInfo senderInfo, View view,
            int position) {
        final CheckBox chk = (CheckBox) view
                .findViewById(R.id.mail_contact_list_child_row_checkbox);
        if (chk != null) {
            chk.setChecked(!chk.isChecked());
        }
    }

    /**
     * Key is the type and path joined by ";", e.g. type 1 and path "/a/b" give "1;/a/b", the same
     * key restoreGroupState reads.
     */
    @Override
    public void saveGroupState(GroupInfo senderInfo) {
        prefs = getActivity().getSharedPreferences("contactPref",
                Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = prefs.edit();

        editor.putBoolean(senderInfo.getAbType() + ";" + senderInfo.getPath(),
                senderInfo.isExpand());

        editor.commit();
    }

    @Override
    public void onGroupItemClick(GroupInfo senderInfo, int index) {

    }

    /**
     * Expands or collapses by row position, not by group identity.
     */
    public void onGroupRowClick(GroupInfo senderInfo, View view, int position) {
        mainAdapter.toggleGroup(position);
    }

    /**
     * Appends the group header, replaces its cached contact list with the fresh load and inserts
     * those contacts right after the header. With a null load only the header is added and the
     * group keeps its old contact list.
     */
    private void addGroupContacts(GroupInfo contactGroup) {
        List contacts = contactService.loadContacts(contactGroup);

        mainAdapter.items.add(contactGroup);
        if (contacts != null) {
            contactGroup.getContactList().clear();
            contactGroup.getContactList().addAll(contacts);

            final int position = mainAdapter.indexOfItem(contactGroup);
            // Returning here also skips restoring the saved expand state.
            if (position == -1)
                return;

            mainAdapter.items.addAll(position + 1, contacts);
        }
        
        restoreGroupState(contactGroup);
    }

    /**
     * Reads the saved flag, false when none is stored. A set flag on a shown group re-renders it
     * expanded. On a hidden group it only marks it expanded, so it opens once shown.
     */
    private void restoreGroupState(GroupInfo contactGroup){
    	if (contactGroup != null) {
            final SharedPreferences prefs = getActivity()
                    .getSharedPreferences("contactPref", Context.MODE_PRIVATE);

            final boolean isExpand = prefs.getBoolean(contactGroup.getAbType()
                    + ";" + contactGroup.getPath(), false);

            if (isExpand && (mainAdapter.findItem(contactGroup) != null)) {
                if (mainAdapter.findItem(contactGroup).isShow())
                    mainAdapter.updateGroup((GroupInfo) mainAdapter
                            .findItem(contactGroup), true);
                else
                    ((GroupInfo) mainAdapter.findItem(contactGroup))
                            .setExpand(true);
            }

            // If the group's parent is expanded, a hidden group is made visible and re-rendered
            // when its own flag is set.
            final GroupInfo parentGroup = mainAdapter.findParentGroup(contactGroup
                    .getPath());
            if (parentGroup != null && parentGroup.isExpand() && !contactGroup.isShow()) {
                ((GroupInfo) mainAdapter.findItem(contactGroup)).setShow(true);

                // Only an expanded group needs the re-render; a collapsed one just becomes
                // visible.
                if (((GroupInfo) mainAdapter.findItem(contactGroup))
                        .isExpand()) {
                    mainAdapter.updateGroup(
                            (GroupInfo) mainAdapter.findItem(contactGroup),
                            true);
                }
            }
        }
    }
    
    /**
     * Empty lists are ignored; isFirstPage is true when the adapter has no rows yet, and the rows
     * are added by GroupExpandTask on the UI thread.
     */
    public void showContacts(final GroupInfo groupInfo,
            final List contactCollection) {
        if (!contactCollection.isEmpty()) {
            final boolean isFirstPage = mainAdapter.items.isEmpty();
            getActivity().runOnUiThread(new GroupExpandTask(this, groupInfo,          
                    contactCollection, isFirstPage));
        }
    }

    /**
     * Non-blank input hides the add button, shows the spinner and runs the search 500 ms later.
     * Blank input (null, empty or whitespace) hides the results and sizes the add button by the
     * main list's selection count.
     */
    public void searchContacts(final String inputString) {
        final int contactType = this.contactType;
        try {
            if (!StringUtils.isBlank(inputString)) {

                ((AddressBookActivity) getActivity()).showHideAddButton(0);
                showHideLoading(true);
                searchListView.postDelayed(new ListRefreshTask(this,
                        inputString, contactType), 500);

            } else {
                searchListView.setVisibility(View.GONE);
                ((AddressBookActivity) getActivity())
                        .showHideAddButton(mainAdapter.getSelectedCount());
            }

        } catch (Exception ex) {
            Log.e("Sample Contact", "", ex);
            throw new AppException("loadContactListSearch", ex);
        }
    }

    /**
     * Showing starts the animation and sets VISIBLE only when the layout was not visible. Hiding
     * sets GONE only when it was visible.
     */
    public void showHideLoading(final boolean value) {

        try {
            final AnimationDrawable loadingAnim = (AnimationDrawable) ((ImageView) loadingLayout
                    .findViewById(R.id.mail_list_loading_img)).getBackground();
            loadingAnim.stop();
            if (value) {
                if (loadingLayout.getVisibility() != View.VISIBLE) {
                    loadingAnim.start();
                    loadingLayout.setVisibility(View.VISIBLE);
                }
            } else {
                if (loadingLayout.getVisibility() == View.VISIBLE)
                    loadingLayout.setVisibility(View.GONE);
            }
        } catch (Exception ex) {
            Log.e("Sample Contact", "", ex);
            throw new AppException("showHideLoading", ex);
        }
    }

    /**
     * While search results are visible the selection comes from them, otherwise from the main
     * list.
     */
    public ArrayList getDisplayedContacts() {
        if (searchListView.getVisibility() == View.VISIBLE)
            return this.searchAdapter.getSelectedEntries();
        else
            return this.mainAdapter.getSelectedEntries();
    }
   

    /**
     * Creates the listener if onCreate did not; one listener serves both lists.
     */
    public void bindEvents() {
        try {
            if (itemClickListener == null) {
                itemClickListener = new AddressBookListener((AddressBookActivity) this
                        .getActivity());
            }
            mainListView.setOnItemClickListener(itemClickListener);
            searchListView.setOnItemClickListener(itemClickListener);
        } catch (Exception ex) {
            Log.e("Sample Contact", "", ex);
            throw new AppException("bindEvent", ex);
        }

    }

    /**
     * Rebuilds the main list: clears all rows, then appends each group of contactType with its
     * contacts and saved state. loadGroups must not return null, or the loop throws.
     */
    public void reloadContacts() {
        mainAdapter.items.clear();

        List contactGroupList = null;

        contactGroupList = contactService.loadGroups(contactType);
        for (Object item : contactGroupList) {
            addGroupContacts((GroupInfo) item);

        }

        // One refresh after all groups are added, rather than one per group.
        mainAdapter.notifyDataSetChanged();
    }
}
