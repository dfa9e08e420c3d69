package com.zalvitec.android.activity.mail;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.zalvitec.android.DubuApplication;
import com.zalvitec.android.activity.AddressBookTabCallback;
import com.zalvitec.android.activity.BaseActivity;
import com.zalvitec.android.activity.addressbook.AddressBookActivity;
import com.zalvitec.android.addressbook.adapter.ContactListAdapter;
import com.zalvitec.android.addressbook.impl.GroupContactAdapter;
import com.zalvitec.android.bizbean.addressbook.ContactInfo;
import com.zalvitec.android.bizbean.addressbook.GroupInfo;
import com.zalvitec.android.bizbean.mail.AccountInfo;
import com.zalvitec.android.bizbean.mail.FolderInfo;
import com.zalvitec.android.bizbean.mail.MailBoxParamInfo;
import com.zalvitec.android.common.MenuClickListener;
import com.zalvitec.android.common.task.MailBoxEditTask;
import com.zalvitec.android.common.task.MailBoxListener;
import com.zalvitec.android.control.ConfirmDialogListener;
import com.zalvitec.android.control.DeleteConfirmDialog;
import com.zalvitec.android.folder.FolderManager;
import com.zalvitec.android.exception.AppException;
import com.zalvitec.android.messenger.MessengerManagerActivity;
import com.zalvitec.android.messenger.R;
import com.zalvitec.android.messenger.service.RosterDao;
import com.zalvitec.android.service.impl.mail.FolderSyncTask;
import com.zalvitec.android.service.impl.mail.MailFolderHelper;
import com.zalvitec.android.utils.DialogUtils;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Shared controller for the mail, messenger and mailbox folder screens. It binds one list view to
 * three tab adapters or a search adapter, and drives the loading view and folder loads.
 */
public class MailBoxFolderController implements AddressBookTabCallback {
	
	protected LinearLayout loadingLayout;
	private MailBoxListener clickListener;
	/**
	 * One adapter per tab. Tab values above 2 map to the last adapter, so the tab tagged 3 uses
	 * adapters[2].
	 */
	protected ContactListAdapter[] adapters = new ContactListAdapter[3];
	protected ContactListAdapter searchAdapter;
	private long currentId = 1L;
	private int selectedTab = 0;
	private View[] tabViews = new View[3];
	/**
	 * Cleared by the first load that yields rows, so the loading view is hidden on that load only.
	 */
	private boolean firstLoad = true;
	private AccountInfo account;
	protected EditText searchBox;
	ListView listView;
	Activity activity;
	private DeleteConfirmDialog emptyFolderDialog;
	protected RosterDao contactService;
	private FolderManager dataManager;
	private FolderInfo selectedFolder;
	private MailFolderHelper mailBoxService;
	private FolderSyncTask folderLoadTask;
	private FolderListAdapter folderAdapter;

	/**
	 * Only builds the adapters and listeners. The list and tab views stay null until initViews
	 * runs, so call onCreate before any list operation.
	 */
	public MailBoxFolderController(Activity activity) {
		this.activity = activity;
		this.dataManager = FolderManager.getInstance(activity.getApplication());
		this.account = ((DubuApplication) activity.getApplication()).getAccount();
		contactService = new RosterDao(activity);
		adapters[0] = new GroupContactAdapter(this);
		adapters[1] = new GroupContactAdapter(this);
		adapters[2] = new GroupContactAdapter(this);
		searchAdapter = new GroupContactAdapter(this);
		clickListener = new MailBoxListener(this);
		// Confirmation dialog whose OK button empties the selected folder
		ConfirmDialogListener emptyFolderListener = new MailBoxControllerCallback(this);
		emptyFolderDialog = new DeleteConfirmDialog(activity, emptyFolderListener);
	}

	/**
	 * Appends the group row, then puts its contacts directly after it. If the group cannot be
	 * found afterwards, its contacts stay only in the group and its expand state is not restored.
	 */
	@SuppressWarnings("unchecked")
	private void addGroup(GroupInfo groupInfo) {
		@SuppressWarnings("rawtypes")
		final List contacts;
		adapters[selectedTab <= 2 ? selectedTab : 2].items
				.add(groupInfo);
		contacts = contactService.loadContacts(groupInfo);
		if (contacts != null) {
			groupInfo.getContactList().clear();
			groupInfo.getContactList().addAll(contacts);
			int index = adapters[selectedTab <= 2 ? selectedTab : 2].indexOfItem(groupInfo);
			if (index == -1) {
				return;
			}
			adapters[selectedTab <= 2 ? selectedTab : 2].items
					.addAll(index + 1, contacts);
		}
		restoreExpandState(groupInfo);
	}

