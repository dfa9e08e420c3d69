/*
 * Handles input on the address book screen. Typing runs a search, button and tab clicks switch
 * pages or pass the selected contacts on, and list taps go to the activity handler for the tapped
 * item's type. Every action calls back into the AddressBookActivity given at construction. The
 * three contact actions read the selected contacts and join them with commas. They then finish the
 * activity after opening a chat or group message, or after returning the contacts as a result.
 */
package com.zalvitec.android.common.addressbook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;

import com.zalvitec.android.activity.addressbook.AddressBookActivity;
import com.zalvitec.android.bizbean.addressbook.BaseInfo;
import com.zalvitec.android.bizbean.addressbook.ContactInfo;
import com.zalvitec.android.bizbean.addressbook.GroupInfo;
import com.zalvitec.android.messenger.GroupMessageSendActivity;
import com.zalvitec.android.messenger.MessengerManagerActivity;
import com.zalvitec.android.messenger.R;

import java.util.ArrayList;

public class AddressBookListener
		implements TextWatcher, View.OnClickListener,
		AdapterView.OnItemClickListener {
	private AddressBookActivity activity;

	public AddressBookListener(AddressBookActivity activity) {
		this.activity = activity;
	}

	@Override
	public void afterTextChanged(Editable s) {
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
	                              int after) {
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();

		// the add button reacts even while selected
		if (id == R.id.mail_contact_add_btn) {
		} else if (v.isSelected())
			return;
		// Reaching this point means the view is not selected or is the add button; an id not
		// listed below does nothing.
		switch (id) {
			case R.id.mail_contact_forward_btn:
				forwardContacts();
				break;
			case R.id.mail_contact_add_btn_right:
				sendToGroupMessenger();
				break;
			case R.id.mail_contact_add_btn:
				sendToMessenger();
				break;
			case R.id.contact_search_cancel_btn:
				activity.clearSearchOrExit();
				break;
			case R.id.addressbook_tab_personal:
				// Switching tabs jumps without animation and reruns the current search text
				// against the page now shown.
				activity.getViewPager().setCurrentItem(0, false);
				activity.searchFromEditText();
				break;
			case R.id.addressbook_tab_company:
				activity.getViewPager().setCurrentItem(1, false);
				activity.searchFromEditText();
				break;
			case R.id.addressbook_tab_affilliated:
				// The affiliated page is always the last one: page 1 when the company tab is hidden.
				activity.getViewPager().setCurrentItem(
						activity.getViewPager().getAdapter().getCount() - 1, false);
				activity.searchFromEditText();
				break;
			case R.id.share_file_btn:
				shareFile();
				break;
		}
	}

	@Override
	public void onItemClick(AdapterView parent, View view, int position,
	                        long id) {
		// GroupInfo is tested before ContactInfo; any other item, including null, goes to
		// onBaseInfoClick, and an item that is not a BaseInfo throws ClassCastException.
		Object item = parent.getItemAtPosition(position);

		if ((item instanceof GroupInfo)) {
			this.activity.onGroupInfoClick((GroupInfo) item, view, position);
		} else if ((item instanceof ContactInfo)) {
			this.activity.onContactInfoClick((ContactInfo) item, view, position);
		} else {
			this.activity.onBaseInfoClick((BaseInfo) item, view, position);
		}
	}

	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Every edit searches again with the whole current text, not only the changed part.
		this.activity.doSearch(s.toString());
	}

	private void sendToMessenger() {
		Bundle extras = new Bundle();
		ArrayList jids = this.activity.getSelectedContacts();
		extras.putInt("type", 1);
		Intent intent = new Intent();
		intent.putExtras(extras);
		// This flag asks Android to close activities above an existing instance of the target; the
		// group message path sets no flag.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		MessengerManagerActivity.startNewRoom(this.activity, intent,
				TextUtils.join(",", jids.toArray()),
				System.currentTimeMillis() + "");
		this.activity.finish();
	}

	private void sendToGroupMessenger() {
		Bundle extras = new Bundle();
		ArrayList jids = this.activity.getSelectedContacts();
		extras.putInt("type", 1);
		Intent intent = new Intent();
		intent.putExtras(extras);
		GroupMessageSendActivity.startGroupMessage(this.activity, intent,
				TextUtils.join(",", jids.toArray()),
				System.currentTimeMillis() + "");
		this.activity.finish();
	}

	private void shareFile() {
		this.activity.chooseShareTarget();
	}

	private void forwardContacts() {
		Bundle extras = new Bundle();
		ArrayList jids = this.activity.getSelectedContacts();
		extras.putInt("type", 1);
		extras.putString("jabberForward", TextUtils.join(",", jids.toArray()));
		Intent intent = new Intent();
		intent.putExtras(extras);
		// The caller receives the joined contacts in the jabberForward extra.
		this.activity.setResult(Activity.RESULT_OK, intent);
		// Finishing right after setResult delivers this intent to the calling activity's
		// onActivityResult.
		this.activity.finish();
	}
}
