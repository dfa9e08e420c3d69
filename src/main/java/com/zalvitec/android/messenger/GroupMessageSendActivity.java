/*
 * onCreate reads the recipients from the "jid" extra and wires the buttons and text field to one
 * GroupChatClickListener. It then binds DubuMessengerService through GroupSendServiceConnection,
 * using the room id or the joined recipients as the intent data. sendMessage, addRecipient,
 * toggleEmoticons and onEditFocusChanged are public entry points and are not called from within
 * this class. chatSession, the keyboard heights and the preference editor are package-private
 * fields, reachable by the listener and connection classes built here with this activity. Sending
 * does nothing until chatSession is set.
 */
package com.zalvitec.android.messenger;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zalvitec.android.activity.BaseActivity;
import com.zalvitec.android.activity.addressbook.AddressBookActivity;
import com.zalvitec.android.common.chat.GroupChatClickListener;
import com.zalvitec.android.control.EmoticonPanel;
import com.zalvitec.android.messenger.chat.ChatSession;
import com.zalvitec.android.messenger.service.DubuMessengerService;
import com.zalvitec.android.utils.ActivityUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Sends one message to several contacts, each getting it in the one-to-one chat with this user.
 * The contacts come from the address book (the "jid" extra, comma-separated) and more can be
 * added with the add button, which picks them in the address book. The emoticon panel takes the
 * place of the soft keyboard, at the keyboard's measured height.
 */
public class GroupMessageSendActivity extends BaseActivity {

	/**
	 * Request code of the address book pick; the same one AddressBookActivity.startForward uses.
	 */
	private static final int REQUEST_ADD_RECIPIENT = 2;

	/**
	 * Null until set from outside this class, and cleared in onDestroy. sendMessage sends nothing
	 * while it is null.
	 */
	ChatSession chatSession;

	int keyboardOffset;

	/**
	 * Computed once in onCreate: rotations of 90 and 270 count as landscape, and 0 and 180 count
	 * as portrait.
	 */
	boolean isLandscape;

	/**
	 * A value of 0 or less means no height is known yet. setEmoticonVisibility then tries the
	 * stored preference for the orientation.
	 */
	int landscapeKeyboardHeight;

	int portraitKeyboardHeight;

	SharedPreferences.Editor preferencesEditor;

	/**
	 * 1 while the emoticon panel was opened with the emoticon button, 0 otherwise. A keyboard
	 * height change hides the panel only in mode 0.
	 */
	int emoticonMode = 0;

	private SharedPreferences preferences;

	/**
	 * Trimmed jids in the order they were added, with no duplicates; addRecipients maintains this.
	 */
	private List<String> recipients = new ArrayList<String>();

	private String roomId;

	private Intent serviceIntent;

	private ServiceConnection serviceConnection;

	/**
	 * Makes sure the EmoticonPanel is built at most once, the first time the panel is shown.
	 */
	private boolean emoticonsBuilt;

	/**
	 * @param jids the recipients, comma-separated
	 * @param roomId an id for this send
	 */
	public static void startGroupMessage(Activity activity, Intent intent,
			String jids, String roomId) {
		// onCreate reads these extras back under the same keys.
		intent.putExtra("jid", jids);
		intent.putExtra("room", roomId);
		intent.setClass(activity, GroupMessageSendActivity.class);
		activity.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_group_message_send);

		Intent intent = getIntent();
		// A missing or blank extra leaves the list empty, and sendMessage then sends nothing until
		// recipients are added.
		addRecipients(intent.getStringExtra("jid"));
		this.roomId = intent.getStringExtra("room");

		this.preferences = getSharedPreferences("myPref", MODE_PRIVATE);
		this.preferencesEditor = this.preferences.edit();
		int rotation = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay().getRotation();
		this.isLandscape = (rotation != Surface.ROTATION_0) && (rotation != Surface.ROTATION_180);

		GroupChatClickListener listener = new GroupChatClickListener(this);
		findViewById(R.id.cancel_btn).setOnClickListener(listener);
		findViewById(R.id.send_btn).setOnClickListener(listener);
		findViewById(R.id.add_btn).setOnClickListener(listener);
		findViewById(R.id.emoticon_btn).setOnClickListener(listener);
		findViewById(R.id.mess_manager_chat_edit_text).setOnFocusChangeListener(listener);

		LinearLayout root = (LinearLayout) findViewById(R.id.group_message_send_root);
		root.getViewTreeObserver().addOnGlobalLayoutListener(
				new GroupSendKeyboardListener(this, root));

		showRecipients();