	/**
	 * Re-applies the expand flag saved by saveGroupState under the key "abType;path" in the
	 * "slide_contacts" preferences. A group with no saved flag counts as collapsed.
	 */
	void restoreExpandState(GroupInfo groupInfo) {
		
		if (groupInfo != null) {
			SharedPreferences prefs = activity.getSharedPreferences(
					"slide_contacts", activity.MODE_PRIVATE);
			boolean value = prefs.getBoolean(
					groupInfo.getAbType() + ";" + groupInfo.getPath(), false);
			// If the group is saved as expanded and already shown, its rows are refreshed. If it
			// is not shown yet, it is only marked expanded for the step below.
			if (value &&  adapters[selectedTab <= 2 ? selectedTab : 2].findItem(groupInfo) != null) {
				if ( adapters[selectedTab <= 2 ? selectedTab : 2]
						.findItem(groupInfo).isShow()) { //If already shown
					adapters[selectedTab <= 2 ? selectedTab : 2]
							 .updateGroup((GroupInfo) adapters[selectedTab <= 2 ? selectedTab: 2].findItem(groupInfo), true);
				} else { //If group is not shown, set expanded
					((GroupInfo) adapters[selectedTab <= 2 ? selectedTab : 2]
							.findItem(groupInfo)).setExpand(true);
				}
			}
			// Second pass: a group whose parent group is expanded but that is not yet shown is
			// marked shown, and its rows are updated if it is expanded.
			GroupInfo parentGroup = adapters[selectedTab <= 2 ? selectedTab : 2]
					.findParentGroup(groupInfo.getPath());
			if (parentGroup != null) {
				if (parentGroup.isExpand() && !groupInfo.isShow()) {
					((GroupInfo) adapters[selectedTab <= 2 ? selectedTab : 2]
							.findItem(groupInfo)).setShow(true);
					if (((GroupInfo) adapters[selectedTab <= 2 ? selectedTab : 2]
							.findItem(groupInfo)).isExpand()) {
						adapters[selectedTab <= 2 ? selectedTab : 2]
								.updateGroup(
										(GroupInfo) adapters[selectedTab <= 2 ? selectedTab
												: 2]
												.findItem(groupInfo), true);
					}
				}
			}
		}
	}

	/**
	 * A folder screen shows the folders read again from the local store; the main screen only
	 * switches its loading view (loadFoldersLocal).
	 */
	private void onFoldersLoaded(List<FolderInfo> folders) {
		if (!(activity instanceof MailManagerActivity) && folders != null) {
			if (folderAdapter != null) {
				folderAdapter.clear();
			}
			onFoldersReceived(folders);
		}
	}

	/**
	 * Returns to the current tab's groups and drops the search results.
	 */
	private void resetList() {
		listView.setAdapter(adapters[(selectedTab <= 2 ? selectedTab : 2)]);
		searchAdapter.items.clear();
	}

	@Override
	public Activity getActivity() {
		return activity;
	}

	@SuppressWarnings("unchecked")
	public void loadTab(int tab) {
		adapters[tab <= 2 ? tab : 2].items
				.clear();
		List<GroupInfo> groups = contactService.loadGroups(tab);
		for (GroupInfo group : groups) {
			adapters[tab > 2 ? 2 : tab].items.add(group);
		}
		if (MailManagerActivity.active || MessengerManagerActivity.isForeground) {
			adapters[tab > 2 ? 2 : tab].notifyDataSetChanged();
		}
		// The task reads the groups passed here, so execute needs no arguments.
		GroupContactLoadTask task = new GroupContactLoadTask(this, tab, groups);
		task.executeCompat((Object[]) null);
		if (adapters[tab <= 2 ? tab : 2].items.size() > 0) {
			if (firstLoad) {
				firstLoad = false;
				showLoading(false);
			}
		}
	}

	public void setCurrentId(long currentId) {
		this.currentId = currentId;
		checkFolder(Long.valueOf(currentId));
	}

