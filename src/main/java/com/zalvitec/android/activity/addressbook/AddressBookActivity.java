/*
 * Shows the address book as pages of ABTabView fragments served by MailPagerAdapter, with a
 * personal tab always present and company and affiliated tabs added only when the roster holds
 * contacts of those types. onCreate wires the views, builds the tabs, reads the launch extras and
 * then picks which footer buttons are visible. Row clicks, searches and selection queries all go
 * to the fragment of the page now shown. For file sharing, initShareData gathers the selected JIDs
 * tagged with presence and the file paths from EXTRA_STREAM, binds the messenger service and
 * registers two broadcast receivers. chooseShareTarget then sends one contact straight to
 * MessengerManagerActivity, or offers a chat-or-group popup.
 */
package com.zalvitec.android.activity.addressbook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalvitec.android.DubuApplication;
import com.zalvitec.android.activity.LoginActivity;
import com.zalvitec.android.activity.mail.MailManagerActivity;
import com.zalvitec.android.bizbean.addressbook.BaseInfo;
import com.zalvitec.android.bizbean.addressbook.ContactInfo;
import com.zalvitec.android.bizbean.addressbook.GroupInfo;
import com.zalvitec.android.bizbean.mail.AccountInfo;
import com.zalvitec.android.common.addressbook.AddressBookListener;
import com.zalvitec.android.control.ActionPopup;
import com.zalvitec.android.control.CustomViewPager;
import com.zalvitec.android.control.DeleteConfirmDialog;
import com.zalvitec.android.exception.AppException;
import com.zalvitec.android.mail.adapter.MailPagerAdapter;
import com.zalvitec.android.messenger.DubuMessengerApplication;
import com.zalvitec.android.messenger.MessengerManagerActivity;
import com.zalvitec.android.messenger.R;
import com.zalvitec.android.messenger.chat.ChatSession;
import com.zalvitec.android.messenger.data.RosterProvider;
import com.zalvitec.android.messenger.model.PresenceMode;
import com.zalvitec.android.messenger.service.DubuMessengerService;
import com.zalvitec.android.messenger.service.RosterDao;
import com.zalvitec.android.service.impl.addressbook.GroupService;
import com.zalvitec.android.service.impl.mail.MailSettingsService;
import com.zalvitec.android.utils.CommonUtils;
import com.zalvitec.android.utils.ActivityUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;

/**
 * Address book screen with up to three tabs (personal, company, affiliated). The "isForward" and
 * "share_file" extras pick its mode (a start for a result counts as "isForward"); otherwise it
 * shows the add buttons.
 */
public class AddressBookActivity extends FragmentActivity {
	/**
	 * Roster access; setUpView calls countContacts on it, so it must be set before setUpView runs.
	 */
	private RosterDao contactService;
	private DubuApplication app;
	/**
	 * Comes from the "type" extra and defaults to 1; in showHideAddButton the values 1, 2 and 3
	 * pick the to, cc and bcc label strings.
	 */
	private int contactType;
	/**
	 * True for the "isForward" extra or for any start for a result; updateButtonVisibility checks
	 * it before shareFileMode, so it wins when both are set.
	 */
	private boolean forwardMode;
	/**
	 * Used as IntentFilter actions in initShareData, where both receivers are registered with
	 * RECEIVER_NOT_EXPORTED so broadcasts from other apps don't reach them.
	 */
	public static String SHARE_FILE_STATUS_ACTION = "com.zalvitec.android.addressbook.SHARE_FILE_STATUS";
	public static String SHARE_FILE_ID_ACTION = "com.zalvitec.android.addressbook.SHARE_FILE_ID";

	private Intent messengerServiceIntent;
	private ServiceConnection messengerConnection;
	ChatSession chatSession;
	int finishedCount;
	/**
	 * volatile, so a write made on one thread is seen by reads on other threads.
	 */
	volatile List<Long> receivedIds;
	int shareCount;

	/**
	 * Mail Account
	 */
	private AccountInfo account;

	/**
	 * current tab type
	 */
	private int currentTabType = 1;

	/**
	 * Created while the activity is constructed on the main thread, so its posts run on the main
	 * looper.
	 */
	Handler handler = new Handler();

	// The last share status received.
	int shareStatus = -1;

	/**
	 * The paging view.
	 */
	private CustomViewPager viewPager;

	/**
	 * The adapter for the paging view.
	 */
	private MailPagerAdapter pagerAdapter;

