/*
 * Handles the chat screen's input for one MessengerManagerActivity and jid: taps on toolbar, tab
 * bar and compose controls, text changes, list scrolling, long presses and load-more requests are
 * forwarded to activity methods. The rename dialog and the sound toggle are handled here, saving
 * the chat name through ChatNameStore and the sound flag through ChatSoundSettings. Both are keyed
 * by the activity's current jid, not the one given to the constructor. The public static fields
 * belong to the class, so every instance and any other code reading them share the same values.
 */
package com.zalvitec.android.common.chat;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalvitec.android.activity.addressbook.AddressBookActivity;
import com.zalvitec.android.control.FooterBar;
import com.zalvitec.android.messenger.MessengerManagerActivity;
import com.zalvitec.android.messenger.R;
import com.zalvitec.android.messenger.data.ChatNameStore;
import com.zalvitec.android.messenger.data.ChatSoundSettings;
import com.zalvitec.android.view.ListLoadMoreListener;

public class MessengerChatListener implements TextWatcher, View.OnClickListener,
		View.OnFocusChangeListener, View.OnKeyListener, AbsListView.OnScrollListener,
		AdapterView.OnItemLongClickListener, ListLoadMoreListener {

	/**
	 * Static, so a value set here is seen by every instance and outlives this listener.
	 */
	public static String chatTitle;

	private MessengerManagerActivity activity;
	private String jid;

	public static Activity currentActivity;

	private ChatSoundSettings soundSettings;
	public static int[] tabIcons;
	public static String[] tabLabels;

	public static int unreadCount = 0;

	public MessengerChatListener(MessengerManagerActivity activity, String jid) {
		this.activity = activity;
		this.jid = jid;
		this.soundSettings = new ChatSoundSettings(activity);

	}

	/* changes chatname for current chat and updates ui label in toolbar */
	private void renameConversation(String name) {
		// The name is stored under the chat's current jid (a group's member list changes as
		// members join), and the toolbar title is set directly rather than reloaded.
		ChatNameStore store = new ChatNameStore(activity);
		store.saveName(name, activity.jid);
		TextView chatTitle = (TextView) activity
				.findViewById(R.id.mess_manager_chat_title);
		chatTitle.setText(name);
	}

	/* displays alert when user want to change chatname for current chat */
	public void showRenameDialog() {
		AlertDialog.Builder alert = new AlertDialog.Builder(activity);

		alert.setTitle("Change Conversation Name");

		// Set an EditText view to get user input
		final EditText input = new EditText(activity);
		alert.setView(input);

		// The entered text is passed to renameConversation as typed; it is not trimmed or checked
		// for being empty here.
		alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				String name = input.getText().toString();
				renameConversation(name);
			}
		});

		alert.setNegativeButton("Cancel",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// no op
					}
				});

		alert.show();
	}

	public void afterTextChanged(Editable sequence) {
		EditText composeMessageText = (EditText) activity
				.findViewById(R.id.mess_manager_chat_edit_text);
		// attach the key listener once some text has been entered
		if (composeMessageText.getText().length() >= 1) {
			composeMessageText.setOnKeyListener(this);
		}
	}

	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {

	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.mess_manager_chat_title:
			activity.showParticipants();
			break;

		case R.id.mail_list_mailbox_btn:
			activity.openCloseMenu(null);
			break;

		case R.id.mess_manager_chat_image:
			activity.onBackPressed();
			break;
		case R.id.mess_manager_win_status_reminder:
			activity.toggleNotifications();
			break;

		case R.id.mess_manager_show_tab_btn:
			activity.toggleTabBar(jid);
			break;

		// The send button's visibility decides what this control does: if the button is visible,
		// the typed text is sent; otherwise the send menu opens.
		case R.id.mess_manager_chat_add_layout:
			if (activity.findViewById(R.id.mess_manager_chat_send_btn)
					.getVisibility() == View.VISIBLE) {
				activity.sendTypedMessage();
			} else {
				activity.showSendMenu();
			}
			break;
		case R.id.tab_photo:
			activity.openPhotoManager();
			break;
			
		case R.id.tab_invite:
			AddressBookActivity.start(activity);
			break;

		case R.id.tab_sound_on_off:
			toggleSound(FooterBar.soundTab);
			break;
		case R.id.tab_rename:
			showRenameDialog();
			break;
		case R.id.tab_exit:
			activity.showDeleteDialog();
			break;
		case R.id.mess_manager_chat_emoticon_layout:
			activity.toggleEmoticonPopup();
			break;
		// A tap on the compose field hides the keyboard if the activity finds it necessary, and it
		// closes the emoticon popup.
		case R.id.mess_manager_chat_edit_text:
			activity.hideKeyboardIfNeeded();
			activity.dismissEmoticonPopup();
			break;
		default:
			break;
		}
	}

	// enables/disables sound as well as updates label for corresponding tab
	public synchronized void toggleSound(RelativeLayout tabView) {

		// The current state is read from the tab's label: if the label equals the sound-on string,
		// sound is switched off, and any other text switches it on. In both cases the saved
		// setting, the tab icon and the toolbar icon are updated to match.
		TextView soundOnOffTextview = (TextView) tabView
				.findViewById(R.id.textViewTab);
		ImageView soundOnOffImage = (ImageView) tabView
				.findViewById(R.id.imageSoundOnOff);
		
		// handles sound enabling/disabling
		if (soundOnOffTextview.getText().toString().equals(activity.getString(R.string.tab_sound_on))) {
			soundOnOffTextview.setText(activity.getString(R.string.tab_sound_off));
			this.soundSettings.setSoundOn(activity.jid, false);
			soundOnOffImage.setImageResource(R.drawable.icon_sound_off);	
			ImageView soundImageView = (ImageView) activity.findViewById(R.id.mess_manager_win_status_reminder);	
			soundImageView.setImageResource(R.drawable.sound_off);
			// The tab's width is set to FooterBar.tabWidth and its height to its current on-screen
			// height, so the size is held fixed instead of following the new label.
			tabView.getLayoutParams().width = FooterBar.tabWidth;
			tabView.getLayoutParams().height = tabView.getHeight();		
			
		} else {
			soundOnOffTextview.setText(activity.getString(R.string.tab_sound_on));
			this.soundSettings.setSoundOn(activity.jid, true);
			soundOnOffImage.setImageResource(R.drawable.icon_sound_on);
			ImageView soundImageView = (ImageView) activity.findViewById(R.id.mess_manager_win_status_reminder);	
			soundImageView.setImageResource(R.drawable.sound_on);
			tabView.getLayoutParams().width = FooterBar.tabWidth;
			tabView.getLayoutParams().height = tabView.getHeight();
						
		}

	}

	public void onFocusChange(View v, boolean hasFocus) {
	}

	/**
	 * Returning false leaves the long press unconsumed, so the list's own long-click handling can
	 * still run after the message is selected.
	 */
	public boolean onItemLongClick(AdapterView<?> parent, View v, int pos,
			long id) {
		activity.selectMessageAt(pos);
		return false;
	}

	/**
	 * Returning false lets every key event through to the field's default handling;
	 * afterTextChanged attaches this listener.
	 */
	public boolean onKey(View v, int code, KeyEvent e) {
		return false;
	}

	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

	}

	public void onScrollStateChanged(AbsListView view, int scrollState) {
		activity.setScrollState(scrollState);
	}

	/**
	 * Each edit passes the current text to the activity, which updates the send button from it.
	 */
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		activity.updateSendButton(s);
	}

	/**
	 * completeRefresh is called only after loadMessages returns.
	 */
	public void onLoadMore(AbsListView view) {
		activity.loadMessages();
		activity.completeRefresh();
	}

}