	/**
	 * Marks the row of the folder with this local id as chosen, if it is shown.
	 */
	private void checkFolder(Long id) {
		int position = folderAdapter == null ? -1 : folderAdapter.positionOf(id);
		if (position >= 0) {
			listView.setItemChecked(position, true);
		}
	}

	/**
	 * Tags are the Integer values set in initViews (0, 1 or 3). If the search box has text, the
	 * search is re-run for the new tab. Otherwise an empty tab is loaded the first time it is
	 * shown.
	 */
	public void onTabClick(View view) {
		int tab = (Integer) view.getTag();
		if (tab == selectedTab)
			return;
		tabViews[selectedTab > 2 ? 2 : selectedTab].setSelected(false);
		selectedTab = tab;
		tabViews[selectedTab > 2 ? 2 : selectedTab].setSelected(true);
		if (searchBox != null && !StringUtils.isBlank(searchBox.getText().toString())) {
			searchContacts(searchBox.getText().toString());
		} else {
			if (adapters[selectedTab > 2 ? 2 : selectedTab].items.size() == 0) {
				loadTab(selectedTab);
			}
			listView.setAdapter(adapters[selectedTab <= 2 ? selectedTab : 2]);
		}
	}

	@Override
	public void onContactSelected(ContactInfo contact) {
		// The sliding menu has no check boxes: a tap on a contact opens the chat through
		// MailBoxListener, so a selection needs nothing here.
	}

	@Override
	public void onGroupItemClick(GroupInfo group, int position) {

	}

	/**
	 * The key format must stay identical to the one in restoreExpandState. commit() writes before
	 * returning.
	 */
	@Override
	public void saveGroupState(GroupInfo group) {
		SharedPreferences prefs = activity.getSharedPreferences(
				"slide_contacts", activity.MODE_PRIVATE);
		SharedPreferences.Editor edit = prefs.edit();
		edit.putBoolean(group.getAbType() + ";" + group.getPath(),
				group.isExpand());
		edit.commit();
	}

	public void onFolderUpdated(FolderInfo folderInfo) {
	
	}

	public void setMailBoxService(MailFolderHelper mailBoxService) {
		this.mailBoxService = mailBoxService;
	}

	/**
	 * A blank keyword (empty or only whitespace) returns to the tab list instead of searching.
	 */
	public void searchContacts(String keyword) {
		if (!StringUtils.isBlank(keyword) && !StringUtils.isEmpty(keyword)) {
			searchAdapter.items.clear();
			final List<ContactInfo> contacts = contactService.loadContactsByType(keyword, selectedTab);
			if (contacts != null) {
				searchAdapter.items.addAll(contacts);
			}
			listView.setAdapter(searchAdapter);
		} else
			resetList();
	}

	/**
	 * Shows the folders on a folder screen. The first list makes the rows (many can be checked on
	 * the edit screen, one elsewhere); later lists update the rows of the same folders and add the
	 * others, e.g. a folder just added or renamed.
	 */
	public void onFoldersReceived(final List<FolderInfo> folders) {
		if (folderAdapter == null) {
			boolean multiple = activity instanceof MailBoxEditActivity;
			folderAdapter = new FolderListAdapter(activity, new ArrayList<FolderInfo>(), multiple);
			listView.setChoiceMode(multiple ? ListView.CHOICE_MODE_MULTIPLE : ListView.CHOICE_MODE_SINGLE);
			listView.setAdapter(folderAdapter);
		}
		for (FolderInfo folder : folders) {
			int position = folderAdapter.positionOf(folder.getId());
			if (position >= 0) {
				folderAdapter.remove(folderAdapter.getItem(position));
				folderAdapter.insert(folder, position);
			} else {
				folderAdapter.add(folder);
			}
		}
		checkFolder(selectedFolder != null ? selectedFolder.getId() : Long.valueOf(currentId));
	}

	/**
	 * The folders checked on the edit screen, in list order.
	 */
	private List<FolderInfo> getCheckedFolders() {
		List<FolderInfo> folders = new ArrayList<FolderInfo>();
		SparseBooleanArray checked = listView.getCheckedItemPositions();
		for (int i = 0; folderAdapter != null && checked != null && i < folderAdapter.getCount(); i++) {
			if (checked.get(i)) {
				folders.add(folderAdapter.getItem(i));
			}
		}
		return folders;
	}

	
	/**
	 * Both arguments are ignored; the folder list is always re-read locally. Failures are logged
	 * and rethrown as AppException.
	 */
	public void refreshFolders(List<FolderInfo> folderList, boolean response) {
		try {
			loadFoldersLocal();
		} catch (Exception ex) {
			Log.e("Dubu Mail Box", "", ex);
			throw new AppException("addOrUpdateOrDelete", ex);
		}
	}