	/**
	 * The company and affiliated tabs are hidden in onCreate, and setUpView reveals them only when
	 * matching contacts exist.
	 */
	RelativeLayout personalTab;
	RelativeLayout companyTab;
	RelativeLayout affiliatedTab;

	private EditText searchEditText;

	private GroupService addressBookDatabase;
	private MailSettingsService mailDatabase;

	/**
	 * Request code 2; because this is a start for a result, getCallingActivity is non-null and
	 * forward mode would hold even without the extra.
	 */
	public static void startForward(Activity activity) {
		Intent i = new Intent(activity, AddressBookActivity.class);
		i.putExtra("isForward", true);
		activity.startActivityForResult(i, 2);
	}

	/**
	 * Copies only EXTRA_STREAM and keeps its type: a single Uri is Parcelable, while a list of
	 * URIs arrives as an ArrayList, which is Serializable but not Parcelable and so takes the
	 * second branch. Values of any other type are dropped.
	 */
	public static void startShareFile(Activity activity, Intent intent) {
		Intent addressbookIntent = new Intent(activity,
				AddressBookActivity.class);
		Bundle extras = intent.getExtras();
		if (extras != null) {
			if (extras.containsKey(Intent.EXTRA_STREAM)) {
				Object value = extras.get(Intent.EXTRA_STREAM);
				if (value instanceof Parcelable)
					addressbookIntent.putExtra(Intent.EXTRA_STREAM,
							(Parcelable) value);
				else if (value instanceof Serializable)
					addressbookIntent.putExtra(Intent.EXTRA_STREAM,
							(Serializable) value);
			}
		}
		// CLEAR_TOP reuses an existing instance in the task and clears the activities above it,
		// and the "share_file" extra turns on shareFileMode.
		addressbookIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		addressbookIntent.putExtra("share_file", true);
		activity.startActivity(addressbookIntent);

	}

	/**
	 * A plain start with neither flag and no caller for a result, so the add buttons are shown.
	 */
	public static void start(Context context) {
		Intent intent = new Intent(context, AddressBookActivity.class);
		context.startActivity(intent);
	}

	/**
	 * Set up the tab.
	 */
	private void setUpView() {
		// Needs personalTab, companyTab, affiliatedTab and contactService to be set first.
		// tabCount starts at 1 for the personal tab, and each non-empty type adds one. For
		// example, 5 company contacts and 0 affiliated ones give tabCount 2 and mode 1. When both
		// types have contacts, mode is set to 1 and then to 2, so it ends as 2 with a tabCount of
		// 3.
		try {
			this.viewPager = (CustomViewPager) findViewById(R.id.viewPager);
			this.viewPager.setPagingEnabled(false);
			this.pagerAdapter = new MailPagerAdapter(this,
					getSupportFragmentManager());

			int tabCount = 1;
			if (contactService.countContacts(1) > 0) {
				tabCount += 1;
				companyTab.setVisibility(View.VISIBLE);
				pagerAdapter.setMode(1);
			}

			if (contactService.countContacts(3) > 0) {
				tabCount += 1;
				affiliatedTab.setVisibility(View.VISIBLE);
				pagerAdapter.setMode(2);
			}

			pagerAdapter.setTabCount(tabCount);

			this.viewPager.setAdapter(this.pagerAdapter);
			this.viewPager.setCurrentItem(0);
			personalTab.setSelected(true);
			// Events are bound only after the adapter is attached; any failure is logged and
			// rethrown as AppException.
			bindEvents();
		} catch (Exception e) {
			Log.e("Example Mail Contact", "", e);
			throw new AppException("setUpView", e);
		} // try-catch
	}

	private void bindPageChangeListener() {
		viewPager.setOnPageChangeListener(new TabPageChangeListener(this));
	}

	/**
	 * A single AddressBookListener takes clicks from the three tabs, all four footer buttons and
	 * the search cancel button, and it also watches the search text. Every button gets the
	 * listener whatever the mode; updateButtonVisibility decides which buttons can be seen.
	 */
	private void bindEvents() {
		try {
			AddressBookListener listener = new AddressBookListener(this);

			personalTab.setOnClickListener(listener);
			companyTab.setOnClickListener(listener);
			affiliatedTab.setOnClickListener(listener);
			((RelativeLayout) findViewById(R.id.mail_contact_add_btn))
					.setOnClickListener(listener);
			((RelativeLayout) findViewById(R.id.mail_contact_add_btn_right))
					.setOnClickListener(listener);
			((RelativeLayout) findViewById(R.id.mail_contact_forward_btn))
					.setOnClickListener(listener);
			((RelativeLayout) findViewById(R.id.share_file_btn))
					.setOnClickListener(listener);
			searchEditText.addTextChangedListener(listener);
			((Button) findViewById(R.id.contact_search_cancel_btn))
					.setOnClickListener(listener);
		} catch (Exception e) {
			Log.e("Example Mail Contact", "", e);
			throw new AppException("bindEvent", e);
		} // try-catch

	}

