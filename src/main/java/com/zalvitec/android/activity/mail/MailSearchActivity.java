/*
 * Search screen for one mail folder, which arrives as an intent extra; a MailSearchView controller
 * loads and shows the results. Three inputs drive the search: the text, the field tab and the sort
 * type. Each setter stores its value and calls refreshResults, which passes all three to the
 * controller. A MailSearchWatcher receives clicks, text changes and touches from the views and
 * calls back into these setters. An ActionPopup offers the sort choices, and touches outside an
 * expanded rate list collapse it.
 */
package com.zalvitec.android.activity.mail;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.zalvitec.android.activity.BaseActivity;
import com.zalvitec.android.bizbean.mail.FolderInfo;
import com.zalvitec.android.common.task.MailSearchWatcher;
import com.zalvitec.android.control.ActionPopup;
import com.zalvitec.android.control.FooterBar;
import com.zalvitec.android.exception.AppException;
import com.zalvitec.android.messenger.R;
import com.zalvitec.android.service.impl.mail.MailFolderHelper;
import com.zalvitec.android.service.impl.mail.MailListService;

/**
 * This class is used for searching
 * 
 */
public class MailSearchActivity extends BaseActivity {
	public static boolean active = false;

	private MailSearchView controller;

	private MailListService mailListService;
	private MailFolderHelper folderHelper;
	private FolderInfo folder;

	/**
	 * Sort type passed to the controller; it starts at 1, the number of the first popup row.
	 */
	private int alignType = 1;
	/**
	 * Tab number; it starts at 1, matching the from tab that initViews marks selected.
	 */
	private int currentTab = 1;
	private MailSearchWatcher searchListener;

	private EditText searchEdit;
	private LinearLayout deleteButton;
	private ActionPopup alignPopup;

	private String searchText = "";
	private String[] tabLabels;
	private int[] tabIds;

	/**
	 * Start the activity
	 * 
	 * @param activity - the source activity
	 * @param folder - the folder to search in
	 */
	public static void start(Context activity, FolderInfo folder) {
		// onCreate reads the folder back under the same "folder" key.
		Intent intent = new Intent(activity, MailSearchActivity.class);
		intent.putExtra("folder", folder);
		activity.startActivity(intent);
	}

	/**
	 * Needs searchListener to exist first, because every view gets it as a listener. A failure is
	 * only logged, which leaves the later views unbound.
	 */
	private void initViews() {
		try {

			deleteButton = (LinearLayout) findViewById(R.id.mail_search_delete_btn);
			deleteButton.setOnClickListener(searchListener);
			searchEdit = (EditText) findViewById(R.id.mail_search_edit);
			searchEdit.addTextChangedListener(searchListener);
			searchEdit.setOnTouchListener(searchListener);

			// Bind actions to tabs
			RelativeLayout btn = (RelativeLayout) findViewById(R.id.search_tab_from);
			btn.setOnClickListener(searchListener);
			btn.setSelected(true);
			// The keys 1 to 5 in tabViews are the tab numbers that selectTab and refreshResults
			// use.
			tabViews.put(1, btn);

			btn = (RelativeLayout) findViewById(R.id.search_tab_to);
			btn.setOnClickListener(searchListener);
			tabViews.put(2, btn);

			btn = (RelativeLayout) findViewById(R.id.search_tab_subject);
			btn.setOnClickListener(searchListener);
			tabViews.put(3, btn);

			btn = (RelativeLayout) findViewById(R.id.search_tab_attachment);
			btn.setOnClickListener(searchListener);
			tabViews.put(4, btn);

			btn = (RelativeLayout) findViewById(R.id.search_tab_all);
			btn.setOnClickListener(searchListener);
			tabViews.put(5, btn);

			Button cancelBtn = (Button) findViewById(R.id.mail_search_cancel_btn);
			cancelBtn.setOnClickListener(searchListener);
		} catch (Exception e) {
			Log.e("Dubu Mail Search", "", e);
		}
	}

	/**
	 * Maps each tab number to its view; initViews fills it.
	 */
	SparseArray tabViews = new SparseArray();

	public void selectTab(int currentTab) {
		// Choosing the tab that is already current does nothing, so it triggers no repeated
		// search.
		if (this.currentTab != currentTab) {
			((RelativeLayout) tabViews.get(this.currentTab)).setSelected(false);
			((RelativeLayout) tabViews.get(currentTab)).setSelected(true);
			setSearchTab(currentTab);
		}
	}