		// For example, with a blank room id and recipients a@x and b@y, the data is "a@x,b@y".
		String data = !StringUtils.isBlank(this.roomId) ? this.roomId
				: TextUtils.join(",", this.recipients);
		this.serviceIntent = new Intent(this, DubuMessengerService.class);
		this.serviceIntent.setAction("com.zalvitec.android.messenger.XMPPSERVICE");
		this.serviceIntent.setData(Uri.parse(data));
		this.serviceConnection = new GroupSendServiceConnection(this);
		bindService(this.serviceIntent, this.serviceConnection, BIND_AUTO_CREATE);
	}

	@Override
	protected void onDestroy() {
		try {
			// unbindService throws IllegalArgumentException when the service is not bound.
			// Catching it lets destruction finish.
			unbindService(this.serviceConnection);
		} catch (IllegalArgumentException e) {
			Log.e(GroupMessageSendActivity.class.getSimpleName(), "Service wasn't bound!");
		}
		this.chatSession = null;
		super.onDestroy();
	}

	/**
	 * Sends the typed text, as HTML, to every recipient. Blank text sends nothing.
	 */
	public void sendMessage() {
		EditText edit = (EditText) findViewById(R.id.mess_manager_chat_edit_text);
		// The blank check uses the trimmed plain text, but the HTML form of the field is what gets
		// sent.
		String plain = StringUtils.trimToEmpty(edit.getText().toString());
		if (StringUtils.isBlank(plain) || this.recipients.isEmpty())
			return;
		String html = Html.toHtml(edit.getText());
		// replaceAll takes a regex, so the leading dot of the pattern matches any character.
		html = StringUtils.trimToEmpty(html.replaceAll("./images/editor", "ept_ea4cfbc2"));
		// Checked after the HTML is built. When not connected, the return leaves the typed text in
		// the field, because the field is cleared only after sending.
		if (this.chatSession == null) {
			Log.e(GroupMessageSendActivity.class.getSimpleName(), "not connected, nothing sent");
			return;
		}
		for (String jid : this.recipients)
			this.chatSession.sendMessage(jid, html);
		edit.setText("");
	}

	/**
	 * Picks more recipients in the address book; they come back in onActivityResult.
	 */
	public void addRecipient() {
		AddressBookActivity.startForward(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled picks and other request codes are ignored. The "jabberForward" extra is parsed
		// the same way as "jid".
		if (requestCode == REQUEST_ADD_RECIPIENT && resultCode == RESULT_OK
				&& data != null) {
			addRecipients(data.getStringExtra("jabberForward"));
			showRecipients();
		}
	}

	private void addRecipients(String jids) {
		if (StringUtils.isBlank(jids))
			return;
		// For example, " a@x, ,a@x,b@y" yields a@x and b@y: blank parts are skipped and a repeated
		// jid is added once.
		for (String jid : jids.split(",")) {
			jid = jid.trim();
			if (jid.length() > 0 && !this.recipients.contains(jid))
				this.recipients.add(jid);
		}
	}

	private void showRecipients() {
		List<String> names = new ArrayList<String>();
		// Each jid is shown by its getNameForJid result, joined with ", ".
		for (String jid : this.recipients)
			names.add(getNameForJid(jid));
		((TextView) findViewById(R.id.group_send_recipients)).setText(TextUtils
				.join(", ", names));
	}

	public void toggleEmoticons() {
		View panel = findViewById(R.id.messenger_compose_emoticon_content);
		// The action depends on the panel's current visibility: an open panel is closed, and a
		// hidden one is opened in mode 1.
		if (panel.getVisibility() == View.VISIBLE) {
			this.emoticonMode = 0;
			setEmoticonVisibility(View.GONE);
		} else {
			this.emoticonMode = 1;
			setEmoticonVisibility(View.VISIBLE);
		}
	}

	/**
	 * Shows the panel in place of the keyboard, at the keyboard height stored for the current
	 * orientation, or hides it.
	 */
	public void setEmoticonVisibility(int visibility) {
		ScrollView panel = (ScrollView) findViewById(R.id.messenger_compose_emoticon_content);
		if (visibility == View.VISIBLE) {
			if (!this.emoticonsBuilt) {
				new EmoticonPanel(this,
						(LinearLayout) findViewById(R.id.group_send_emoticon_ctn));
				this.emoticonsBuilt = true;
			}
			int keyboardHeight;
			if (this.isLandscape) {
				// The stored height is read only when the cached one is 0 or less. These keys must
				// match exactly, as spelled, whatever code writes the preferences.
				if (this.landscapeKeyboardHeight <= 0)
					this.landscapeKeyboardHeight = this.preferences.getInt(
							"landcape_keyboard_size", 0);
				keyboardHeight = this.landscapeKeyboardHeight;
			} else {
				if (this.portraitKeyboardHeight <= 0)
					this.portraitKeyboardHeight = this.preferences.getInt(
							"portrait_keyboard_sise", 0);
				keyboardHeight = this.portraitKeyboardHeight;
			}
			ViewGroup.LayoutParams params = panel.getLayoutParams();
			// With no known height, the panel falls back to WRAP_CONTENT.
			params.height = keyboardHeight > 0 ? keyboardHeight
					: ViewGroup.LayoutParams.WRAP_CONTENT;
			panel.setLayoutParams(params);
			// ADJUST_PAN keeps the window from resizing while the keyboard is hidden and the panel
			// holds its place. Hiding the panel restores ADJUST_RESIZE.
			getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
			ActivityUtils.hideKeyboard(this);
		} else {
			getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		}
		// The visibility is applied last, after the height and input mode are set.
		panel.setVisibility(visibility);
	}

	/**
	 * Typing in the text field closes the emoticon panel.
	 */
	public void onEditFocusChanged(boolean hasFocus) {
		// Losing focus changes nothing; only gaining focus closes the panel.
		if (hasFocus) {
			this.emoticonMode = 0;
			setEmoticonVisibility(View.GONE);
		}
	}

	@Override
	public void onBackPressed() {
		View panel = findViewById(R.id.messenger_compose_emoticon_content);
		// An open panel is closed on the first back press, and only a second press leaves the
		// activity.
		if (panel != null && panel.getVisibility() == View.VISIBLE) {
			this.emoticonMode = 0;
			setEmoticonVisibility(View.GONE);
		} else {
			super.onBackPressed();
		}
	}
}
