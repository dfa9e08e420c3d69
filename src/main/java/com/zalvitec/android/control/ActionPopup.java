/*
 * Builds a small dialog in code: a header with an optional icon and the title, a one-pixel
 * divider, and a scrolling column of rows inflated from the caller's layouts. Callers construct
 * it, add rows with one of the addItem overloads, then call show; enabled rows send clicks to
 * onClick. onClick closes the dialog, moves the check mark in check lists and dispatches by owner
 * type and row id. The static fields are shared state that the mail list sets before opening its
 * conversation options, and onConversationOption reads them when a row is clicked.
 */
package com.zalvitec.android.control;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zalvitec.android.activity.mail.MailManagerActivity;
import com.zalvitec.android.activity.mail.MailSearchActivity;
import com.zalvitec.android.activity.addressbook.AddressBookActivity;
import com.zalvitec.android.bizbean.addressbook.ContactInfo;
import com.zalvitec.android.bizbean.mail.MessageInfo;
import com.zalvitec.android.mail.adapter.MailListAdapter;
import com.zalvitec.android.messenger.MessengerManagerActivity;
import com.zalvitec.android.messenger.R;
import com.zalvitec.android.messenger.data.ChatNameStore;
import com.zalvitec.android.messenger.data.ChatSoundSettings;
import com.zalvitec.android.utils.messenger.MessengerUtils;

/**
 * A titled list of choices shown in a dialog. Each item is a row inflated from the given layout;
 * the row takes the item's id, so a click handler tells the items apart by view id as for any
 * other view. A click closes the popup and hands the row to the screen that opened it:
 * <ul>
 * <li>the chat screen gets it in onClickAddOption;</li>
 * <li>the mail and search screens get the item's value as their new sort order;</li>
 * <li>the address book gets the share target;</li>
 * <li>the conversation options of the mail list (option_1 to option_4) act on the row that the
 * static fields below were set for.</li>
 * </ul>
 * Check rows (rows that are Checkable) show as checked the item whose value equals the selected
 * value given to the constructor, and a click moves the check to the clicked item.
 */
public class ActionPopup implements View.OnClickListener {

	/**
	 * The conversation row that the mail list's options popup acts on. MailItemListener sets
	 * these before the popup is built.
	 */
	public static MessageInfo message;
	/**
	 * Static and shared by every popup; nothing here clears them after the popup closes, so a
	 * later options click acts on whatever row was last assigned.
	 */
	public static View anchorView;
	public static Context context;
	public static Activity activity;
	public static MailListAdapter adapter;
	public static int position;

	private final Activity owner;
	private final Dialog dialog;
	private final TextView titleView;
	private final LinearLayout itemContainer;
	/**
	 * Not final: onClick replaces it with the clicked value. A popup built without a selection
	 * leaves it null, which turns off the check handling in onClick.
	 */
	private Integer selectedValue;

	/**
	 * @param iconRes icon shown before the title, or -1 for none
	 * @param selectedValue value of the checked item of a check list, or null
	 */
	public ActionPopup(Activity owner, int iconRes, String title,
			Integer selectedValue) {
		this.owner = owner;
		this.selectedValue = selectedValue;

		LinearLayout frame = new LinearLayout(owner);
		frame.setOrientation(LinearLayout.VERTICAL);
		frame.setBackgroundColor(Color.WHITE);

		LinearLayout header = new LinearLayout(owner);
		header.setOrientation(LinearLayout.HORIZONTAL);
		header.setGravity(Gravity.CENTER_VERTICAL);
		int padding = dp(12);
		header.setPadding(padding, padding, padding, padding);
		// Only positive resource ids add an icon, so both -1 and 0 mean none.
		if (iconRes > 0) {
			ImageView icon = new ImageView(owner);
			icon.setImageResource(iconRes);
			icon.setPadding(0, 0, padding, 0);
			header.addView(icon);
		}
		titleView = new TextView(owner);
		titleView.setTextSize(18);
		titleView.setTextColor(Color.BLACK);
		titleView.setText(title);
		header.addView(titleView);
		frame.addView(header);

		View line = new View(owner);
		line.setBackgroundColor(Color.LTGRAY);
		// A height of 1 is in raw pixels, not dp, so the divider stays one physical pixel thick on
		// every density.
		frame.addView(line, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, 1));

		ScrollView scroll = new ScrollView(owner);
		itemContainer = new LinearLayout(owner);
		itemContainer.setOrientation(LinearLayout.VERTICAL);
		// The rows go into itemContainer inside the ScrollView, so long lists scroll within the
		// dialog.
		scroll.addView(itemContainer);
		frame.addView(scroll);