	/**
	 * The dialog is dismissed first, so it closes on success and on failure. On success the change
	 * applies to the selected folder only, passed as a one-element list.
	 */
	public void handleOperationResult(boolean response) {
		try {
			emptyFolderDialog.dismiss();
			if (response) {
				List<FolderInfo> folders = new ArrayList<FolderInfo>();
				folders.add(selectedFolder);
				mailBoxService.applyToFolders(folders, account);
			} else {
				DialogUtils.showMessage(activity, "Operation failed");
			}
		} catch (Exception ex) {
			Log.e("Dubu Mail Box", "", ex);
			throw new AppException("onComplete", ex);
		}
	}

	public MailFolderHelper getMailBoxService() {
		return mailBoxService;
	}

	/**
	 * A tap on a folder row: the move screen keeps it as the target, the default-folder screen
	 * takes it as the new default, the main screen makes it its current folder.
	 */
	public void onFolderSelected(FolderInfo folderInfo) {
		selectedFolder = folderInfo;
		if (activity instanceof MailBoxMoveToActivity) {
			((MailBoxMoveToActivity) activity).selectedFolder = folderInfo;
		} else if (activity instanceof MailBoxDefaultActivity) {
			((MailBoxDefaultActivity) activity).onDefaultFolderChosen(folderInfo);
		} else if (activity instanceof MailManagerActivity) {
			dataManager.setCurrentFolder(folderInfo);
		}
	}

	/**
	 * Drops the rows of the folders deleted on the edit screen.
	 */
	public void onFoldersDeleted(List<FolderInfo> folders) {
		for (FolderInfo folder : folders) {
			int position = folderAdapter == null ? -1 : folderAdapter.positionOf(folder.getId());
			if (position >= 0) {
				folderAdapter.remove(folderAdapter.getItem(position));
			}
		}
		listView.clearChoices();
	}

	/**
	 * Does nothing until initViews sets loadingLayout, which happens only on the sliding-menu
	 * screens. Errors are logged, not thrown, so callers are never interrupted.
	 */
	public void showLoading(final boolean show) {
		try {
			if (loadingLayout != null) {
				ImageView img = (ImageView) loadingLayout.findViewById(R.id.folder_list_loading_img);
				final AnimationDrawable loadingAnimation = (AnimationDrawable) img.getBackground();
				// Stopped before the toggle and restarted afterwards through post(), so the
				// restart runs from the view's queue after this call returns.
				loadingAnimation.stop();

				if (show) {
					// Visibility changes only when the state differs, and the loading view and the
					// list are always swapped together.
					if (loadingLayout.getVisibility() != View.VISIBLE) {
						loadingLayout.setVisibility(View.VISIBLE);
						listView.setVisibility(View.GONE);
					}
				} else {
					if (loadingLayout.getVisibility() == View.VISIBLE) {
						loadingLayout.setVisibility(View.GONE);
						listView.setVisibility(View.VISIBLE);
					}
				}
				img.post(new FolderLoadingAnimRunnable(this, loadingAnimation));
			}
		} catch (Exception ex) {
			Log.e("Dubu Mail List", "", ex);
		}
	}

	@SuppressWarnings("unchecked")
	public void loadGroups(final boolean reload) {
		if (reload || adapters[selectedTab <= 2 ? selectedTab : 2].items
				.size() <= 0) {
			adapters[selectedTab <= 2 ? selectedTab : 2].items
					.clear();
			final List<GroupInfo> groups = contactService.loadGroups(selectedTab);
			for (GroupInfo group : groups) {
				addGroup(group);
			}
			if (MailManagerActivity.active || MessengerManagerActivity.isForeground) {
				adapters[selectedTab > 2 ? 2 : selectedTab]
						.notifyDataSetChanged();
			}

			if (adapters[selectedTab <= 2 ? selectedTab : 2].items
					.size() > 0 && firstLoad) {
				firstLoad = false;
				showLoading(false);
			}
		}
	}

	public EditText getSearchBox() {
		return searchBox;
	}

