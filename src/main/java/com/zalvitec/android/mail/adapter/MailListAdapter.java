/*
 * Shows a list of MessageInfo items as conversation rows, each with a name, preview text, date
 * label, avatar, presence icons, unread badge and sound icon. The rows live in the synchronized
 * messages list. Background work hands new lists to postListUpdate or postCopiedListUpdate, which
 * run update tasks on the activity's UI thread. Seen, star and selection changes find the stored
 * messages, change them in place and call notifyDataSetChanged. getView reuses row views through a
 * MailItemListener holder, which also handles row taps outside the search screen.
 */
package com.zalvitec.android.mail.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalvitec.android.activity.BaseActivity;
import com.zalvitec.android.activity.mail.MailListController;
import com.zalvitec.android.activity.mail.MailSearchActivity;
import com.zalvitec.android.bizbean.mail.AccountInfo;
import com.zalvitec.android.bizbean.mail.MessageInfo;
import com.zalvitec.android.format.DateFormatter;
import com.zalvitec.android.control.ActionPopup;
import com.zalvitec.android.control.messenger.AvatarView;
import com.zalvitec.android.messenger.DubuMessengerApplication;
import com.zalvitec.android.messenger.R;
import com.zalvitec.android.messenger.data.ChatNameStore;
import com.zalvitec.android.messenger.data.ChatSoundSettings;
import com.zalvitec.android.messenger.model.PresenceMode;
import com.zalvitec.android.utils.messenger.MessengerUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class MailListAdapter extends BaseAdapter {
	public static boolean searching = false;
	/**
	 * Wrapped with Collections.synchronizedList, so any iteration must hold the list's own lock,
	 * as the lookups below do.
	 */
	public List messages = Collections.synchronizedList(new ArrayList());
	public MailListController host;
	public Context context;
	protected LayoutInflater inflater;
	protected MailListAdapter self;
	ChatSoundSettings soundSettings = null;

	private BaseActivity activity;
	private String hourFormat;
	private AccountInfo accountInfo;
	private ChatNameStore chatNameStore = null;
	/**
	 * Captured once when the adapter is built and used as the reference day for every date label.
	 */
	private Calendar today = Calendar.getInstance();
	/**
	 * Scratch calendar reused by bindView; each bind resets it from the message time before
	 * comparing.
	 */
	private Calendar itemDate = Calendar.getInstance();

	/**
	 * The inflater comes from the controller's activity. The hour format and account are read once
	 * here, so later changes to them appear only in a new adapter.
	 */
	public MailListAdapter(MailListController controller, Context context, BaseActivity activity) {
		self = this;
		this.context = context;
		this.host = controller;
		this.activity = activity;
		this.inflater = (LayoutInflater) controller.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		soundSettings = new ChatSoundSettings(this.context);
		chatNameStore = new ChatNameStore(this.context);
		accountInfo = DubuMessengerApplication.getMessengerInstance().getAccount();
		hourFormat = DubuMessengerApplication.getMessengerInstance().getMailSettings().getHourFormat();
	}

	/**
	 * Leaves host, inflater and the settings unset; getView, isEnabled and the post methods rely
	 * on them.
	 */
	public MailListAdapter() {
	}

	@Override
	public int getCount() {
		return messages.size();
	}

	@Override
	public Object getItem(int position) {
		return getMessageAt(position);
	}

	@Override
	public long getItemId(int position) {
		MessageInfo msg = getMessageAt(position);
		// The list id is the message uid, or 0 when the position holds no message.
		long id = msg != null ? msg.getUid().longValue() : 0L;
		return id;
	}

	@Override
	public boolean isEnabled(int position) {
		Log.i("Dubu Mail Search", "isEnable Adapter");
		// A tap is swallowed while an overlay is open. On the search screen with
		// MailSearchActivity.active set, it calls clearSearchFlag; elsewhere it collapses an
		// expanded rate list. In both cases the row reports itself disabled.
		if (host.getActivity() instanceof MailSearchActivity) {
			if (MailSearchActivity.active) {
				host.clearSearchFlag();
				return false;
			}
		} else if (MailListController.rateListExpanded) {
			host.toggleRateList();
			return false;
		}

		return super.isEnabled(position);
	}

	private void bindView(final int position, View view, MailItemListener holder, MessageInfo msg) {

		holder.idText.setText(String.valueOf(msg.id));
		holder.uidText.setText(String.valueOf(msg.uid));

		// An empty subject is replaced on the message object itself with the account full name,
		// and its mesId with the account user name, which also changes the avatar set below.
		if (msg.getSubject() == null || msg.getSubject().equals("")) {
			msg.setSubject(accountInfo.getFullName());
			msg.setMesId(accountInfo.getUserName());
		}

		// get name of chat to show on screen
		String chatName = null;
		if (chatNameStore == null) {
			chatNameStore = new ChatNameStore(context);
		}
		chatName = chatNameStore.getName(msg.getChatKey());
		// if a chat name is saved, just show it
		if (chatName != null && chatName.length() > 0) {
			// A saved chat name comes first, then the subject. The no-subject text appears only
			// when the account full name filled in above was itself empty.
			holder.nameText.setText(chatName);
		} else {
			if (msg.getSubject() != null && !msg.getSubject().equals("")) {
				holder.nameText.setText(msg.subject);
			} else {
				holder.nameText.setText(R.string.general_no_subject);
			}
		}

		if (StringUtils.isBlank(msg.htmlContent)) {
			holder.statusText.setText(msg.textContent);
		} else {
			holder.statusText.setText(msg.htmlSpanned);
		}

		holder.dateText.setText(msg.dtStr);
		// Resetting itemDate here undoes any one-day shift a previous bind applied.
		itemDate.setTimeInMillis(msg.getDate());

		if (today.get(Calendar.YEAR) == itemDate.get(Calendar.YEAR) && today.get(Calendar.MONTH) == itemDate.get(Calendar.MONTH)
				&& today.get(Calendar.DATE) == itemDate.get(Calendar.DATE)) {
			holder.dateText.setText(DateFormatter.format(itemDate.getTime(), hourFormat));
		} else {
			// Moving the item one day forward and landing on today marks yesterday. A message from
			// the previous evening, shifted one day, matches today and shows the yesterday text;
			// older ones show dtStr.
			itemDate.add(Calendar.DATE, 1);
			if (today.get(Calendar.YEAR) == itemDate.get(Calendar.YEAR) && today.get(Calendar.MONTH) == itemDate.get(Calendar.MONTH)
					&& today.get(Calendar.DATE) == itemDate.get(Calendar.DATE)) {
				holder.dateText.setText(R.string.yesterday);
			} else {
				holder.dateText.setText(msg.getDtStr());
			}
		}

		holder.avatarView.setJid(msg.getMesId());
		// All three presence icons are hidden first because the row view may be recycled from
		// another message.
		holder.winStatusIcon.setVisibility(View.GONE);
		holder.webStatusIcon.setVisibility(View.GONE);
		holder.mobileStatusIcon.setVisibility(View.GONE);

		if (msg.isGroupChat()) {
			holder.groupImageLayout.setVisibility(View.VISIBLE);
			holder.groupCountText.setText(msg.getNumParticipant() + "");
		} else {

			holder.groupImageLayout.setVisibility(View.GONE);
			// One-to-one chats show the mobile and web icons only when that presence isn't
			// offline, and always show the main status icon.
			if (msg.getStatusMobile() != PresenceMode.offline.ordinal()) {
				holder.mobileStatusIcon.setVisibility(View.VISIBLE);
			}
			if (msg.getStatusWeb() != PresenceMode.offline.ordinal()) {
				holder.webStatusIcon.setVisibility(View.VISIBLE);
			}
			holder.winStatusIcon.setVisibility(View.VISIBLE);
			holder.winStatusIcon.setImageResource(MessengerUtils.getStatusIcon(msg.getStatus()));
		}

		// The unread badge is hidden only for the exact string 0.
		if (!"0".equals(msg.getNumUreadStr())) {
			holder.unreadCountText.setText(msg.getNumUreadStr());
			holder.unreadLayout.setVisibility(View.VISIBLE);
		} else {
			holder.unreadLayout.setVisibility(View.GONE);
		}

		String chatKey = msg.getChatKey();
		boolean soundOn = soundSettings.isSoundOn(chatKey);

		// defaultFontSize picks the sound icon style. At 1 only muted chats show the sound-off
		// icon; at 0 only unmuted chats show the sound-on icon.
		if (DubuMessengerApplication.defaultFontSize == 1) {
			if (soundOn) {
				holder.soundIcon.setVisibility(View.GONE);
			} else {
				holder.soundIcon.setVisibility(View.VISIBLE);
				holder.soundIcon.setImageResource(R.drawable.sound_off);
			}
		} else if (DubuMessengerApplication.defaultFontSize == 0) {
			if (soundOn) {
				holder.soundIcon.setVisibility(View.VISIBLE);
				holder.soundIcon.setImageResource(R.drawable.sound_on);
			} else {
				holder.soundIcon.setVisibility(View.GONE);
			}
		}
		// Recorded on the holder, which getView registers as the row's click and long-click
		// listener.
		holder.position = position;
	}

	public MessageInfo getMessageAt(int pos) {
		// A position at or past the end returns null; a negative position throws inside the try
		// and also returns null.
		try {
			synchronized (this.messages) {
				if (pos < this.messages.size()) {
					return (MessageInfo) this.messages.get(pos);
				}
			}
		} catch (Exception e) {
		}
		return null;
	}

	public MessageInfo findMessage(MessageInfo msg) {
		synchronized (this.messages) {
			// Linear scan using equals; null entries and entries whose equals throws are skipped,
			// and null is returned when nothing matches.
			for (Iterator iterator = this.messages.iterator(); iterator.hasNext();) {
				MessageInfo lmsg = (MessageInfo) iterator.next();

				if (lmsg == null) {
					continue;
				}

				try {
					if (lmsg.equals(msg)) {
						return lmsg;
					}
				} catch (Exception ex) {
					Log.e("Dubu Mail List Adapter", ex.getMessage(), ex);
				}
			}
			return null;
		}
	}

	/**
	 * A null id matches nothing; otherwise the first stored message whose Long id equals it is
	 * returned.
	 */
	public MessageInfo findMessageById(Long id) {
		if (id == null) {
			return null;
		}
		synchronized (this.messages) {
			for (Iterator iterator = this.messages.iterator(); iterator.hasNext();) {
				MessageInfo msg = (MessageInfo) iterator.next();

				if (msg == null) {
					continue;
				}

				if (msg.getId().equals(id)) {
					return msg;
				}
			}
			return null;
		}
	}

	public void copyMessage(MessageInfo srcMsg, MessageInfo dstMsg) {
		dstMsg.copyValue(srcMsg);
	}

	public void showError(String message) {

		try {
			host.loadFolder(message);
			host.refreshAndReset();
		} catch (Exception ex) {
			Log.e("Dubu Mail List", ex.getMessage(), ex);
		}

	}

	public void setMessages(List msgs) {
		// The list is replaced unless both the current and the new list are empty. With 3 stored
		// and 0 new, the sizes differ, so the list is cleared.
		if ((this.messages.size() != msgs.size()) || (msgs.size() != 0)) {

			this.messages.clear();
			this.messages.addAll(msgs);
			this.notifyDataSetChanged();
		}
	}

	public void setSeenStatus(List msgs, int seenStatus) {
		for (Iterator iterator = msgs.iterator(); iterator.hasNext();) {
			MessageInfo msg = ((MessageInfo) iterator.next());
			// Each given message is resolved to its stored copy, so the flag lands on the object
			// the rows display.
			msg = findMessage(msg);
			msg.setSeen(seenStatus == 1 ? true : false);
		}

		this.notifyDataSetChanged();
	}

	public void postListUpdate(List msgs, boolean clearList, boolean isDeletedList) {
		// Hands the list to MailListUpdateTask on the UI thread, along with isDeletedList.
		host.getActivity().runOnUiThread(new MailListUpdateTask(this, msgs, isDeletedList));
	}

	public void selectAll(boolean isSelect) {
		for (Iterator iterator = this.messages.iterator(); iterator.hasNext();) {
			MessageInfo msg = (MessageInfo) iterator.next();
			msg.setSelected(isSelect);
		}

		this.notifyDataSetChanged();
	}

	public void removeMessages(List msgs) {
		// The rows are removed first, then the controller processes the same list.
		removeFromList(msgs);
		host.processMessages(msgs);
	}

	public void setStarStatus(List msgs, int starStatus) {
		for (Iterator iterator = msgs.iterator(); iterator.hasNext();) {
			MessageInfo msg = ((MessageInfo) iterator.next());
			// Resolved to the stored copy, as in setSeenStatus.
			msg = findMessage(msg);
			msg.setStar(starStatus);
		}

		this.notifyDataSetChanged();
	}

	public void postCopiedListUpdate(List msgs, boolean isRefreshing, boolean isInbox) {
		// Copying first means later changes the caller makes to msgs don't reach the task.
		List syncMsgs = new ArrayList(msgs);
		host.getActivity().runOnUiThread(new MailListSyncTask(this, syncMsgs, isInbox));
	}

	public boolean isCurrentFolder(String folderPath) {
		if (this.host.folderManager.getCurrentFolder().getPath().equals(folderPath)) {
			return true;
		}

		return false;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		MessageInfo message = getMessageAt(position);

		// A recycled view is reused only when its id marks it as inflated from mail_list_item;
		// each new view is given that layout id as its view id.
		if (convertView == null || convertView.getId() != R.layout.mail_list_item) {
			convertView = this.inflater.inflate(R.layout.mail_list_item, parent, false);
			convertView.setId(R.layout.mail_list_item);
		}

		// One holder per inflated view.
		MailItemListener holder = (MailItemListener) convertView.getTag();
		if (holder == null) {
			holder = new MailItemListener(this);
			holder.idText = (TextView) convertView.findViewById(R.id.mail_list_item_id);
			holder.uidText = (TextView) convertView.findViewById(R.id.mail_list_item_uid);
			holder.nameText = (TextView) convertView.findViewById(R.id.mail_list_subject);
			holder.statusText = (TextView) convertView.findViewById(R.id.mail_list_from);
			holder.dateText = (TextView) convertView.findViewById(R.id.mail_list_date);
			holder.avatarView = (AvatarView) convertView.findViewById(R.id.chat_item_avatar);
			holder.groupCountText = (TextView) convertView.findViewById(R.id.chat_group_count);
			holder.groupImageLayout = (LinearLayout) convertView.findViewById(R.id.chat_group_img);
			holder.winStatusIcon = (ImageView) convertView.findViewById(R.id.item_win_status);
			holder.mobileStatusIcon = (ImageView) convertView.findViewById(R.id.item_mobile_status);
			holder.webStatusIcon = (ImageView) convertView.findViewById(R.id.item_web_status);
			holder.soundIcon = (ImageView) convertView.findViewById(R.id.status_sound);
			holder.unreadCountText = (TextView) convertView.findViewById(R.id.chat_msg_unread);
			holder.unreadLayout = (LinearLayout) convertView.findViewById(R.id.chat_msg_unread_linear);
			convertView.setTag(holder);

			// On the search screen taps and long presses on a row reach the list's item listeners
			// (open the mail, select it); on the conversation list the holder takes them (open the
			// chat, its options popup).
			if (!(activity instanceof MailSearchActivity)) {
				convertView.setOnClickListener(holder);
				convertView.setOnLongClickListener(holder);
			}

		}

		// A position with no message returns the view without binding it.
		if (message != null) {
			bindView(position, convertView, holder, message);
		}

		return convertView;
	}

	public void removeFromList(List msgs) {
		for (int i = 0; i < msgs.size(); i++) {
			// Matching is by id rather than equality, and ids not in the list are ignored; one
			// change notice follows the whole loop.
			MessageInfo stored = this.findMessageById(((MessageInfo) msgs.get(i)).getId());

			if (stored != null)
				this.messages.remove(stored);
		}

		this.notifyDataSetChanged();
	}

	void showPopupMenu(boolean soundOn, String chatKey) {
		// Kept in MailListController's static actionPopup, replacing any earlier popup.
		MailListController.actionPopup = new ActionPopup(activity, -1, chatKey, null);
		MailListController.actionPopup.addItem(activity.getString(R.string.acc_option_enter_chatting), R.id.option_1, R.layout.mail_custom_popup_row, null, true);
		MailListController.actionPopup.addItem(activity.getString(R.string.acc_option_rename_chatting), R.id.option_2, R.layout.mail_custom_popup_row, null, true);

		// The sound item offers the opposite of the current state and keeps option_4 either way;
		// exit comes last, with option_3.
		if (!soundOn) {
			MailListController.actionPopup.addItem(activity.getString(R.string.acc_option_turnon_sound), R.id.option_4, R.layout.mail_custom_popup_row, null, true);
		} else {
			MailListController.actionPopup.addItem(activity.getString(R.string.acc_option_turnoff_sound), R.id.option_4, R.layout.mail_custom_popup_row, null, true);
		}

		MailListController.actionPopup.addItem(activity.getString(R.string.acc_option_exit), R.id.option_3, R.layout.mail_custom_popup_row, null, true);
		MailListController.actionPopup.show();
	}

}