	/**
	 * Hides every button and then shows one set. For example, a start for a result that also
	 * carries "share_file" shows only the forward button.
	 */
	private void updateButtonVisibility() {
		RelativeLayout showButton = (RelativeLayout) findViewById(R.id.mail_contact_add_btn);
		RelativeLayout showButtonRight = (RelativeLayout) findViewById(R.id.mail_contact_add_btn_right);
		RelativeLayout showForwardButton = (RelativeLayout) findViewById(R.id.mail_contact_forward_btn);
		RelativeLayout showShareFile = (RelativeLayout) findViewById(R.id.share_file_btn);

		showButton.setVisibility(View.GONE);
		showButtonRight.setVisibility(View.GONE);
		showForwardButton.setVisibility(View.GONE);
		showShareFile.setVisibility(View.GONE);

		if (forwardMode) {
			showForwardButton.setVisibility(View.VISIBLE);
		} else if (shareFileMode) {
			showShareFile.setVisibility(View.VISIBLE);
		} else {
			showButton.setVisibility(View.VISIBLE);
			showButtonRight.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * bindMessengerService reads both fields set here, so this must run first. The intent carries
	 * the user's own JID as data, plus the XMPP service action.
	 */
	private void initMessengerService() {
		messengerServiceIntent = new Intent(this, DubuMessengerService.class);
		String userJid = DubuMessengerApplication.getDataManager(this).ownUser;
		Uri data = Uri.parse(userJid);
		messengerServiceIntent.setData(data);
		messengerServiceIntent
				.setAction("com.zalvitec.android.messenger.XMPPSERVICE");
		messengerConnection = new MessengerServiceConnection(this, userJid);
	}

	private void bindMessengerService() {
		// BIND_AUTO_CREATE creates the service if it is not already running.
		bindService(messengerServiceIntent, messengerConnection,
				Context.BIND_AUTO_CREATE);
	}

	final void unbindMessengerService() {
		try {
			// unbindService throws IllegalArgumentException when the connection isn't bound, so
			// that case is logged rather than crashing.
			this.unbindService(messengerConnection);
		} catch (IllegalArgumentException e) {
			Log.e(AddressBookActivity.class.getSimpleName(), e.getMessage());
		}
	}

	/**
	 * Resolves a content URI to a file path through the DATA column, reading only the first row.
	 * With no cursor, no row or no DATA column it falls back to the URI path, and returns null if
	 * that path is blank.
	 */
	public String getFilePathFromUri(Uri contentUri) {
		String filePath = null;
		String[] proj = { MediaStore.Images.Media.DATA };
		Cursor cursor = getContentResolver()
				.query(contentUri, proj, null, null, null);
		// The index is -1 when there is no cursor or no DATA column, and the short-circuit keeps
		// moveToFirst off a null cursor.
		int column_index = cursor != null ? cursor
				.getColumnIndex(MediaStore.Images.Media.DATA) : -1;
		if (column_index != -1 && cursor.moveToFirst()) {
			filePath = cursor.getString(column_index);
		} else {
			if (!StringUtils.isBlank(contentUri.getPath())) {
				filePath = contentUri.getPath();
			}
		}
		if (cursor != null) {
			cursor.close();
		}
		return filePath;
	}

	public void onBaseInfoClick(BaseInfo baseInfo, View button, int position) {
		// Each row callback looks up the fragment of the current page and hands the click to it.
		MailPagerAdapter adapter = (MailPagerAdapter) viewPager.getAdapter();
		ABTabView abTabView = (ABTabView) adapter.getItem(viewPager
				.getCurrentItem());
		abTabView.onShowMoreClick(baseInfo, button, position);
	}

	public void onContactInfoClick(ContactInfo contactInfo, View row,
			int rowIndex) {
		MailPagerAdapter adapter = (MailPagerAdapter) viewPager.getAdapter();
		ABTabView abTabView = (ABTabView) adapter.getItem(viewPager
				.getCurrentItem());
		abTabView.toggleContactCheck(contactInfo, row, rowIndex);
	}

	public void onGroupInfoClick(GroupInfo groupInfo, View row, int rowIndex) {
		MailPagerAdapter adapter = (MailPagerAdapter) viewPager.getAdapter();
		ABTabView abTabView = (ABTabView) adapter.getItem(viewPager
				.getCurrentItem());
		abTabView.onGroupRowClick(groupInfo, row, rowIndex);
	}

	/**
	 * Perform the search by using the given text.
	 * 
	 * @param text
	 *            the specified text we use to search.
	 */
	public void doSearch(String text) {
		// Searches only the current page's fragment; any error is logged and rethrown as
		// AppException.
		try {
			MailPagerAdapter adapter = (MailPagerAdapter) viewPager
					.getAdapter();
			ABTabView abTabView = (ABTabView) adapter.getItem(viewPager
					.getCurrentItem());
			abTabView.searchContacts(text);
		} catch (Exception e) {
			Log.e("Example Mail Contact", "", e);
			throw new AppException("doSearch", e);
		} // try-catch
	}

	/**
	 * @return the appropriate presence of the given user.
	 */
	public String getPresenceStatus(String user) {
		// A blank user returns "" without querying.
		if (StringUtils.isBlank(user))
			return "";

		String presence = "";
		String myJid = DubuMessengerApplication.getDataManager(this).ownUser;
		// Selects this contact's rows in the signed-in user's roster: jid is bound to the contact
		// and user to the user's own JID.
		Cursor cursor = getContentResolver().query(
				RosterProvider.rosterUri,
				null,
				"jid=? and user=?",
				new String[] { user, myJid }, null);

		int statusModeIdx = cursor
				.getColumnIndex("status_mode");
		int statusModeMobileIdx = cursor
				.getColumnIndex("status_mode_mobile");
		int statusModeWebIdx = cursor
				.getColumnIndex("status_mode_web");
		int resourceIdx = cursor.getColumnIndex("res_wclient");

		int statusMode = PresenceMode.offline.ordinal();
		int mobileMode = PresenceMode.offline.ordinal();
		int webMode = PresenceMode.offline.ordinal();
		String resource = null;

		// Only the last row's values survive the loop, and with no rows all three modes stay
		// offline. The checks run in the order mobile, web, status. For example, mobile offline
		// and web online gives "dubuWebIMC", while status online with a blank resource gives
		// "dubuIMC".
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			statusMode = cursor.getInt(statusModeIdx);
			mobileMode = cursor.getInt(statusModeMobileIdx);
			webMode = cursor.getInt(statusModeWebIdx);
			resource = cursor.getString(resourceIdx);

			cursor.moveToNext();
		}
		cursor.close();

		if (PresenceMode.offline.ordinal() != mobileMode) {
			presence = "dubuMobIMC";
		} else if (PresenceMode.offline.ordinal() != webMode) {
			presence = "dubuWebIMC";
		} else if (PresenceMode.offline.ordinal() != statusMode) {
			if (StringUtils.isBlank(resource)) {
				presence = "dubuIMC";
			} else {
				presence = resource;
			}
		} else {
			presence = "dubuMobIMC";
		}

		return presence;

	}

	/**
	 * Show or hide the add button based on the number of selected contact(s).
	 * 
	 * @param selectedCount
	 *            the number of selected contact(s).
	 */
	public void showHideAddButton(int selectedCount) {
		try {
			LinearLayout footerLayout = (LinearLayout) findViewById(R.id.mail_footer_linear);
			RelativeLayout addButton = (RelativeLayout) findViewById(R.id.mail_contact_add_btn);
			RelativeLayout addButtonRight = (RelativeLayout) findViewById(R.id.mail_contact_add_btn_right);
			// A count of 0 or less hides the whole footer. Otherwise the add button's text is
			// start_group_chat formatted with the count, for example "3".
			if (selectedCount <= 0) {
				footerLayout.setVisibility(View.GONE);
			} else {
				footerLayout.setVisibility(View.VISIBLE);
				TextView textView = (TextView) addButton
						.findViewById(R.id.textViewAddContact);
				String type = "";
				if (contactType == 1) {
					type = this.getString(R.string.compose_label_to);
				} else if (contactType == 2) {
					type = this.getString(R.string.compose_label_cc);
				} else if (contactType == 3) {
					type = this.getString(R.string.compose_label_bcc);
				}

				textView.setText(this.getString(R.string.start_group_chat,
						String.valueOf(selectedCount)));
			} // if-else
		} catch (Exception e) {
			Log.e("Example Mail Contact", "", e);
			throw new AppException("showHideAddBtn", e);
		} // try-catch
	}

	public RosterDao getContactService() {
		return contactService;
	}

	public GroupService getAddressBookDatabase() {
		return addressBookDatabase;
	}

	public CustomViewPager getViewPager() {
		return viewPager;
	}

	/**
	 * @return list of selected contacts.
	 */
	public ArrayList getSelectedContacts() {
		// Returns whatever the current tab displays. chooseShareTarget and initShareData treat its
		// elements as JID strings.
		MailPagerAdapter adapter = (MailPagerAdapter) this.viewPager
				.getAdapter();
		ABTabView   view = (ABTabView) adapter
				.getItem(this.viewPager.getCurrentItem());

		return view.getDisplayedContacts();
	}

	/**
	 * Clear the searching content or exit the search mode.
	 */
	public void clearSearchOrExit() {
		// Blank text leaves the screen. Otherwise setText("") notifies the TextWatcher added in
		// bindEvents.
		if (StringUtils.isBlank(this.searchEditText.getText().toString())) {
			this.onBackPressed();
		} else {
			this.searchEditText.setText("");
		} // if-else
	}

	/**
	 * Do search base on the given text.
	 */
	public void searchFromEditText() {
		TextView editText = (TextView) findViewById(R.id.mail_contact_search_edit_text);
		MailPagerAdapter adapter = (MailPagerAdapter) this.viewPager
				.getAdapter();
		ABTabView view = (ABTabView) adapter.getItem(this.viewPager
				.getCurrentItem());
		view.searchContacts(editText.getText().toString());
	}

	boolean shareFileMode;
	private ActionPopup sharePopup;

	public void chooseShareTarget() {
		// Exactly one selection goes straight to MessengerManagerActivity with a null fourth
		// argument, and this screen finishes. Zero or several selections open the popup instead.
		// The activity's own intent is reused so that EXTRA_STREAM travels along; setFlags
		// replaces its flags with CLEAR_TOP.
		final ArrayList selectedJids = getSelectedContacts();
		Intent i = getIntent();
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		if (selectedJids.size() == 1) {
			MessengerManagerActivity.startShareFile(AddressBookActivity.this, i,
					TextUtils.join(",", selectedJids.toArray()), null);
			this.finish();
		} else {
			buildSharePopup();
			sharePopup.show();
		}
	}

	public void buildSharePopup() {
		// Built again on every call, with two rows carrying the ids share_file_via_chat and
		// share_file_via_group.
		sharePopup = new ActionPopup(this,
				getString(R.string.share_file_title));

		int defaultLayout = R.layout.mail_custom_popup_row;
		sharePopup.addItem(getString(R.string.share_file_via_chat),
				R.id.share_file_via_chat, defaultLayout, null, true);
		sharePopup.addItem(getString(R.string.share_file_via_group),
				R.id.share_file_via_group, defaultLayout, null, true);
	}

	public void shareToGroupChat() {
		// The JIDs are joined with commas. The fourth argument is a one-off string made of
		// System.nanoTime, an underscore and a random UUID.
		final ArrayList selectedJids = getSelectedContacts();
		Intent i = getIntent();
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		MessengerManagerActivity.startShareFile(
				AddressBookActivity.this,
				i,
				TextUtils.join(",", selectedJids.toArray()),
				System.nanoTime() + "_" + UUID.randomUUID());
		this.finish();
	}

	List<String> selectedJids;
	List attachmentPaths;
	String sharedFilePath;

	public void initShareData() {
		// Each entry of the returned list is overwritten in place as "jid/presence", for example
		// "a@host" becomes "a@host/dubuMobIMC".
		selectedJids = getSelectedContacts();
		attachmentPaths = new ArrayList();
		for (int i = 0; i < selectedJids.size(); i++) {
			selectedJids.set(i, selectedJids.get(i) + "/"
					+ this.getPresenceStatus((String) selectedJids.get(i)));
		}

		Intent i = getIntent();
		Bundle extra = i.getExtras();
		// A single Uri gives one path. An ArrayList gives one path per URI, and sharedFilePath
		// then becomes their comma-joined form, such as "p1,p2".
		Object streamValue = extra.get(Intent.EXTRA_STREAM);
		String sdcardPath = Environment.getExternalStorageDirectory().getAbsolutePath();

		if (streamValue != null && streamValue instanceof Uri) {
			String path = getFilePathFromUri((Uri) streamValue);
			if (!StringUtils.isBlank(path)) {
				attachmentPaths.add(path);
				sharedFilePath = path;
			} else if (!StringUtils.isBlank(((Uri) streamValue).getPath())) {
				path = ((Uri) streamValue).getPath();
				// A leading "/sdcard" in the raw path is rewritten to the actual external storage
				// root.
				attachmentPaths.add(path.replace("/sdcard", sdcardPath));
				sharedFilePath = path.replace("/sdcard", sdcardPath);
			}

		} else if (streamValue != null && streamValue instanceof ArrayList) {
			ArrayList list = (ArrayList) streamValue;
			if (list != null) {
				Iterator itr = list.iterator();
                while(itr.hasNext()){
                	Uri uri = (Uri)itr.next();
					if (getFilePathFromUri(uri) != null) {
						attachmentPaths.add(getFilePathFromUri(uri));
					} else {
						if (!StringUtils.isBlank(uri.getPath())) {
							attachmentPaths.add(uri.getPath().replace(
									"/sdcard", sdcardPath));
						}

					}
                }
                
				sharedFilePath = TextUtils.join(",",
						attachmentPaths.toArray());
			}
		}

		// Binding and receiver registration come after the paths are collected; the receivers are
		// kept in fields.
		initMessengerService();
		bindMessengerService();
		shareStatusReceiver = new StatusReceiver(this);
		shareIdReceiver = new IdReceiver(this);

		registerReceiver(shareStatusReceiver, new IntentFilter(
				SHARE_FILE_STATUS_ACTION), Context.RECEIVER_NOT_EXPORTED);
		registerReceiver(shareIdReceiver, new IntentFilter(SHARE_FILE_ID_ACTION),
				Context.RECEIVER_NOT_EXPORTED);
	}

	DeleteConfirmDialog resultDialog;
	boolean sendAborted;

	public void showShareFileDialog() {
		// The dialog gets this activity and drives the send.
		new ShareFileDialog(this, AddressBookActivity.this).showSendDialog();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onBackPressed() {
		// finishAll runs first. In share mode, back then starts LoginActivity with CLEAR_TOP and
		// "exit" set to true in place of the default back.
		ActivityUtils.finishAll(this);
		if (shareFileMode) {
			Intent intent = new Intent(this, LoginActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("exit", true);
			startActivity(intent);
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.activity_mail_contact);
			contactType = this.getIntent().getIntExtra("type", 1);
			app = (DubuApplication) getApplication();
			// Both services open the same database file, "zalvitec.db".
			addressBookDatabase = new GroupService(this, null, "zalvitec.db");
			mailDatabase = new MailSettingsService(this, null, "zalvitec.db");
			this.personalTab = (RelativeLayout) this
					.findViewById(R.id.addressbook_tab_personal);
			this.companyTab = (RelativeLayout) this
					.findViewById(R.id.addressbook_tab_company);
			this.affiliatedTab = (RelativeLayout) this
					.findViewById(R.id.addressbook_tab_affilliated);
			this.searchEditText = (EditText) this
					.findViewById(R.id.mail_contact_search_edit_text);
			// Hidden before setUpView, which may show them again.
			this.companyTab.setVisibility(View.GONE);
			this.affiliatedTab.setVisibility(View.GONE);

			this.account = this.app.getAccount();
			this.contactService = new RosterDao(this);
			// setUpView needs the tab views and contactService set above, and the page listener
			// needs the adapter that setUpView attaches.
			this.setUpView();
			this.bindPageChangeListener();
			// The mode flags must be read before updateButtonVisibility, which depends on them.
			// A screen started for a result (forward target, mail recipients) gets the selection
			// back through the forward button.
			this.forwardMode = this.getIntent().getBooleanExtra(
					"isForward", false) || getCallingActivity() != null;
			shareFileMode = this.getIntent().getBooleanExtra("share_file",
					false);
			this.updateButtonVisibility();
		} catch (Exception e) {
			throw new AppException("onCreate", e);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Called after super.onDestroy.
		CommonUtils.release();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	StatusReceiver shareStatusReceiver;
	IdReceiver shareIdReceiver;

	public void openMailManager() {
		// autoLogin false is passed to the mail manager, and this screen finishes.
		Intent intent = new Intent(AddressBookActivity.this,
				MailManagerActivity.class);
		intent.putExtra("autoLogin", false);
		startActivity(intent);
		finish();
	}
}