	/**
	 * Views come first because showLoading uses loadingLayout and listView, which initViews sets.
	 */
	public void onCreate() {
		try {
			initViews();
			showLoading(true);
		} catch (Exception ex) {
			Log.e("Dubu Mail Box", "", ex);
			throw new AppException("onCreate", ex);
		}
	}

	/**
	 * Wires the list and buttons for the hosting screen type. Mail and messenger hosts keep their
	 * controls in the sliding menu, so listView is looked up again there.
	 */
	public void initViews() {
		listView = (ListView) activity.findViewById(R.id.menu_slide_contact_list);

		if (activity instanceof MailManagerActivity || activity instanceof MessengerManagerActivity) {
			listView.setSmoothScrollbarEnabled(false);
			listView.setFastScrollEnabled(false);
			SlidingMenu smenu = null;
			MenuClickListener menuClickListener = null;

			if(activity instanceof MailManagerActivity){
				smenu = ((MailManagerActivity) activity).getSlidingMenu();
				menuClickListener = new MenuClickListener(((MailManagerActivity) activity));	
			}
			else{
				smenu = ((MessengerManagerActivity) activity).getSlidingMenu();
				menuClickListener = new MenuClickListener(((MessengerManagerActivity) activity));	
			}				

			listView = (ListView) smenu.findViewById(R.id.menu_slide_contact_list);
			smenu.findViewById(R.id.mail_box_settings).setOnClickListener(clickListener);
			smenu.findViewById(R.id.contact_search_delete_btn).setOnClickListener(clickListener);
			smenu.findViewById(R.id.mail_box_add_btn).setOnClickListener(clickListener);
			smenu.findViewById(R.id.menubar_arrow).setOnClickListener(clickListener);
			LinearLayout li = (LinearLayout) smenu.findViewById(R.id.actionBarListApps);
			// Only children with the menu item id are counted, so menuIds needs at least as many
			// entries as there are such children. Example: 4 items take menuIds[0] to menuIds[3].
			int count = 0;

			for (int i = 0; i < li.getChildCount(); i++) {
				if (li.getChildAt(i).getId() == R.id.popup_menubar_item) {
					li.getChildAt(i).setTag(BaseActivity.menuIds[count]);
					li.getChildAt(i).setOnClickListener(menuClickListener);
					count++;
				}
			}

			loadingLayout = (LinearLayout) smenu.findViewById(R.id.folder_loading_layout);
			searchBox = (EditText) smenu.findViewById(R.id.contact_search_edit);
			searchBox.addTextChangedListener(clickListener);
		} else {
			if (activity instanceof MailBoxMoveToActivity) {
				listView = (ListView) activity.findViewById(R.id.mail_box_move_to_folder_list);
				activity.findViewById(R.id.mail_box_move_to_btn).setOnClickListener(clickListener);
				activity.findViewById(R.id.mail_box_move_to_prev_btn).setOnClickListener(clickListener);
				
			} else if (activity instanceof MailBoxEditActivity) {
				listView = (ListView) activity.findViewById(R.id.mail_box_edit_folder_list);
				listView.setOnItemLongClickListener(clickListener);
				activity.findViewById(R.id.mail_box_edit_add_btn).setOnClickListener(clickListener);
				activity.findViewById(R.id.mail_box_edit_prev_btn).setOnClickListener(clickListener);
				activity.findViewById(R.id.mail_box_edit_delete_btn).setOnClickListener(clickListener);
				activity.findViewById(R.id.mail_box_edit_empty_btn).setOnClickListener(clickListener);
			} else if (activity instanceof MailBoxDefaultActivity) {
				listView = (ListView) activity.findViewById(R.id.mail_box_default_folder_list);
				activity.findViewById(R.id.mail_box_default_prev_btn).setOnClickListener(clickListener);
	
			}else if(activity instanceof AddressBookActivity){
				// the address book screen needs no extra listeners here
			}
			
		}
		
		// Screens not matched above keep the listView from the first lookup.
		listView.setOnScrollListener(clickListener);
		listView.setOnItemClickListener(clickListener);
		listView.setAdapter(adapters[selectedTab <= 2 ? selectedTab : 2]);

		tabViews[0] = activity.findViewById(R.id.addressbook_tab_personal);
		tabViews[0].setTag(Integer.valueOf(0));
		tabViews[0].setOnClickListener(clickListener);
		// Only tabViews[0] is assigned at this point. This line relies on selectedTab being 0, or
		// on an earlier call having filled the array.
		tabViews[(selectedTab <= 2 ? selectedTab : 2)].setSelected(true);
		tabViews[1] = activity.findViewById(R.id.addressbook_tab_company);
		tabViews[1].setTag(Integer.valueOf(1));
		tabViews[1].setOnClickListener(clickListener);
		tabViews[2] = activity.findViewById(R.id.addressbook_tab_affilliated);
		// Tagged 3, not 2: updateTabVisibility counts contact type 3 for this tab, while the
		// adapter index still clamps to 2.
		tabViews[2].setTag(Integer.valueOf(3));
		tabViews[2].setOnClickListener(clickListener);
	}

