/*
 * Feeds the chat ListView. items holds MessageInfo entries, including date separators and group
 * notices, and getItemViewType sorts each entry into one of thirteen row types. getView reuses a
 * recycled row only when the holder in its tag has the matching class and layoutKind; otherwise it
 * inflates the layout for that type and wires a new holder. It then always calls bindMessage,
 * which writes text, time, avatar, image and progress into the holder and caches avatars per
 * email. The holders act as listeners and look their message up again through getMessage, using
 * the position that bindMessage stored.
 */
package com.zalvitec.android.chat;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalvitec.android.bizbean.messenger.MessageInfo;
import com.zalvitec.android.common.chat.EmoticonImageGetter;
import com.zalvitec.android.control.messenger.GroupSendFileLayout;
import com.zalvitec.android.format.DateFormatter;
import com.zalvitec.android.messenger.DubuMessengerApplication;
import com.zalvitec.android.messenger.R;
import com.zalvitec.android.messenger.service.BitmapCache;
import com.zalvitec.android.utils.messenger.MessengerUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class MessageListAdapter extends BaseAdapter {
	/**
	 * Shared list of MessageInfo rows, wrapped so that single calls are synchronized. Iteration
	 * still needs the list's own lock, which findMessageById takes.
	 */
	public List items = Collections.synchronizedList(new ArrayList());
	public Activity activity;
	private Html.ImageGetter imageGetter = null;
	/**
	 * Avatar bitmaps keyed by email. bindMessage fills it so each contact's avatar is loaded or
	 * decoded once per adapter; the shown code only adds entries.
	 */
	private Map bitmapCache = new HashMap();

	/**
	 * Row type ids run from 0 to 12 with no gaps, matching getViewTypeCount, because ListView
	 * indexes its recycled views by this value.
	 */
	private final static int SEPARATOR = 0;
	private final static int MINE_TEXT_MESSAGE = 2;
	private final static int OTHERS_TEXT_MESSAGE = 8;
	private final static int MINE_IMAGE_MESSAGE = 4;
	private final static int OTHERS_IMAGE_MESSAGE = 9;
	private final static int MINE_IMAGE_WITH_PROGRESS = 5;
	private final static int OTHERS_IMAGE_WITH_PROGRESS = 10;
	private final static int MINE_IMAGE_WITH_REQUEST = 6;
	private final static int OTHERS_IMAGE_WITH_REQUEST = 11;
	private final static int MINE_IMAGE_WITH_GROUP_SEND = 7;
	private final static int NOTIFY_GROUP = 1;
	private final static int MINE_TEXT_MESSAGE_WITH_UNREAD = 3;
	private final static int MINE_TEXT_MESSAGE_WITH_SENDING = 12;

	public MessageListAdapter(Activity activity) {
		this.activity = activity;
		// Resolves emoticon images at normal size when bindMessage renders HTML messages.
		imageGetter = new EmoticonImageGetter(this.activity,
				EmoticonImageGetter.sizeNormal);
	}

	public MessageInfo getMessage(int position) {
		return (MessageInfo) items.get(position);
	}

	/**
	 * Linear search that skips separators and returns the first message whose id equals messageId,
	 * or null when none matches.
	 */
	public MessageInfo findMessageById(long messageId) {
		// Iterating a synchronized list is not atomic, so the loop holds the list's lock to keep
		// other threads from changing the list mid-walk.
		synchronized (items) {
			for (Iterator it = items.iterator(); it.hasNext();) {
				MessageInfo messageInfo = (MessageInfo) it.next();
				if (messageInfo.isSeparator())
					continue;
				if (((Long) messageId).equals(messageInfo.getId())) {
					return messageInfo;
				}
			}
		}
		return null;
	}

	/**
	 * Returns today when year, month and day match now. Otherwise one day is added to the message
	 * date, and if that lands on today it was yesterday. Calendar rolls month and year, so a
	 * message from the last day of a month matches the first of the next. Anything older uses the
	 * date format of the mail settings.
	 */
	public String formatDate(Date originalDate) {
		Calendar calendar1 = Calendar.getInstance();
		Calendar calendar2 = Calendar.getInstance();
		// Both calendars use the default time zone and only date fields are compared, so the time
		// of day is ignored. For example, if it is now 3 March 09:00, a message from 2 March 23:50
		// fails the first test, becomes 3 March 23:50 after a day is added, and reads as
		// yesterday.
		calendar2.setTime(originalDate);
		if (calendar1.get(Calendar.YEAR) == calendar2.get(Calendar.YEAR)
				&& calendar1.get(Calendar.MONTH) == calendar2
						.get(Calendar.MONTH)
				&& calendar1.get(Calendar.DAY_OF_MONTH) == calendar2
						.get(Calendar.DAY_OF_MONTH)) {
			return activity.getResources().getString(R.string.today);
		} else {
			calendar2.add(Calendar.DAY_OF_MONTH, 1);
			if (calendar1.get(Calendar.YEAR) == calendar2.get(Calendar.YEAR)
					&& calendar1.get(Calendar.MONTH) == calendar2
							.get(Calendar.MONTH)
					&& calendar1.get(Calendar.DAY_OF_MONTH) == calendar2
							.get(Calendar.DAY_OF_MONTH)) {
				return activity.getResources().getString(R.string.yesterday);
			} else {
				return DateFormatter.format(originalDate,
						DubuMessengerApplication.getInstance().getMailSettings()
								.getDateFormat());
			}
		}
	}

	/**
	 * Fills a holder for the message at position. position is stored first because the holder's
	 * listeners use it to fetch the message again. The path is chosen by message kind and then by
	 * holder class; a null message or holder leaves the row untouched.
	 */
	public void bindMessage(int position, MessageInfo message, MessageViewHolder holder) {
		long testBeginTime = System.currentTimeMillis();
		
		
		if(message!=null&&holder!=null){
		holder.position = position;
		if (message.isSeparator()) {
			if(holder instanceof SeparatorViewHolder)
				((SeparatorViewHolder)holder).separatorText.setText(formatDate(message.getTime()));
		} else if (message.isNotifyGroup()){
			if(holder instanceof NoticeViewHolder){
				((NoticeViewHolder)holder).groupName.setText(android.text.Html.fromHtml(message
						.getHtmlMessage()));
			}
		} else {
			((ChatViewHolder)holder).timeView.setText("("
					+ DateFormatter.format(message.getTime(),
							DubuMessengerApplication.getInstance().getMailSettings().getHourFormat())
					+ ")");

			// Without contact info, the name and avatar views are not touched.
			if (message.getContactInfo() != null) {

				((ChatViewHolder)holder).userName.setText(message.getContactInfo()
						.getName());

				String contactEmail = null;
				// Own messages are keyed by the data manager's ownUser and others by the contact's
				// email, so all of one sender's rows share one cached bitmap.
				if (message.isMine())
					contactEmail = DubuMessengerApplication.getDataManager(
							activity).ownUser;
				else
					contactEmail = message.getContactInfo().getEmail();

				if (bitmapCache.containsKey(contactEmail)) {
					MessengerUtils.showAvatar(activity,
									((ChatViewHolder)holder).avatarImage, message
											.getContactInfo().getAvatar(),
									(Bitmap) bitmapCache.get(contactEmail));

				} else {
					// On a cache miss, the stored avatar for this email is loaded, falling back to
					// the bundled icon_avatar drawable when none is found.
					Bitmap bitmapResource = MessengerUtils.loadAvatar(
							activity, contactEmail);

					if (bitmapResource == null) {
						bitmapResource = BitmapFactory.decodeResource(
								activity.getResources(),
								R.drawable.icon_avatar);
					}

					// Only a non-null bitmap is cached, so if both sources fail, the next bind
					// tries again; the bitmap is also registered with BitmapCache.
					if (bitmapResource != null) {
						bitmapCache.put(contactEmail, bitmapResource);
						BitmapCache
								.addBitmap(
										1,
										bitmapResource);
					}

					MessengerUtils.showAvatar(activity,
									((ChatViewHolder)holder).avatarImage, message
											.getContactInfo().getAvatar(),
									bitmapResource);

				}

			}
			// Every chat holder that is not a TextViewHolder is handled as an ImageViewHolder;
			// getView creates only these two families for chat rows.
			if(holder instanceof TextViewHolder){
				TextViewHolder textHolder =	(TextViewHolder)holder;
				// Without HTML, the plain text is shown, trimmed and with null turned into an
				// empty string. With HTML, the emoticon getter resolves images, the result goes
				// through convertSpans, and LinkMovementMethod lets links react to touches.
				if (StringUtils.isBlank(message.getHtmlMessage())) {
					textHolder.messageText
							.setText(StringUtils.trimToEmpty(message
									.getMessage()));
				} else {
					Spanned htmlSpan = Html.fromHtml(
							message.getHtmlMessage(), imageGetter, null);
	
					textHolder.messageText
							.setText(MessengerUtils.convertSpans(htmlSpan));
					textHolder.messageText
							.setMovementMethod(LinkMovementMethod.getInstance());
	
				}
				if(holder instanceof UnreadViewHolder){
					// The count is written only when it is positive; getItemViewType gives this
					// holder's type only to messages whose count is above zero.
					if (message.getNumUnread() > 0) {
						((UnreadViewHolder)holder).unreadView.setText(""
								+ message.getNumUnread());
					}
				}else if(holder instanceof SendingViewHolder){
					
				}
			}else{
				ImageViewHolder imageHolder = (ImageViewHolder)holder;
				// A reused ImageView may still show the bitmap of an earlier row, and that bitmap
				// is recycled before a new one is set.
				if (imageHolder.image.getDrawable() instanceof BitmapDrawable) {
					Bitmap bitmap = ((BitmapDrawable) imageHolder.image.getDrawable())
							.getBitmap();
					if (bitmap != null)
						bitmap.recycle();
				}
				// Without an image value, an icon chosen from the message path is decoded from
				// resources and shown.
				if (StringUtils.isBlank(message.getImage())) {
					Bitmap bitmap = BitmapFactory.decodeResource(
							activity.getResources(), MessengerUtils.getFileIconResource(activity,
									message.getPath()));
					imageHolder.image.setImageBitmap(bitmap);
					BitmapCache.addBitmap(1,
							bitmap);
				} else {
					Bitmap bitmap = null;
					// From KitKat on, the bitmap is read from the message path; on older releases
					// it is read from the image value.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
						bitmap = MessengerUtils.getBitmapFromPath(
								activity, message.getPath());
					} else {

						bitmap = MessengerUtils.getBitmapFromPath(
								activity, message.getImage());
						
					}
					imageHolder.image.setImageBitmap(bitmap);
					BitmapCache.addBitmap(1,
							bitmap);
				}
				// Progress is scaled by 100 and rounded up: 0.423 gives 42.3, and the bar shows
				// 43. Group send rows instead get the group progress list and the message id.
				if(holder instanceof ProgressImageViewHolder){
					ProgressBar progressBar = (ProgressBar) ((ProgressImageViewHolder)holder).progressContainer
							.findViewById(R.id.progress_bar);
					progressBar.setProgress((int) Math.ceil(message
							.getProgress() * 100));
				}else if(holder instanceof GroupSendViewHolder){
					((GroupSendViewHolder)holder).groupFileLayout.setList(message
							.getGroupProgressInfos());
					((GroupSendViewHolder)holder).groupFileLayout
							.setMessageId(message.getId());
				}
			}
			
			
			 
		}
		}
	}

	public int getCount() {
		return items.size();
	}

	public Object getItem(int position) {
		return getMessage(position);
	}

	/**
	 * Uses the message id directly as the row id.
	 */
	public long getItemId(int position) {
		return ((MessageInfo) items.get(position)).getId();
	}

	/**
	 * Types are decided in this order: separator, group notice, image rows by owner and state,
	 * then text rows. Among own images, the group layout wins over the error state, which wins
	 * over progress. A progress of 0 or more marks a progress row, and a negative one a plain
	 * image row.
	 */
	public int getItemViewType(int position) {
		MessageInfo message = getMessage(position);
		// A null entry maps to 0, the separator type.
		if (message == null) {
			return 0;
		}
		if (message.isSeparator()){
			return SEPARATOR;
		}
		if(message.isNotifyGroup())
			return NOTIFY_GROUP;
		if (message.isShowImage()) {
			if (message.isMine()) {
				if (message.isShowGroupLayout())
					return MINE_IMAGE_WITH_GROUP_SEND;
				else if (message.isShowError())
					return MINE_IMAGE_WITH_REQUEST;
				else if (message.getProgress() >= 0)
					return MINE_IMAGE_WITH_PROGRESS;
				else
					return MINE_IMAGE_MESSAGE;
			} else {
				if (message.isShowReceiveButtons())
					return OTHERS_IMAGE_WITH_REQUEST;
				else if (message.getProgress() >= 0)
					return OTHERS_IMAGE_WITH_PROGRESS;
				else
					return OTHERS_IMAGE_MESSAGE;
			}
		} else {
			if (message.isMine()){
				// not delivered yet: shown with the sending indicator
				if(message.getDeliveryStatus()==0){
					return MINE_TEXT_MESSAGE_WITH_SENDING;
				}
				// This is reached only for delivered messages, so a message that is still sending
				// never shows its unread count.
				if (message.getNumUnread() > 0)
					return MINE_TEXT_MESSAGE_WITH_UNREAD;
				return MINE_TEXT_MESSAGE;
				}
			else
				return OTHERS_TEXT_MESSAGE;

		}
	}

	
	@Override
	public boolean isEnabled(int position) {
		// Only text rows are enabled list items. Separators, notices and image rows take no list
		// item clicks; their images and beside areas react through the holder listeners instead.
		int itemViewType = this.getItemViewType(position);
		if(itemViewType==this.MINE_TEXT_MESSAGE||itemViewType==this.OTHERS_TEXT_MESSAGE||itemViewType==this.MINE_TEXT_MESSAGE_WITH_UNREAD||itemViewType==this.MINE_TEXT_MESSAGE_WITH_SENDING)
			return true;
		return false;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		MessageViewHolder messageViewHolder = null;
		MessageInfo message = null;
		int itemViewType;
		// A failure while reading the message or its type is logged, and null is returned instead
		// of a row.
		try{
		message = this.getMessage(position);
		itemViewType = getItemViewType(position);
		}catch(Exception e){
			Log.e("MESSAGE LIST ADAPTER", "", e);
			return null;
		}
		try{
		// A recycled view is reused only when its holder class fits the type and, for chat rows,
		// its layoutKind matches: own rows need LEFT_LAYOUT and others' rows RIGHT_LAYOUT.
		// Otherwise messageViewHolder stays null and a fresh row is inflated.
		if (convertView != null) {
			// Plain image types compare the exact class, because the progress, request and group
			// send holders are ImageViewHolder subclasses and would also pass instanceof.
			Object tagObj = convertView.getTag();
			if(itemViewType == SEPARATOR&&tagObj instanceof SeparatorViewHolder
					|| itemViewType == NOTIFY_GROUP&&tagObj instanceof NoticeViewHolder
					|| itemViewType == MINE_TEXT_MESSAGE_WITH_UNREAD&&tagObj instanceof UnreadViewHolder&&((TextViewHolder)convertView.getTag()).layoutKind==ChatViewHolder.LEFT_LAYOUT
					|| itemViewType == this.MINE_TEXT_MESSAGE_WITH_SENDING&&tagObj instanceof SendingViewHolder&&((TextViewHolder)convertView.getTag()).layoutKind==ChatViewHolder.LEFT_LAYOUT
					|| itemViewType == this.MINE_TEXT_MESSAGE&&tagObj instanceof TextViewHolder&&((TextViewHolder)tagObj).layoutKind==ChatViewHolder.LEFT_LAYOUT
					|| itemViewType == this.OTHERS_TEXT_MESSAGE&&tagObj instanceof TextViewHolder&&((TextViewHolder)tagObj).layoutKind==ChatViewHolder.RIGHT_LAYOUT
					|| itemViewType == this.MINE_IMAGE_WITH_PROGRESS&&tagObj instanceof ProgressImageViewHolder&&((ImageViewHolder)convertView.getTag()).layoutKind==ChatViewHolder.LEFT_LAYOUT
					|| itemViewType == this.OTHERS_IMAGE_WITH_PROGRESS&&tagObj instanceof ProgressImageViewHolder&&((ImageViewHolder)convertView.getTag()).layoutKind==ChatViewHolder.RIGHT_LAYOUT
					|| itemViewType == this.MINE_IMAGE_WITH_REQUEST&&tagObj instanceof RequestImageViewHolder&&((ImageViewHolder)convertView.getTag()).layoutKind==ChatViewHolder.LEFT_LAYOUT
					|| itemViewType == this.OTHERS_IMAGE_WITH_REQUEST&&tagObj instanceof RequestImageViewHolder&&((ImageViewHolder)convertView.getTag()).layoutKind==ChatViewHolder.RIGHT_LAYOUT
					|| itemViewType == this.MINE_IMAGE_WITH_GROUP_SEND&&tagObj instanceof GroupSendViewHolder&&((ImageViewHolder)convertView.getTag()).layoutKind==ChatViewHolder.LEFT_LAYOUT
					|| itemViewType == this.MINE_IMAGE_MESSAGE&&tagObj.getClass().equals(ImageViewHolder.class)&&((ImageViewHolder)tagObj).layoutKind==ChatViewHolder.LEFT_LAYOUT
					|| itemViewType == this.OTHERS_IMAGE_MESSAGE&&tagObj.getClass().equals(ImageViewHolder.class)&&((ImageViewHolder)tagObj).layoutKind==ChatViewHolder.RIGHT_LAYOUT)
				messageViewHolder = (MessageViewHolder)tagObj;
		}
		// Each type has its own layout and holder, and the ids looked up afterwards must exist in
		// that layout.
		if (messageViewHolder == null) {
			if (itemViewType == SEPARATOR) {
				convertView = activity.getLayoutInflater().inflate(
						R.layout.chat_list_item_separator, parent, false);
				messageViewHolder = new SeparatorViewHolder(this);
				((SeparatorViewHolder)messageViewHolder).separatorText = (TextView) convertView
						.findViewById(R.id.chat_separator);
			}else if(itemViewType==NOTIFY_GROUP){
				convertView = activity.getLayoutInflater().inflate(R.layout.chat_list_item_notice, parent,false);
				messageViewHolder = new NoticeViewHolder(this);
				((NoticeViewHolder)messageViewHolder).groupLayout = (LinearLayout)convertView.findViewById(R.id.notify_chatgroup_ll);
				((NoticeViewHolder)messageViewHolder).groupName = (TextView)convertView.findViewById(R.id.chatgroup_name);
			} else {
			if (itemViewType == MINE_TEXT_MESSAGE
					|| itemViewType == OTHERS_TEXT_MESSAGE
					|| itemViewType == MINE_TEXT_MESSAGE_WITH_UNREAD
					|| itemViewType == this.MINE_TEXT_MESSAGE_WITH_SENDING) {
				if (itemViewType == MINE_TEXT_MESSAGE) {
					convertView = activity.getLayoutInflater().inflate(
							R.layout.chat_list_item_mine_message_text, parent,
							false);
					messageViewHolder = new TextViewHolder(this, MessageViewHolder.LEFT_LAYOUT);
				} else if (itemViewType == MINE_TEXT_MESSAGE_WITH_UNREAD) {
					convertView = activity
							.getLayoutInflater()
							.inflate(
									R.layout.chat_list_item_mine_message_text_has_beside,
									parent, false);
					messageViewHolder = new UnreadViewHolder(this, MessageViewHolder.LEFT_LAYOUT);
					((UnreadViewHolder)messageViewHolder).unreadView = (TextView) convertView.findViewById(R.id.chat_item_unread);
				} else if (itemViewType == this.MINE_TEXT_MESSAGE_WITH_SENDING){
					convertView = activity
							.getLayoutInflater()
							.inflate(
									R.layout.chat_list_item_mine_message_sending,
									parent, false);
					messageViewHolder = new SendingViewHolder(this, MessageViewHolder.LEFT_LAYOUT);
					((SendingViewHolder)messageViewHolder).sendingIcon = (ImageView) convertView.findViewById(R.id.chat_item_sending);
					((SendingViewHolder)messageViewHolder).startAnimation();
				}else {
					convertView = activity.getLayoutInflater().inflate(
							R.layout.chat_list_item_others_message_text,
							parent, false);
					messageViewHolder = new TextViewHolder(this, MessageViewHolder.RIGHT_LAYOUT);
				}
				((TextViewHolder)messageViewHolder).messageText = (TextView) convertView
						.findViewById(R.id.chat_item_message);
				// Long press selects the message, touches on its link spans open them.
				((TextViewHolder)messageViewHolder).messageText.setOnLongClickListener(messageViewHolder);
				((TextViewHolder)messageViewHolder).messageText.setOnTouchListener(messageViewHolder);
				
			} else {
			if (itemViewType == MINE_IMAGE_MESSAGE
					|| itemViewType == OTHERS_IMAGE_MESSAGE) {
				if (itemViewType == MINE_IMAGE_MESSAGE) {
					convertView = activity.getLayoutInflater().inflate(
							R.layout.chat_list_item_mine_image, parent, false);
					messageViewHolder = new ImageViewHolder(this, MessageViewHolder.LEFT_LAYOUT);
				} else {
					convertView = activity.getLayoutInflater().inflate(
							R.layout.chat_list_item_others_image, parent,
							false);
					messageViewHolder = new ImageViewHolder(this, MessageViewHolder.RIGHT_LAYOUT);
				}
			} else if (itemViewType == MINE_IMAGE_WITH_PROGRESS
					|| itemViewType == OTHERS_IMAGE_WITH_PROGRESS) {
				if (itemViewType == MINE_IMAGE_WITH_PROGRESS) {
					convertView = activity
							.getLayoutInflater()
							.inflate(
									R.layout.chat_list_item_mine_image_has_beside_progress,
									parent, false);
					messageViewHolder = new ProgressImageViewHolder(this, MessageViewHolder.LEFT_LAYOUT);
				} else {
					convertView = activity
							.getLayoutInflater()
							.inflate(
									R.layout.chat_list_item_others_image_has_beside_progress,
									parent, false);
					messageViewHolder = new ProgressImageViewHolder(this, MessageViewHolder.RIGHT_LAYOUT);
				}
				((ProgressImageViewHolder)messageViewHolder).progressContainer = (LinearLayout) convertView
						.findViewById(R.id.progress_bar_ctn);
				((ProgressImageViewHolder)messageViewHolder).cancelButton = (ImageView) convertView
						.findViewById(R.id.cancel_btn);
			} else if (itemViewType == MINE_IMAGE_WITH_REQUEST
					|| itemViewType == OTHERS_IMAGE_WITH_REQUEST) {
				if (itemViewType == MINE_IMAGE_WITH_REQUEST) {
					convertView = activity
							.getLayoutInflater()
							.inflate(
									R.layout.chat_list_item_mine_image_has_beside_request,
									parent, false);
					messageViewHolder = new RequestImageViewHolder(this, MessageViewHolder.LEFT_LAYOUT);
				} else {
					convertView = activity
							.getLayoutInflater()
							.inflate(
									R.layout.chat_list_item_others_image_has_beside_request,
									parent, false);
					messageViewHolder = new RequestImageViewHolder(this, MessageViewHolder.RIGHT_LAYOUT);
				}
				((RequestImageViewHolder)messageViewHolder).requestContainer = (LinearLayout) convertView
						.findViewById(R.id.request_ctn);
			} else if (itemViewType == MINE_IMAGE_WITH_GROUP_SEND) {
				convertView = activity
						.getLayoutInflater()
						.inflate(
								R.layout.chat_list_item_mine_image_has_group_send,
								parent, false);
				messageViewHolder = new GroupSendViewHolder(this);
				((GroupSendViewHolder)messageViewHolder).groupFileLayout = (GroupSendFileLayout) convertView
						.findViewById(R.id.chat_item_group_file_layout);
			}
			((ImageViewHolder)messageViewHolder).image = (ImageView) convertView
					.findViewById(R.id.chat_item_image);
			((ImageViewHolder)messageViewHolder).image.setOnClickListener(messageViewHolder);
			}
			// Fields shared by every chat row are wired here for text and image rows alike;
			// separator and notice rows skip this block.
			ChatViewHolder chatViewHolder =	(ChatViewHolder)messageViewHolder;
			chatViewHolder.chatLayout = (RelativeLayout) convertView.findViewById(R.id.chat_layout);
			chatViewHolder.avatarImage = (ImageView) chatViewHolder.chatLayout.findViewById(R.id.chat_item_avatar_img);
			chatViewHolder.avatarImage.setOnClickListener(messageViewHolder);
			chatViewHolder.userName = (TextView) chatViewHolder.chatLayout.findViewById(R.id.chat_item_user_name);
			chatViewHolder.timeView = (TextView) chatViewHolder.chatLayout.findViewById(R.id.chat_item_time);
			chatViewHolder.besideLayout = (FrameLayout) chatViewHolder.chatLayout.findViewById(R.id.chat_item_beside_layout);
			// Not every layout has a beside area, so the click listener is attached only when one
			// exists.
			if(chatViewHolder.besideLayout!=null)
				chatViewHolder.besideLayout.setOnClickListener(messageViewHolder);
			}
			// Storing the holder as the tag is what lets the reuse check above find it next time.
			convertView.setTag(messageViewHolder);
		}
		// Runs for new and reused rows alike, so every row shown is bound to its current message.
		this.bindMessage(position, message, messageViewHolder);
		}catch(Exception e){
			// Errors while building or binding are logged, and the row is returned as far as it
			// got: either a new unbound view or the recycled one.
			Log.e("MESSAGE LIST ADAPTER", "", e);
		}
		return convertView;
	}

	@Override
	public int getViewTypeCount() {
		// Thirteen types, one for each id from 0 to 12; adding a row type needs a new id and a
		// larger count.
		return 13;
	}
}