	public void setDeleteButtonVisible(boolean visible) {
		if (visible) {
			deleteButton.setVisibility(View.VISIBLE);
		} else {
			deleteButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Set the current search tab
	 * 
	 * @param currentTab - the current tab; 0 for all tabs
	 */
	public void setSearchTab(int currentTab) {
		this.currentTab = currentTab;
		refreshResults();
	}

	/**
	 * Collapse the popup rating list if touch on outside
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (MailListController.rateListExpanded) {
			// Only touches outside the rate list collapse it, and such a touch is consumed so
			// nothing beneath it reacts.
			if (!isPointInView(findViewById(R.id.mail_list_rate_list), (int) ev.getX(), (int) ev.getY())) {
				controller.toggleRateList();
				return true;
			}
		}
		return super.dispatchTouchEvent(ev);
	}

	/**
	 * Set align type and refresh search results 
	 */
	public void setAlignment(int alignType) {
		this.alignType = alignType;
		refreshResults();
	}

	/**
	 * Set search string and refresh search results
	 */
	public void setSearchText(String text) {
		this.searchText = text;
		refreshResults();
	}

	/**
	 * Cancel the activity
	 */
	@Override
	public void finish() {
		// cleanup runs here and again from onBackPressed and onDestroy, so it can run more than
		// once for one activity.
		super.finish();
		cleanup();
	}

	/**
	 * Handle results from folder picker bar
	 * 
	 * @param resultCode -int OK or Cancel
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request codes 1 and 2 are passed through to moveMessages. A cancelled pick or a missing
		// folder moves nothing.
		if (requestCode == 1 || requestCode == 2) {
			if (resultCode == RESULT_OK) {
				FolderInfo f = (FolderInfo) data.getSerializableExtra("folderCheck");
				if (f != null)
					controller.moveMessages(f, requestCode);
			}
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		cleanup();
	}

	/**
	 * The screen stays on a change of orientation; its views lay themselves out again.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try {
			// onInit runs before the layout is set and before the two services are built from
			// fallbackName and dbName.
			super.onCreate(savedInstanceState);

			onInit();
			setContentView(R.layout.activity_mail_search);
			setupPopupMenu();
			tabLabels = new String[] {
					getString(R.string.search_tab_from),
					getString(R.string.search_tab_to),
					getString(R.string.search_tab_subject),
					getString(R.string.search_tab_attachment),
					getString(R.string.search_tab_all)
			};
			tabIds = new int[] {
					R.id.search_tab_from,
					R.id.search_tab_to,
					R.id.search_tab_subject,
					R.id.search_tab_attachment,
					R.id.search_tab_all
			};
			mailListService = new MailListService(this, fallbackName, dbName);
			folderHelper = new MailFolderHelper(this, fallbackName, dbName);

			// This is null when the activity starts without the extra, and it is handed to the
			// controller without a check.
			folder = (FolderInfo) getIntent().getSerializableExtra("folder");

			controller = new MailSearchView(this, this.getApplicationContext());

			controller.setMailOperations(mailListService);
			controller.setFolderService(folderHelper);
			controller.onCreateView();
			controller.setCurrentFolder(folder);

			// Must be created before initViews, which gives it to every view.
			searchListener = new MailSearchWatcher(this);

			// Rows are added in display order, and each carries its own view id and number (1 to
			// 5, then 7).
			alignPopup = new ActionPopup(
					this,
					R.drawable.search_sort_btn,
					getResources().getString(R.string.search_context_menu_title_change_align),
					1);
			alignPopup.addItem(
					getResources().getString(R.string.search_context_menu_item_date),
					R.id.popup_align_date,
					R.layout.mail_custom_popup_row_check,
					1,
					true);
			alignPopup.addItem(
					getResources().getString(R.string.search_context_menu_item_from),
					R.id.popup_align_from,
					R.layout.mail_custom_popup_row_check,
					2,
					true);
			alignPopup.addItem(
					getResources().getString(R.string.search_context_menu_item_subject),
					R.id.popup_align_subject,
					R.layout.mail_custom_popup_row_check,
					3,
					true);
			alignPopup.addItem(
					getResources().getString(R.string.search_context_menu_item_unread_mail),
					R.id.popup_align_unread,
					R.layout.mail_custom_popup_row_check,
					4,
					true);
			alignPopup.addItem(
					getResources().getString(R.string.search_context_menu_item_star),
					R.id.popup_align_star,
					R.layout.mail_custom_popup_row_check,
					5,
					true);
			alignPopup.addItem(
					getResources().getString(R.string.search_context_menu_item_attached_mail),
					R.id.popup_align_attached,
					R.layout.mail_custom_popup_row_check,
					7,
					true);
			// The tab bar is built in code only when the layout has no tab_container. It is
			// inserted as the second child of the root layout, but only if that layout is found.
			if (findViewById(R.id.tab_container) == null) {
				FooterBar bar = new FooterBar(this,
						tabLabels, tabIds, null, R.id.tab_container, R.dimen.detail_large_size, 0,
						R.drawable.mail_search_tabs_bg, R.color.border_contact_tab, "-1");
				bar.setTabHeight(42);
				bar.setTextColor(R.color.header_text);
				LinearLayout content = (LinearLayout) findViewById(R.id.activity_mail_search);
				if (content != null) {
					content.addView(bar, 1);
				}
			}

			initViews();
		} catch (Exception e) {
			Log.e("Dubu Mail Search", "", e);
			// Any setup failure is logged, then rethrown wrapped in AppException with the step
			// name.
			throw new AppException("onCreate", e);
		}
	}

	/**
	 * Setup the popup menu items for the header bar
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.mail_search, menu);
		return true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		cleanup();
	}

	/**
	 * A menu item is selected
	 */
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		// Unknown item ids fall through, and true is returned for every item.
		switch (item.getItemId()) {
			case R.id.action_align: {
				alignPopup.show();
				break;
			}
			case R.id.action_cancel: {
				onBackPressed();
				break;
			}
		}
		return true;
	}

	/**
	 * Collapse the popup rating list if touch on outside
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Reached only for touches that no view consumed. Any such touch collapses an expanded
		// rate list.
		if (MailListController.rateListExpanded) {
			controller.toggleRateList();
			return true;
		}
		return super.onTouchEvent(event);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
	}

	public MailSearchView getController() {
		return controller;
	}

	public void refreshResults() {
		// For example, tab 0 becomes 5, the all-fields tab; tabs 1 to 5 pass through unchanged.
		int tab = this.currentTab;
		// tab 0 searches in all fields
		if (tab == 0) {
			tab = 5;
		}
		controller.loadSearchResults(this.searchText, tab, this.alignType);
	}

	public void clearSearchText() {
		// Goes through the EditText, so its text-change listeners see the cleared text.
		this.searchEdit.setText("");
	}
}