	/**
	 * Local folders load first, so the loading state reflects the cached list before the sync task
	 * runs.
	 */
	public void loadMailBox() {
		try {
			// Load the local folder list
			loadFoldersLocal();
			// Then start the folder load task
			startFolderLoad();
		} catch (Exception ex) {
			Log.e("Dubu Mail Box", "", ex);
			throw new AppException("loadMailBox", ex);
		}
	}

	public void loadFolderListForEdit() {
		try {
			onFoldersReceived(mailBoxService.getSubFolders(account));
		} catch (Exception ex) {
			Log.e("Dubu Mail Box", "", ex);
			throw new AppException("loadFolderListForEdit", ex);
		}
	}

	public void loadFolderDefaultList() {
		try {
			onFoldersReceived(mailBoxService.getFolderList(account));
		} catch (Exception ex) {
			Log.e("Dubu Mail Box", "", ex);
			throw new AppException("loadFolderDefaultList", ex);
		}
	}

	/**
	 * With fewer than 5 cached folders, or none, the mail screen keeps the loading view up.
	 * Example: 4 folders shows it, 5 hides it.
	 */
	public void loadFoldersLocal() {
		try {
			final List<FolderInfo> folders = mailBoxService.getFolders(account);
			if (folders != null && folders.size() >= 5) {
				if(activity instanceof MailManagerActivity)
					hideLoadingView();
			} else {
				if(activity instanceof MailManagerActivity)
					showLoading(true);
			}
			onFoldersLoaded(folders);
		} catch (Exception ex) {
			Log.e("Dubu Mail Box", "", ex);
			throw new AppException("loadFoldersLocal", ex);
		}
	}

	/**
	 * The shared task instance may be null; in that case no sync starts.
	 */
	public void startFolderLoad() {
		folderLoadTask = FolderSyncTask.getInstance(activity.getApplication());
		if (folderLoadTask != null) {
			folderLoadTask.setFolderController(this);
			folderLoadTask.executeCompat(new String[] {});
		}
	}

	/**
	 * Any host other than MailManagerActivity is cast to MessengerManagerActivity, so call this
	 * only from those two screens.
	 */
	public void toggleActivityMenu() {
		if(activity instanceof MailManagerActivity)
			((MailManagerActivity) activity).toggleMenu();
		else
			((MessengerManagerActivity) activity).openSettings();
	}

	/**
	 * Valid only when the host is MailBoxMoveToActivity; for any other host the cast fails.
	 */
	public void moveToFolder() {
		((MailBoxMoveToActivity) activity).onConfirm();
	}

	public void goBack() {
		activity.onBackPressed();
	}

	/**
	 * Valid only when the host is MailBoxEditActivity.
	 */
	public void addFolder() {
		FolderInfo folderInfo = mailBoxService.getFolderByType(Integer.valueOf(9), account);
		((MailBoxEditActivity) activity).startFolderAdd(folderInfo);
	}

	/**
	 * The delete button of the edit screen: asks to delete the checked folders.
	 */
	public void confirmDeleteFolders() {
		((MailBoxEditActivity) activity).confirmOperation(1, getCheckedFolders());
	}

	/**
	 * The empty button of the edit screen: asks to empty the checked folders.
	 */
	public void confirmEmptyFolders() {
		((MailBoxEditActivity) activity).confirmOperation(2, getCheckedFolders());
	}