		dialog = new Dialog(owner);
		// Must come before setContentView, since a Dialog only accepts window features before its
		// content is set.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Touching outside cancels the dialog, and no row click runs then.
		dialog.setCanceledOnTouchOutside(true);
		dialog.setContentView(frame);
	}

	public ActionPopup(Activity owner, String title) {
		this(owner, -1, title, null);
	}

	/**
	 * A popup about one contact: its name is the title, with its avatar before it.
	 */
	public ActionPopup(Activity owner, ContactInfo contact) {
		// A null contact gives an empty title and no avatar.
		this(owner, -1, contact != null ? contact.getName() : "", null);
		if (contact != null) {
			Bitmap avatar = null;
			// Any exception while loading the avatar is treated like a missing one, so the default
			// icon is shown.
			try {
				avatar = MessengerUtils.loadAvatar(owner, contact.getEmail());
			} catch (Exception e) {
				avatar = null;
			}
			ImageView icon = new ImageView(owner);
			if (avatar != null)
				icon.setImageBitmap(avatar);
			else
				icon.setImageResource(R.drawable.icon_avatar);
			// The icon goes in at index 0 of the header, before the title, at 48 dp square.
			icon.setPadding(0, 0, dp(12), 0);
			((ViewGroup) titleView.getParent()).addView(icon, 0,
					new LinearLayout.LayoutParams(dp(48), dp(48)));
		}
	}

	/**
	 * @param value the item's value: a sort order for check lists, else passed as the row's tag
	 * @param enabled whether the row can be clicked
	 */
	public void addItem(String text, int id, int layout, Object value,
			boolean enabled) {
		View row = inflateRow(layout, id, enabled);
		// The first TextView found depth-first gets the text; a row without one keeps its layout's
		// text.
		TextView label = findText(row);
		if (label != null)
			label.setText(text);
		row.setTag(value);
		Checkable check = findCheckable(row);
		// A value of 2 with selectedValue 2 starts checked; a String "2" does not, since equals
		// also compares the type.
		if (check != null)
			check.setChecked(value != null && value.equals(selectedValue));
		itemContainer.addView(row);
	}

	/**
	 * A row about one contact, as in the list of a group chat's participants.
	 */
	public void addItem(int id, int layout, ContactInfo info, boolean enabled) {
		View row = inflateRow(layout, id, enabled);
		row.setTag(info);
		if (info != null) {
			// The named text view is preferred, else the first TextView; the name falls back to
			// the email when the contact has none.
			TextView name = (TextView) row.findViewById(R.id.item_name_text);
			if (name == null)
				name = findText(row);
			if (name != null)
				name.setText(info.getName() != null ? info.getName() : info.getEmail());
			TextView status = (TextView) row.findViewById(R.id.item_status_text);
			if (status != null)
				status.setText(info.getStatusMsg());
			ImageView statusIcon = (ImageView) row.findViewById(R.id.item_win_status);
			if (statusIcon != null)
				statusIcon.setImageResource(MessengerUtils.getStatusIcon(info.getStatus()));
			View avatar = row.findViewById(R.id.chat_avatar_layout);
			// Only an AvatarView gets the jid; any other view under that id is left as inflated.
			if (avatar instanceof com.zalvitec.android.control.messenger.AvatarView)
				((com.zalvitec.android.control.messenger.AvatarView) avatar)
						.setJid(info.getEmail());
			View delete = row.findViewById(R.id.item_delete_btn);
			// The layout's delete button is hidden in every row built here.
			if (delete != null)
				delete.setVisibility(View.GONE);
		}
		// A null info still adds the row, with a null tag and the layout's default content.
		itemContainer.addView(row);
	}

	/**
	 * A row for one jid, as under a contact's popup.
	 */
	public void addItem(int layout, String jid, boolean enabled) {
		// With View.NO_ID and a String tag, only the MessengerManagerActivity branch of onClick
		// does anything with this row.
		View row = inflateRow(layout, View.NO_ID, enabled);
		row.setTag(jid);
		TextView label = findText(row);
		// The jid is written only when the layout left the label empty, so a label preset by the
		// layout is kept.
		if (label != null && (label.getText() == null || label.getText().length() == 0))
			label.setText(jid);
		itemContainer.addView(row);
	}

	public void setTitle(String title) {
		titleView.setText(title);
	}

	public void show() {
		// A finishing activity can no longer host the dialog window, so nothing is shown then.
		if (!owner.isFinishing())
			dialog.show();
	}

	public void dismiss() {
		if (dialog.isShowing())
			dialog.dismiss();
	}

	@Override
	public void onClick(View row) {
		// Closes first, so every branch below runs with the popup already gone, including those
		// that open another dialog.
		dismiss();
		Object value = row.getTag();
		// Needs both an Integer tag and a popup built with a selection. With selectedValue 1, a
		// click on the row tagged 3 unchecks row 1 and checks row 3; the new marks are seen only
		// if this same popup is shown again.
		if (value instanceof Integer && selectedValue != null) {
			selectedValue = (Integer) value;
			for (int i = 0; i < itemContainer.getChildCount(); i++) {
				View other = itemContainer.getChildAt(i);
				Checkable check = findCheckable(other);
				if (check != null)
					check.setChecked(selectedValue.equals(other.getTag()));
			}
		}
		int id = row.getId();
		// Order matters: a MessengerManagerActivity owner receives every click, option ids
		// included, before the conversation options are tried.
		if (owner instanceof MessengerManagerActivity) {
			((MessengerManagerActivity) owner).onClickAddOption(row);
		} else if (id == R.id.option_1 || id == R.id.option_2
				|| id == R.id.option_3 || id == R.id.option_4) {
			onConversationOption(id);
		} else if (owner instanceof MailSearchActivity && value instanceof Integer) {
			((MailSearchActivity) owner).setAlignment((Integer) value);
		} else if (owner instanceof MailManagerActivity && value instanceof Integer) {
			((MailManagerActivity) owner).setSortType((Integer) value);
		} else if (owner instanceof AddressBookActivity) {
			// Other ids under an AddressBookActivity owner do nothing.
			if (id == R.id.share_file_via_chat)
				((AddressBookActivity) owner).initShareData();
			else if (id == R.id.share_file_via_group)
				((AddressBookActivity) owner).shareToGroupChat();
		}
	}

	/**
	 * Enter, rename, leave or mute the conversation of the mail list row set in the static
	 * fields. Nothing happens when no row was set.
	 */
	private void onConversationOption(int id) {
		// row and chatKey are fixed here, but the rename listener reads the static activity and
		// adapter again when OK is pressed.
		final MessageInfo row = message;
		// Nothing happens unless both message and activity were set beforehand.
		if (row == null || activity == null)
			return;
		final String chatKey = row.getChatKey();
		if (id == R.id.option_1) {
			Intent intent = new Intent();
			// mesId is passed as the jid; room carries chatKey only for group chats and is null
			// otherwise.
			intent.putExtra("jid", row.getMesId());
			intent.putExtra("room", row.isGroupChat() ? chatKey : null);
			intent.setClass(activity, MessengerManagerActivity.class);
			activity.startActivity(intent);
		} else if (id == R.id.option_2) {
			final EditText input = new EditText(activity);
			input.setText(row.getSubject());
			new AlertDialog.Builder(activity)
					.setTitle(R.string.acc_option_rename_chatting)
					.setView(input)
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface d, int which) {
									// The name is stored under chatKey, and the adapter is
									// refreshed so the list shows it.
									new ChatNameStore(activity).saveName(input
											.getText().toString(), chatKey);
									if (adapter != null)
										adapter.notifyDataSetChanged();
								}
							})
					.setNegativeButton(android.R.string.cancel, null).show();
		} else if (id == R.id.option_4) {
			ChatSoundSettings settings = new ChatSoundSettings(activity);
			// Flips the stored sound setting of this chat only.
			settings.setSoundOn(chatKey, !settings.isSoundOn(chatKey));
			if (adapter != null)
				adapter.notifyDataSetChanged();
		} else if (id == R.id.option_3) {
			// Deleting is handed to adapter.host.confirmDelete; without an adapter or host the
			// click does nothing.
			if (adapter != null && adapter.host != null)
				adapter.host.confirmDelete(row);
		}
	}

	private View inflateRow(int layout, int id, boolean enabled) {
		// Inflating against itemContainer with attachToRoot false gives the row LinearLayout
		// params from its layout file without adding it; each addItem adds the row after filling
		// it in.
		View row = LayoutInflater.from(owner).inflate(layout, itemContainer, false);
		row.setId(id);
		row.setEnabled(enabled);
		// Disabled rows get no click listener, so they never reach onClick.
		if (enabled)
			row.setOnClickListener(this);
		return row;
	}

	private static TextView findText(View view) {
		// Searches depth-first in pre-order; a Button, EditText or CheckBox is a TextView too, so
		// if one comes first it gets the label.
		if (view instanceof TextView)
			return (TextView) view;
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				TextView found = findText(group.getChildAt(i));
				if (found != null)
					return found;
			}
		}
		return null;
	}

	private static Checkable findCheckable(View view) {
		// Returns the first Checkable in the same depth-first order, or null when the row has
		// none, which addItem and onClick treat as a plain row.
		if (view instanceof Checkable)
			return (Checkable) view;
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				Checkable found = findCheckable(group.getChildAt(i));
				if (found != null)
					return found;
			}
		}
		return null;
	}

	private int dp(int value) {
		// Adds 0.5 before truncating, to round to the nearest pixel: dp(12) at density 2.625 is
		// 31.5 + 0.5 = 32.
		return (int) (value * owner.getResources().getDisplayMetrics().density + 0.5F);
	}
}