	/**
	 * Does nothing if no folder is selected. The name, id and type go into one-element lists. Type
	 * 4 is sent through the trash fields with the trash flag set; other types use the normal
	 * fields.
	 */
	public void emptyFolder() {
		try {
			if (selectedFolder != null) {
				MailBoxParamInfo param = new MailBoxParamInfo();
				param.setAccountId(account.getAccountId());
				param.setDomainId(account.getDomainId());
				param.setSessionId(account.getSessionId());
				param.setUserName(account.getUserName());
				List<String> nameList = new ArrayList<String>();
				List<String> idList = new ArrayList<String>();
				List<String> typeList = new ArrayList<String>();
				nameList.add(selectedFolder.getPath());
				idList.add(selectedFolder.getFolderId().toString());
				typeList.add(String.valueOf(selectedFolder.getType()));
				param.setAction("emptyfolder");
				if (selectedFolder.getType() == 4) {
					param.setNameTrash(nameList);
					param.setIdTrash(idList);
					param.setTypeTrash(typeList);
					param.setTrash(true);
				} else {
					param.setNameList(nameList);
					param.setIdList(idList);
					param.setTypeFolders(typeList);
				}

				MailBoxEditTask task = new MailBoxEditTask(activity, null, param);
				task.executeCompat((Object[]) new String[0]);
			}
		} catch (Exception ex) {
			Log.e("Dubu Mail Box", "", ex);
			throw new AppException("onDialogOkButton", ex);
		}
	}

	/**
	 * Posted through runOnUiThread, so this may be called from any thread.
	 */
	public void hideLoadingView() {
		activity.runOnUiThread(new ShowListRunnable(this));
	}

	/**
	 * Shows the company tab (type 1) and the affiliated tab (type 3) only while they have
	 * contacts. Hiding the selected tab also switches to the personal tab.
	 */
	public void updateTabVisibility() {
		int companyCount = contactService.countContacts(1);
		int peopleCount = contactService.countContacts(3);
		View bizTab = activity.findViewById(R.id.addressbook_tab_company);
		if (companyCount > 0) {
			if (bizTab.getVisibility() == View.GONE) {
				bizTab.setVisibility(View.VISIBLE);
			}
		} else {
			if (bizTab.getVisibility() == View.VISIBLE) {
				bizTab.setVisibility(View.GONE);
				if (selectedTab == 1) {
					onTabClick(activity
							.findViewById(R.id.addressbook_tab_personal));
				}
			}
		}

		View classifiedTab = activity
				.findViewById(R.id.addressbook_tab_affilliated);
		if (peopleCount > 0) {
			if (classifiedTab.getVisibility() == View.GONE) {
				classifiedTab.setVisibility(View.VISIBLE);
			}
		} else {
			if (classifiedTab.getVisibility() == View.VISIBLE) {
				classifiedTab.setVisibility(View.GONE);
				if (selectedTab == 3) {
					onTabClick(activity
							.findViewById(R.id.addressbook_tab_personal));
				}
			}
		}

	}
	
	/**
	 * Flips the app bar and keeps the arrow in step: up when shown, down when hidden. The host
	 * must be the mail or messenger screen.
	 */
	public void toggleMenuBar(){	
		SlidingMenu smenu = null;
		if(activity instanceof MailManagerActivity)
			smenu = ((MailManagerActivity) activity).getSlidingMenu();				
		else
			smenu = ((MessengerManagerActivity) activity).getSlidingMenu();
		if (smenu.findViewById(R.id.actionBarListApps).getVisibility() == View.GONE) {
			ImageView img = (ImageView) smenu.findViewById(R.id.menubar_arrow_img);

			img.setImageResource(R.drawable.top_arrowup);
			smenu.findViewById(R.id.actionBarListApps).setVisibility(View.VISIBLE);
		} else {
			ImageView img = (ImageView) smenu.findViewById(R.id.menubar_arrow_img);
			img.setImageResource(R.drawable.top_arrowdown);
			smenu.findViewById(R.id.actionBarListApps).setVisibility(View.GONE);
		}
	}
	
	/**
	 * Always collapses the app bar, whatever its current state.
	 */
	public void hideMenuBar() {
		SlidingMenu smenu = null;
		if(activity instanceof MailManagerActivity)
			smenu = ((MailManagerActivity) activity).getSlidingMenu();
		else
			smenu = ((MessengerManagerActivity) activity).getSlidingMenu();
		ImageView img = (ImageView) smenu.findViewById(R.id.menubar_arrow_img);
		img.setImageResource(R.drawable.top_arrowdown);
		smenu.findViewById(R.id.actionBarListApps).setVisibility(View.GONE);
	}

}
