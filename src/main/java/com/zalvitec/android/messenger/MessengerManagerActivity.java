/*
 * Runs one chat screen, either a one-to-one chat (chatMode 0, keyed by jid) or a group chat
 * (chatMode 1, keyed by roomId), and keeps its message list in step with the ChatProvider and
 * RosterProvider content. onCreate reads the launching intent through initFromIntent, then either
 * shows a splash layout and runs MessengerManagerLoadTask, or shows the chat layout and calls
 * startLoading; setupViews later attaches the adapter, binds two connections to
 * DubuMessengerService, and registers one content observer and six broadcast receivers.
 * loadMessages pages older rows into chatAdapter.items and loadChatInfo collects newer ones, while
 * most user actions edit that list in place, update or delete provider rows, and go out through
 * messageSender. Progress for group file sends is kept as "jid:progress[:status]" strings saved by
 * MessengerUtils under the message id. onStop and onDestroy undo the bindings and registrations,
 * and onDestroy also drops the field references.
 */
package com.zalvitec.android.messenger;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.ClipboardManager;
import android.text.Html;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zalvitec.android.activity.BaseActivity;
import com.zalvitec.android.activity.addressbook.AddressBookActivity;
import com.zalvitec.android.activity.mail.MailBoxFolderController;
import com.zalvitec.android.activity.mail.SettingsActivity;
import com.zalvitec.android.chat.MessageListAdapter;
import com.zalvitec.android.chat.ProgressImageViewHolder;
import com.zalvitec.android.bizbean.addressbook.ContactInfo;
import com.zalvitec.android.bizbean.messenger.ChatPrivateInfo;
import com.zalvitec.android.bizbean.messenger.MessageInfo;
import com.zalvitec.android.format.DateFormatter;
import org.apache.commons.lang.time.DateUtils;
import com.zalvitec.android.config.ServerConfig;
import com.zalvitec.android.control.ActionPopup;
import com.zalvitec.android.control.DeleteConfirmDialog;
import com.zalvitec.android.control.DubuEditText;
import com.zalvitec.android.control.EmoticonPanel;
import com.zalvitec.android.control.FooterBar;
import com.zalvitec.android.control.messenger.progress.GroupProgressInfo;
import com.zalvitec.android.common.chat.MessengerChatListener;
import com.zalvitec.android.messenger.chat.ChatSession;
import com.zalvitec.android.messenger.MediaScanCallback;
import com.zalvitec.android.messenger.model.PresenceMode;
import com.zalvitec.android.messenger.preferences.MainPrefs;
import com.zalvitec.android.messenger.data.ChatNameStore;
import com.zalvitec.android.messenger.data.ChatProvider;
import com.zalvitec.android.messenger.data.ChatSoundSettings;
import com.zalvitec.android.messenger.data.RosterProvider;
import com.zalvitec.android.messenger.service.BitmapCache;
import com.zalvitec.android.messenger.service.DubuMessengerService;
import com.zalvitec.android.messenger.service.GenericService;
import com.zalvitec.android.messenger.service.RosterDao;
import com.zalvitec.android.photo.ViewPhotoActivity;
import com.zalvitec.android.service.impl.mail.MailFolderHelper;
import com.zalvitec.android.utils.ActivityUtils;
import com.zalvitec.android.utils.DialogUtils;
import com.zalvitec.android.utils.FileUtils;
import com.zalvitec.android.utils.MimeTypeUtils;
import com.zalvitec.android.utils.StorageUtils;
import com.zalvitec.android.utils.messenger.MessengerUtils;
import com.zalvitec.android.view.PullToRefreshListView;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.commons.lang.StringUtils;

/**
 * Several fields are static, so they are shared by every instance of this screen: isForeground,
 * the two token queues and the two background tasks that onCreate replaces.
 */
public class MessengerManagerActivity extends BaseActivity  {

	/**
	 * Action of the launching intent. onBackPressed compares it with "share_file" and "noHistory"
	 * to choose where the back key leads.
	 */
	private String action;

	/**
	 * Set true in onResume and false in onPause, so it is true only while an instance of this
	 * screen is in front.
	 */
	public static boolean isForeground = false;

	public static final String EXTRA_USERNAME = MessengerManagerActivity.class
			.getName() + ".username";

	public static final String EXTRA_MESSAGE = MessengerManagerActivity.class
			.getName() + ".message";
	/**
	 * requestRefresh puts an Integer 1 token here. The queue is an unbounded LinkedBlockingQueue,
	 * so add does not fail for lack of capacity.
	 */
	static BlockingQueue refreshQueue = new LinkedBlockingQueue();

	/**
	 * notifyProgressTick puts an Integer 1 token here, in the same way as refreshQueue.
	 */
	static BlockingQueue progressQueue = new LinkedBlockingQueue();

	/**
	 * Delay, in milliseconds, before loadChatInfo's posted MessengerRefreshRunnable runs.
	 */
	private static int scrollDelayMillis = 200;

	/**
	 * Projection used by loadRosterStatus on the roster table.
	 */
	private static final String[] ROSTER_STATUS_COLUMNS = { "status_mode",
			"status_message" };

	/**
	 * Built in initMenus. Its item ids come back through onClickAddOption.
	 */
	protected ActionPopup sendMenu;

	/**
	 * Intent with the XMPPSERVICE action and no data. It is bound together with serviceIntent.
	 */
	private Intent xmppServiceIntent;

	private ServiceConnection xmppServiceConnection;

	/**
	 * Same service and action as xmppServiceIntent, but its data URI names the current chat:
	 * roomId in group mode, jid otherwise. onNewIntent changes that URI and rebinds when the chat
	 * changes.
	 */
	private Intent serviceIntent;

	private ServiceConnection serviceConnection;

	XmppRosterServiceAdapter rosterServiceAdapter;

	/**
	 * Every outgoing operation goes through this object: text, files, room join, leave and invite,
	 * read marks and message updates.
	 */
	ChatSession messageSender;
	/**
	 * Replaced in initFromIntent by the "jid" extra or the intent data. In group mode it holds
	 * member jids joined by commas. Public for MessengerChatListener, which acts on the current one.
	 */
	public String jid = "user@mail.example";

	SlidingMenu slidingMenu;

	MailBoxFolderController mailHelper;

	/**
	 * Static, so the next instance's onCreate can cancel a task left running by the previous one
	 * before starting its own.
	 */
	private static UnreadCountTask unreadCountTask;

	private static LastChatUpdateTask lastChatUpdateTask;

	AnimationDrawable loadingAnimation;

	private ChatStatusReceiver noticeFileStatusReceiver;

	/**
	 * False until setupViews has run once. loadMessages leaves the list position alone while it is
	 * false.
	 */
	boolean listLoaded;

	/**
	 * True when the activity was started to share files. loadChatInfo clears it when it reads a
	 * file row.
	 */
	boolean shareFile;

	private boolean firstCreateRoom;

	/**
	 * Either one file path or several paths joined with commas, taken from EXTRA_STREAM in
	 * initFromIntent.
	 */
	String sharedFilePath;

	/**
	 * Output file given to the camera in takePhoto. onActivityResult falls back to it when the
	 * camera returns no data URI.
	 */
	private Uri photoUri;

	/**
	 * Measured keyboard heights, one per orientation. showEmoticonPopup reads the saved size from
	 * preferences when the measured value is still 0 or less, and subtracts keyboardOffset from
	 * whichever height it uses.
	 */
	int portraitKeyboardHeight;

	int landscapeKeyboardHeight;

	int keyboardOffset;

	/**
	 * Set to R.id.tab_exit by showDeleteDialog or to the caller's id by showSendReceiveDialog.
	 * Both calls use sendReceiveDialog, so this records which request that dialog is showing.
	 */
	int pendingDialogId;

	private LinearLayout tabBar;

	/**
	 * Message that the resend, accept/reject and send/receive dialogs act on. The show*Dialog
	 * methods set it.
	 */
	private MessageInfo longClickedMessage;

	PullToRefreshListView chatListView;

	private ProgressReceiver fileTransferChangeReceiver;

	private GroupProgressReceiver sendGroupFileReceiver;

	private StatusReceiver fileTransferCompletedReceiver;

	private GroupMemberReceiver joinedLeftGroupReceiver;

	private RosterUpdateReceiver imageStatusReceiver;

	/**
	 * Its items list is edited directly by many methods here: items are prepended, appended and
	 * removed. Each edit is followed by notifyDataSetChanged or a full reload.
	 */
	MessageListAdapter chatAdapter;

	/**
	 * Holds MessengerConfirmListener and serves both the delete-conversation prompt and the
	 * send/receive cancel prompt.
	 */
	private DeleteConfirmDialog sendReceiveDialog;

	/**
	 * One dialog reused for two prompts, accept/reject and resend/delete. dialogAction records
	 * which prompt is showing so that onDialogPositive and onDialogNegative pick the matching
	 * action.
	 */
	private DeleteConfirmDialog resendDialog;

	SharedPreferences preferences = null;

	SharedPreferences.Editor preferencesEditor = null;

	private LinearLayout loadingView;

	private MessageInfo selectedMessage;

	protected ActionPopup longClickMenu;

	/**
	 * Dialog id passed to showResendDialog or showAcceptRejectDialog. It is compared against
	 * R.id.dialog_request_or_delete and R.id.dialog_accept_or_reject.
	 */
	private int dialogAction;

	private ChatSoundSettings notificationSettings;

	private MessengerChatListener chatEventListener;

	/**
	 * Created together with the activity, so runnables posted to it, such as loadChatInfo's
	 * refresh, run on that thread's looper.
	 */
	Handler handler = new Handler();
	private int scrollState;
	PopupWindow emoticonPopup;
	View emoticonView;
	private EmoticonPanel emoticonPanel;
	private EmoticonPanel emoticonPanelLandscape;
	ScrollView emoticonScroll;
	/**
	 * Set from the display rotation in setupViews and from onConfigurationChanged. It chooses
	 * which keyboard height and which emoticon grid showEmoticonPopup uses.
	 */
	boolean isLandscape = false;
	boolean keyboardOpen;
	boolean scrollToBottom = true;
	protected RosterDao contactResolver;
	/**
	 * 1 when roomId is non-blank (group chat), 0 otherwise. Every provider query here switches its
	 * where clause on this value.
	 */
	int chatMode = 0;
	/**
	 * Always ends up containing "@": a value without one gets the server domain appended as is,
	 * with no separator added here.
	 */
	String roomId = null;
	/**
	 * Member jids gathered by onStart and addPendingJid. Only addPendingJid checks for duplicates.
	 */
	private List pendingJids = new ArrayList();
	protected boolean lastRowVisible;
	private MediaScanCallback mediaScanListener;
	private MediaScannerConnection mediaScanner;
	private ContentObserver rosterObserver = new RosterStatusObserver(this);

	private ContentObserver chatObserver = new ChatObserver(this);
	/**
	 * When true, loadChatInfo gives file rows that have no saved status a "member:0:waiting" entry
	 * for each member other than the account owner.
	 */
	boolean pendingGroupStatus;
	MailFolderHelper mailService;

	final void setupViews() {
		System.currentTimeMillis();
		// In group mode the title is the generic group text. Otherwise it is the contact's display
		// name for jid.
		TextView chatTitleText = (TextView) findViewById(R.id.mess_manager_chat_title);
		if (chatMode == 1) {
			chatTitleText.setText(getString(R.string.groupchat_title));
		} else {
			chatTitleText.setText(getDisplayName(jid));
		}

		chatListView = (PullToRefreshListView) findViewById(R.id.contact_list);
		chatListView.setLockScrollWhileRefreshing(false);
		chatListView.setAdapter(chatAdapter);
		
		// A zero-distance smooth scroll stops any scroll already in motion, so the following
		// setSelection is not overridden by it.
		chatListView.smoothScrollBy(0, 0);
		if (!listLoaded)
			chatListView.setSelection(chatAdapter.getCount());
		// Runs only on the first call: it hides and drops the loading view and its animation, then
		// marks the list loaded. Later calls skip this block and do not post the sliding-menu
		// setup again.
		if (!listLoaded) {
			if (loadingView != null) {
				loadingView.setVisibility(View.GONE);
				loadingView = null;
			}

			if (loadingAnimation != null) {
				loadingAnimation.stop();
				loadingAnimation = null;
			}

			listLoaded = true;
			postRefresh();
		}
		// The speaker icon reflects the sound setting stored for this jid in ChatSoundSettings.
		ImageView soundIcon = (ImageView) findViewById(R.id.mess_manager_win_status_reminder);
		if (this.notificationSettings.isSoundOn(this.jid)) {
			soundIcon.setImageResource(R.drawable.sound_on);
		} else {
			soundIcon.setImageResource(R.drawable.sound_off);
		}

		// Both intents and both connections must exist before bindServices. initDubuService reads
		// chatMode, roomId and jid, so initFromIntent must already have run.
		initXmppService();
		initDubuService();
		bindServices();

		// notifyForDescendants is true, so changes to per-message URIs below chatUri also reach
		// chatObserver.
		getContentResolver().registerContentObserver(ChatProvider.chatUri, true,
				this.chatObserver);

		// Rotations 0 and 180 count as portrait, 90 and 270 as landscape.
		int rotation = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay().getRotation();
		if ((rotation == Surface.ROTATION_0) || (rotation == Surface.ROTATION_180))
			this.isLandscape = false;
		else
			this.isLandscape = true;
		// Same preference file that showEmoticonPopup reads saved keyboard sizes from.
		this.preferences = getSharedPreferences("myPref", MODE_PRIVATE);
		this.preferencesEditor = this.preferences.edit();

		// Must come after chatListView is found, because bindListeners attaches listeners to it.
		bindListeners();
		// Created before updateStatusIcons, which looks up the contact through it.
		this.contactResolver = new RosterDao(this);
		updateStatusIcons();

		// Each receiver gets this activity and listens for one messenger broadcast action.
		// onDestroy unregisters all six.
		fileTransferChangeReceiver = new ProgressReceiver(this);
		sendGroupFileReceiver = new GroupProgressReceiver(this);
		fileTransferCompletedReceiver = new StatusReceiver(this);
		joinedLeftGroupReceiver = new GroupMemberReceiver(this);
		imageStatusReceiver = new RosterUpdateReceiver(this);
		noticeFileStatusReceiver = new ChatStatusReceiver(this);
		registerReceiver(fileTransferChangeReceiver, new IntentFilter(
				"com.zalvitec.android.messenger.FILE_TRANSFER_CHANGE"));
		registerReceiver(fileTransferCompletedReceiver, new IntentFilter(
				"com.zalvitec.android.messenger.FILE_TRANSFER_COMPLETED"));
		registerReceiver(sendGroupFileReceiver, new IntentFilter(
				"com.zalvitec.android.messenger.SEND_GROUP_FILE"));
		registerReceiver(joinedLeftGroupReceiver, new IntentFilter(
				"com.zalvitec.android.messenger.JOINED_LEFT_GROUP_CHAT"));
		registerReceiver(imageStatusReceiver, new IntentFilter(
				"com.zalvitec.android.messenger.UPDATE_IMAGE_STATUS"));
		registerReceiver(noticeFileStatusReceiver, new IntentFilter(
				"com.zalvitec.android.messenger.NOTICE_SEND_FILE_STATUS"));

		System.currentTimeMillis();

	}

	private void bindListeners() {
		// One MessengerChatListener, built with the jid current at this moment, serves as scroll,
		// pull-refresh, long-click, click and text-change listener for the whole screen.
		this.chatEventListener = new MessengerChatListener(this, this.jid);
		this.chatListView.setOnScrollListener(this.chatEventListener);
		this.chatListView.setOnRefreshListener(this.chatEventListener);
		this.chatListView.setOnItemLongClickListener(chatEventListener);

		RelativeLayout emoticonImage = (RelativeLayout) findViewById(R.id.mess_manager_chat_emoticon_layout);
		emoticonImage.setOnClickListener(this.chatEventListener);

		RelativeLayout addImage = (RelativeLayout) findViewById(R.id.mess_manager_chat_add_layout);
		addImage.setOnClickListener(this.chatEventListener);

		ImageButton mailBoxBtn = (ImageButton) findViewById(R.id.mail_list_mailbox_btn);
		mailBoxBtn.setOnClickListener(this.chatEventListener);

		// Initial state of the compose row: the add button is shown and the send button hidden.
		// updateSendButton swaps them as the text changes.
		findViewById(R.id.mess_manager_chat_send_btn).setVisibility(View.GONE);
		findViewById(R.id.mess_manager_chat_add_btn)
				.setVisibility(View.VISIBLE);

		DubuEditText messageEdit = (DubuEditText) findViewById(R.id.mess_manager_chat_edit_text);
		messageEdit.addTextChangedListener(this.chatEventListener);
		messageEdit.setOnClickListener(this.chatEventListener);

		ImageView cameraImage = (ImageView) findViewById(R.id.mess_manager_chat_image);
		cameraImage.setOnClickListener(this.chatEventListener);

		ImageButton tabBar = (ImageButton) findViewById(R.id.mess_manager_show_tab_btn);
		tabBar.setOnClickListener(this.chatEventListener);

		TextView title = (TextView) findViewById(R.id.mess_manager_chat_title);
		title.setOnClickListener(this.chatEventListener);

		ImageView soundIcon = (ImageView) findViewById(R.id.mess_manager_win_status_reminder);
		soundIcon.setOnClickListener(this.chatEventListener);

		// ManagerKeyboardListener observes global layout passes of the root layout, which change
		// as the soft keyboard opens and closes.
		LinearLayout layout = (LinearLayout) findViewById(R.id.activity_messenger_manager);
		layout.getViewTreeObserver().addOnGlobalLayoutListener(
				new ManagerKeyboardListener(this, layout, this));
	}

	private void initXmppService() {
		// This binding carries no chat URI, unlike the one built in initDubuService.
		this.xmppServiceIntent = new Intent(this, DubuMessengerService.class);
		this.xmppServiceIntent
				.setAction("com.zalvitec.android.messenger.XMPPSERVICE");
		this.xmppServiceConnection = new MessageServiceConnection(this);
	}

	private void initDubuService() {
		this.serviceIntent = new Intent(this, DubuMessengerService.class);
		// Uri.parse of the room id or jid gives a URI whose string form is that value, so the
		// service can read back which chat is bound.
		if (this.chatMode == 1) {
			Uri uri = Uri.parse(this.roomId);
			this.serviceIntent.setData(uri);
		} else {
			Uri uri = Uri.parse(this.jid);
			this.serviceIntent.setData(uri);
		}
		this.serviceIntent
				.setAction("com.zalvitec.android.messenger.XMPPSERVICE");
		this.serviceConnection = new ChatServiceConnection(this);
	}

	private void unbindServices() {
		// unbindService throws IllegalArgumentException for a connection that is not bound. onStop
		// and onDestroy both call this method, so the later call normally ends up in the catch.
		try {
			unbindService(this.serviceConnection);
			unbindService(this.xmppServiceConnection);
		} catch (IllegalArgumentException e) {
			Log.e(MessengerManagerActivity.class.getSimpleName(),
					"Service wasn't bound!");
		}
	}

	/**
	 * Reads the status mode and message for jid, but only when exactly one roster row matches.
	 */
	final void loadRosterStatus() {
		Cursor cursor = getContentResolver().query(
				RosterProvider.rosterUri,
				ROSTER_STATUS_COLUMNS,
				"jid = ?",
				new String[] { this.jid }, null);

		int modeId = cursor
				.getColumnIndex("status_mode");

		int msgId = cursor
				.getColumnIndex("status_message");

		if (cursor.getCount() == 1) {
			cursor.moveToFirst();
			cursor.getInt(modeId);
			cursor.getString(msgId);
		}
		cursor.close();
	}

	private void bindServices() {
		// BIND_AUTO_CREATE starts DubuMessengerService if it is not already running.
		bindService(this.serviceIntent, this.serviceConnection, BIND_AUTO_CREATE);
		bindService(this.xmppServiceIntent, this.xmppServiceConnection, BIND_AUTO_CREATE);
	}

	private void postRefresh() {
		runOnUiThread(new SlidingMenuSetupRunnable(this));
	}

	/**
	 * Copies unread counts and read state from the provider onto the newest messages this user
	 * sent in the current chat. Rows are fetched newest first, and each row's id is searched from
	 * the end of items, where recent messages sit.
	 */
	final void updateReadStatus() {
	
		String user = DubuMessengerApplication.getDataManager(this).ownUser;
		// Restricted to this user's outgoing rows (from_me = 1). In group mode the chat is matched
		// by group_chat instead of jid.
		String where = "from_me = 1 and user = ? and jid=?";
		String[] whereArgs = { user, this.jid };
		if (this.chatMode == 1) {
			where = "from_me = 1 and user=? and group_chat=?";
			whereArgs = new String[] { user, this.roomId };
		}
		// The LIMIT clause is carried in the sort-order argument. Its size is the whole item
		// count, separators and notices included: with 30 items the order becomes "date desc LIMIT
		// 0,30".
		String orderBy = "date desc LIMIT 0," + this.chatAdapter.items.size();

		Cursor cursor = getContentResolver()
				.query(ChatProvider.chatUri,
						new String[] { "_id", "num_unread", "read" },
						where, whereArgs, orderBy);

		int idIndex = cursor.getColumnIndex("_id");

		int unreadIndex = cursor.getColumnIndex("num_unread");

		int statusIndex = cursor
				.getColumnIndex("read");

		// On an empty cursor moveToFirst leaves the cursor after the last row, so the loop does
		// not run.
		cursor.moveToFirst();

		List items = this.chatAdapter.items;
		while (!cursor.isAfterLast()) {
			long id = cursor.getLong(idIndex);
			int numUnread = cursor.getInt(unreadIndex);
			int status = cursor.getInt(statusIndex);

			for (int i = items.size() - 1; i >= 0; i--) {
				MessageInfo info = (MessageInfo) items.get(i);
				if (info.getId() == id) {
					info.setNumUnread(numUnread);
					info.setDeliveryStatus(status);
					break;
				}
			}
			cursor.moveToNext();
		}
		cursor.close();
	}

	/**
	 * Reuses the caller's intent, so EXTRA_STREAM stays in it for initFromIntent. The "share_file"
	 * action makes onBackPressed return to the mail screen. first_create_room keeps onStart from
	 * adding the room's members to pendingJids.
	 */
	public static void startShareFile(Context context, Intent intent,
			String jid, String roomId) {
		intent.putExtra("share_file", true);
		intent.putExtra("jid", jid);
		intent.putExtra("room", roomId);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("first_create_room", true);
		intent.setAction("share_file");
		intent.setClass(context, MessengerManagerActivity.class);
		context.startActivity(intent);
	}

	/**
	 * With only a jid extra, initFromIntent sets chatMode to 0.
	 */
	public static void startChat(Context context, String jid) {
		Intent intent = new Intent(context, MessengerManagerActivity.class);
		intent.putExtra("jid", jid);
		context.startActivity(intent);
	}

	/**
	 * The group name travels in the "jid" extra and the room id in "room". A non-blank room
	 * switches the screen to group mode.
	 */
	public static void startGroupChat(Context context, String roomId,
			String groupChatName) {
		Intent intent = new Intent(context, MessengerManagerActivity.class);
		intent.putExtra("jid", groupChatName);
		intent.putExtra("room", roomId);
		context.startActivity(intent);
	}

	final void notifyProgressTick() {
		try {
			progressQueue.add(Integer.valueOf(1));
		} catch (Exception e) {
			Log.e(MessengerManagerActivity.class.getSimpleName(), "", e);
		}
	}

	/**
	 * CLEAR_TOP brings an existing instance of this screen to the front, clearing any activities
	 * above it in the task.
	 */
	public static void startNewRoom(Context context, Intent intent,
			String roomName, String roomId) {
		intent.putExtra("jid", roomName);
		intent.putExtra("room", roomId);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("first_create_room", true);
		intent.setClass(context, MessengerManagerActivity.class);
		context.startActivity(intent);
	}

	private void sendChatMessage(String message) {
		this.messageSender.sendMessage(this.jid, message);
	}

	/**
	 * Returns the comma-separated chat_members value of the room's group row. It returns an empty
	 * string when no row matches or the query throws. The room id is passed only as a selection
	 * argument, with no selection string.
	 */
	private String getChatMembers(String roomId) {
		Cursor c = null;
		String chatMembers = "";
		try {
			c = getContentResolver().query(RosterProvider.groupsChatUri, null,
					null, new String[] { roomId }, null);

			if (c.moveToFirst()) {
				chatMembers = c.getString(c
						.getColumnIndex("chat_members"));
			}
		} catch (Exception e) {
			Log.e("", e.getMessage(), e);
		} finally {
			if (c != null) {
				c.close();
			}
		}

		return chatMembers;
	}

	private void initFromIntent() {
		this.chatAdapter = new MessageListAdapter(
				MessengerManagerActivity.this);

		// Notification settings are read for jid wherever the sound icon is drawn. onCreate
		// creates this object again right after this method returns.
		this.notificationSettings = new ChatSoundSettings(getApplicationContext());

		Intent intent = getIntent();

		// May be null here. Further down it is filled from the intent data when blank.
		this.jid = intent.getStringExtra("jid");

		this.roomId = intent.getStringExtra("room");

		this.shareFile = intent.getBooleanExtra("share_file", false);
		String root = Environment.getExternalStorageDirectory().getAbsolutePath();
		// EXTRA_STREAM holds either one Uri (a single share) or an ArrayList of Uris (a multiple
		// share). Both forms are handled.
		if (this.shareFile) {
			Bundle bundle = intent.getExtras();

			Object uri = bundle.get(Intent.EXTRA_STREAM);
			if ((uri != null) && ((uri instanceof Uri))) {

				// getPathFromUri is tried first. Otherwise the raw URI path is used with "/sdcard"
				// replaced by the external storage root, so "/sdcard/DCIM/a.jpg" becomes
				// "<root>/DCIM/a.jpg".
				if (!StringUtils.isBlank(getPathFromUri((Uri) uri)))
					this.sharedFilePath = getPathFromUri((Uri) uri);
				else if (!StringUtils.isBlank(((Uri) uri).getPath())) {
					this.sharedFilePath = ((Uri) uri).getPath().replace(
							"/sdcard", root);
				}
			} else if ((uri != null) && ((uri instanceof ArrayList))) {
				@SuppressWarnings("unchecked")
				ArrayList<Uri> uris = (ArrayList<Uri>) uri;
				ArrayList<String> uriStrings = new ArrayList();
				if (uris != null) {
					for (Uri auri : uris) {
						if (getPathFromUri(auri) != null)
							uriStrings.add(getPathFromUri(auri));
						else if (!StringUtils.isBlank(auri.getPath()))
							uriStrings
									.add(auri.getPath().replace("/sdcard", root));
					}
					// Several paths are joined with commas, for example "p1,p2". Uris that give no
					// path are left out.
					this.sharedFilePath = TextUtils.join(",",
							uriStrings.toArray());
				}
			}

		}

		this.action = intent.getAction();

		this.firstCreateRoom = intent.getBooleanExtra("first_create_room",
				false);

		// A bare room id such as "abc" becomes "abc" followed by the domain string, with nothing
		// inserted between them.
		if ((this.roomId != null) && (this.roomId.indexOf("@") == -1)) {
			String serverName = DubuMessengerApplication.getDataManager(MessengerManagerActivity.this).domain;
			this.roomId = (this.roomId + serverName);
		}

		if (StringUtils.isBlank(this.jid)) {
			Uri data = intent.getData();
			if (data != null) {
				this.jid = data.toString();
				// Drops everything from the first "/", so "a@host/mobile" becomes "a@host".
				if ((this.jid != null) && (this.jid.contains("/")))
					this.jid = this.jid.substring(0, this.jid.indexOf("/"));
			}
		}
		String userName = this.jid;
		if ((userName != null) && (userName.contains("/"))) {
			userName = userName.substring(0, userName.indexOf("/"));
		}
		// Clears any pending notification stored under this chat's bare jid, since the chat is now
		// being opened.
		if (GenericService.pendingNotifications.containsKey(userName)) {
			GenericService.pendingNotifications.remove(userName);

		}
		if (!StringUtils.isBlank(this.roomId))
			this.chatMode = 1;
		else
			this.chatMode = 0;

		MessengerConfirmListener confirmListener = new MessengerConfirmListener(
				this);
		this.sendReceiveDialog = new DeleteConfirmDialog(this, confirmListener);
		this.resendDialog = new DeleteConfirmDialog(this, null, true);
		initMenus();
	}

	/**
	 * loaderThread is created here but not started. DelayedUiTask runs after 1 ms on the Timer's
	 * own background thread.
	 */
	private void startLoading() {
		this.loaderThread = new Thread(new ManagerReloadRunnable(MessengerManagerActivity.this));

		new Timer().schedule(new DelayedUiTask(MessengerManagerActivity.this), 1L);
	}

	Thread loaderThread = null;

	/**
	 * Inflates the popup content once, with one emoticon grid for portrait and one for landscape.
	 * emoticonScroll belongs to the activity layout, not to the popup, and is used as a spacer of
	 * the same height.
	 */
	public void initEmoticonPopup() {
		this.emoticonScroll = ((ScrollView) findViewById(R.id.messenger_compose_emoticon_content));
		LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.emoticonView = layoutInflater.inflate(
				R.layout.emoticon_popup, null);
		LinearLayout emoticonContain = (LinearLayout) this.emoticonView
				.findViewById(R.id.emoticon_ctn_linearlayout);
		LinearLayout emoticonContainLandScape = (LinearLayout) this.emoticonView
				.findViewById(R.id.emoticon_ctn_linearlayout_landscape);
		new EmoticonPanel(MessengerManagerActivity.this,
				emoticonContain);
		new EmoticonPanel(MessengerManagerActivity.this,
				emoticonContainLandScape);
		// The popup is created non-focusable, so the message field keeps input focus while
		// emoticons are shown.
		this.emoticonPopup = new PopupWindow(this.emoticonView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, false);
		this.emoticonPopup.setContentView(this.emoticonView);
	}

	private boolean emoticonPopupInflated;

	public void showEmoticonPopup() {
		// Builds the popup on first use only. Later calls reuse emoticonView.
		if (!this.emoticonPopupInflated) {
			initEmoticonPopup();
			this.emoticonPopupInflated = true;
		}
		LinearLayout emoticonPopupLayout = (LinearLayout) this.emoticonView
				.findViewById(R.id.emoticon_popup);

		ScrollView emoticonPortrait = (ScrollView) this.emoticonView
				.findViewById(R.id.emoticon_scrollview);
		ScrollView emoticonLandscape = (ScrollView) this.emoticonView
				.findViewById(R.id.emoticon_scrollview_landscape);
		int keyboardHeight;
		if (this.isLandscape) {
			// The preference keys are spelled "landcape_keyboard_size" and
			// "portrait_keyboard_sise". Any code that saves these sizes must use the same
			// spellings.
			if (this.landscapeKeyboardHeight <= 0) {
				this.landscapeKeyboardHeight = this.preferences.getInt(
						"landcape_keyboard_size", 0);
			}
			emoticonPortrait.setVisibility(View.GONE);

			emoticonLandscape.setVisibility(View.VISIBLE);
			keyboardHeight = this.landscapeKeyboardHeight;
		} else {
			if (this.portraitKeyboardHeight <= 0) {
				this.portraitKeyboardHeight = this.preferences.getInt(
						"portrait_keyboard_sise", 0);
			}
			emoticonPortrait.setVisibility(View.VISIBLE);
			emoticonLandscape.setVisibility(View.GONE);
			keyboardHeight = this.portraitKeyboardHeight;
		}
		// The popup, its root layout and the in-layout spacer all get the same height, the
		// keyboard height minus keyboardOffset: 800 and 50 give 750. The spacer therefore lifts
		// the list by exactly the area the popup covers.
		emoticonPopupLayout
				.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
						keyboardHeight - this.keyboardOffset));

		this.emoticonPopup.setHeight(keyboardHeight - this.keyboardOffset);

		ViewGroup.LayoutParams emoticonScrollParams = this.emoticonScroll
				.getLayoutParams();
		emoticonScrollParams.height = (keyboardHeight - this.keyboardOffset);
		this.emoticonScroll.setLayoutParams(emoticonScrollParams);

		LinearLayout parentLayout = (LinearLayout) findViewById(R.id.activity_messenger_manager);
		this.emoticonPopup.showAtLocation(parentLayout, Gravity.BOTTOM, 0, 0);
		this.emoticonScroll.setVisibility(View.VISIBLE);
		// ADJUST_PAN while the popup is up. toggleEmoticonPopup and hideKeyboardIfNeeded switch
		// back to ADJUST_RESIZE.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		// If the newest row was visible, the list briefly uses ALWAYS_SCROLL and jumps to the end.
		// NORMAL then keeps it following new rows only while the last row stays visible.
		if (this.chatListView.getLastVisiblePosition() == this.chatListView.getCount() - 1) {
			this.chatListView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
			this.chatListView.setSelection(this.chatListView.getCount());
		}
		this.chatListView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_NORMAL);
	}

	public void toggleEmoticonPopup() {
		// The closing path undoes showEmoticonPopup: it hides the spacer, stops transcript
		// scrolling, restores resize mode, hides the keyboard and dismisses the popup.
		if ((this.emoticonPopup != null) && (this.emoticonPopup.isShowing())) {
			this.emoticonScroll.setVisibility(View.GONE);
			this.chatListView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_DISABLED);
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
			ActivityUtils.hideKeyboard(this);

			this.emoticonPopup.dismiss();
		} else {
			showEmoticonPopup();
		}
	}

	public void showDeleteDialog() {
		// Does nothing once onDestroy has cleared the dialog.
		if (this.sendReceiveDialog != null) {
			this.sendReceiveDialog
					.setContent(getString(R.string.dialog_delete_content));
			this.sendReceiveDialog
					.setTitle(getString(R.string.tab_exit));
			this.sendReceiveDialog.show();
			this.pendingDialogId = R.id.tab_exit;
		}
	}

	/**
	 * Tells the session about the deletion, passing 1 for a received message and 0 for a sent one.
	 * In group mode it passes roomId; otherwise it passes the full "jid/presence" address. The
	 * message is then removed from items and its provider row deleted.
	 */
	public void deleteSelectedMessage() {

		if (this.chatMode == 1)
			this.messageSender.updateMessage(this.longClickedMessage.getId(),
					!this.longClickedMessage.isMine() ? 1 : 0, this.roomId, "");
		else
			this.messageSender.updateMessage(
					this.longClickedMessage.getId(),
					!this.longClickedMessage.isMine() ? 1 : 0,
					"",
					this.jid + "/" + getPresenceStatus(this.jid));
		// Removed by object identity, so longClickedMessage must be the instance held in items.
		chatAdapter.items.remove(this.longClickedMessage);
		this.chatAdapter.notifyDataSetChanged();
		Uri chatMessageUri = ChatProvider.chatUri.buildUpon()
				.appendPath(String.valueOf(this.longClickedMessage.getId()))
				.build();

		getContentResolver().delete(chatMessageUri, null, null);
	}

	public void deleteConversation() {
		// A group chat leaves the room first, then deletes the group row and every message tagged
		// with the room id. A one-to-one chat deletes every row whose jid column equals jid.
		if (this.chatMode == 1) {
			leaveRoom();
			getContentResolver().delete(RosterProvider.groupsChatUri,
					"room_id=?",
					new String[] { this.roomId });

			getContentResolver().delete(ChatProvider.chatUri,
					"group_chat=?",
					new String[] { this.roomId });
		} else {
			getContentResolver().delete(ChatProvider.chatUri,
					"jid=?",
					new String[] { this.jid });
		}
		onBackPressed();
	}

	/**
	 * Looks the message up in the adapter by id, so the instance that is removed is the adapter's
	 * own, even if longClickedMessage is a different object for the same row.
	 */
	public void deleteLongClickedMessage() {
		if (this.longClickedMessage != null) {
			MessageInfo info = this.chatAdapter
					.findMessageById(this.longClickedMessage.getId());
			if (info != null) {
				this.chatAdapter.items.remove(info);
				this.chatAdapter.notifyDataSetChanged();
				Uri chatMessageUri = ChatProvider.chatUri.buildUpon()
						.appendPath(String.valueOf(this.longClickedMessage.getId()))
						.build();

				getContentResolver().delete(chatMessageUri, null, null);
			}
		}
	}

	public void resendFile() {
		if (this.longClickedMessage != null) {
			MessageInfo info = this.chatAdapter
					.findMessageById(this.longClickedMessage.getId());
			if (info != null) {
				// Clears the error mark and resets progress to 0 before the resend, so the row is
				// redrawn as a transfer in progress.
				info.setShowError(false);
				info.setProgress(0.0F);
				this.chatAdapter.notifyDataSetChanged();

				ContentValues values = new ContentValues();
				// A transfer_status of -1 is what the loaders read as showError, so writing 0
				// keeps a reload from showing the error again.
				values.put("transfer_status", Integer.valueOf(0));
				Uri uri = ChatProvider.chatUri.buildUpon()
						.appendPath(String.valueOf(info.getId())).build();

				getContentResolver().update(uri, values, null, null);

				// Passes the existing message id. In group mode sendFileTo forwards only the path.
				sendFileTo(info.getPath(), info.getId());
			}
		}
	}

	public void takePhoto() {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// Photos go into a per-user folder under ServerConfig.photoDirectory, created on first
		// use.
		File dir = new File(ServerConfig.photoDirectory
				+ DubuMessengerApplication.getMessengerInstance().dataManager.ownUser + "/");
		if (!dir.exists()) {
			dir.mkdirs();
		}
		// The quoted parts are literal text, so the name is "Nimbus_", the date as yyyyMMdd, "_",
		// the time as HHmmss, then ".jpg".
		String imageFileName = DateFormatter.format(new Date(),
				"'Nimbus_'yyyyMMdd'_'HHmmss'.jpg'");
		this.photoUri = Uri.fromFile(StorageUtils.createFile(dir, imageFileName));
		// EXTRA_OUTPUT makes the camera write the full image to photoUri. The result comes back to
		// onActivityResult with request code 3.
		intent.putExtra(MediaStore.EXTRA_OUTPUT, this.photoUri);
		startActivityForResult(intent, 3);
	}

	/**
	 * Item ids are the values passed back to the click handlers. add_option_1 to add_option_5 are
	 * matched in onClickAddOption.
	 */
	protected void initMenus() {
		this.sendMenu = new ActionPopup(MessengerManagerActivity.this, -1,
				getString(R.string.common_button_send), null);

		this.sendMenu.addItem(getString(R.string.send_single_photo),
				R.id.add_option_1, R.layout.mail_custom_popup_row, null, true);

		this.sendMenu.addItem(getString(R.string.send_multiple_photo),
				R.id.add_option_2,
				R.layout.mail_custom_popup_row, null, true);
		this.sendMenu.addItem(getString(R.string.send_single_video),
				R.id.add_option_3, R.layout.mail_custom_popup_row, null, true);
		this.sendMenu.addItem(getString(R.string.send_my_files),
				R.id.add_option_4, R.layout.mail_custom_popup_row, null, true);
		this.sendMenu.addItem(getString(R.string.send_camera_shoot),
				R.id.add_option_5, R.layout.mail_custom_popup_row, null, true);

		// The long-click menu is shown by selectMessage and selectMessageAt. Its item ids also
		// arrive in onClickAddOption.
		this.longClickMenu = new ActionPopup(MessengerManagerActivity.this, -1,
				getString(R.string.dialog_chat_long_click_title), null);

		this.longClickMenu.addItem(
				getString(R.string.dialog_chat_long_click_copy),
				R.id.dialog_chat_long_click_copy,
				R.layout.mail_custom_popup_row, null, true);

		this.longClickMenu.addItem(
				getString(R.string.dialog_chat_long_click_share),
				R.id.dialog_chat_long_click_share,
				R.layout.mail_custom_popup_row, null, true);

		this.longClickMenu.addItem(
				getString(R.string.dialog_chat_long_click_forward),
				R.id.dialog_chat_long_click_forward,
				R.layout.mail_custom_popup_row, null, true);

		this.longClickMenu.addItem(getString(R.string.common_button_delete),
				R.id.dialog_chat_long_click_delete,
				R.layout.mail_custom_popup_row, null, true);
	}

	public void showSendMenu() {
		this.sendMenu.show();
	}

	public void showParticipants() {
		int viewId = 0;
		String user = DubuMessengerApplication.getDataManager(MessengerManagerActivity.this).ownUser;
		// A group chat lists one row per member, numbered from 0. A one-to-one chat shows a popup
		// for the single contact.
		if (this.chatMode == 1) {
			ActionPopup participantsPopup = new ActionPopup(
					MessengerManagerActivity.this, -1, getString(R.string.view_participients), null);

			Cursor cursor = getContentResolver().query(
					RosterProvider.groupsChatUri, null, null,
					new String[] { this.roomId }, null);
			String chatMembers = "";
			if (cursor.moveToFirst()) {
				chatMembers = cursor.getString(cursor
						.getColumnIndex("chat_members"));
			}
			cursor.close();
			// "".split(",") returns one empty element, so a room without a members value still
			// yields one row for an empty member.
			String[] members = chatMembers.split(",");
			if ((members != null) && (members.length > 0)) {
				ContactInfo info;
				for (String member : members) {
					// findContact may return no contact for a member. That result is passed to the
					// popup as it is.
					info = this.contactResolver.findContact(user, member);

					participantsPopup.addItem(viewId,
							R.layout.mail_list_edit_item, info, true);
					viewId++;
				}
			}
			participantsPopup.show();
		} else {
			ContactInfo info = this.contactResolver.findContact(user, this.jid);
			ActionPopup popup = new ActionPopup(
					MessengerManagerActivity.this, info);
			popup.addItem(R.layout.popup_dialog_tab,
					this.jid, true);
			popup.show();
		}
	}

	@SuppressLint({ "NewApi", "ServiceCast" })
	public void copyMessage() {
		if (this.selectedMessage != null)
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
				ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
				clipboard.setText(this.selectedMessage.getMessage());
			} else {
				android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);

				ClipData clip = ClipData
						.newPlainText("text", this.selectedMessage
								.getMessage());

				clipboard.setPrimaryClip(clip);
			}
	}

	public void shareMessage() {
		try {
			if (this.selectedMessage != null) {
				Intent intent = new Intent();
				// Offers the message's plain text to any app that accepts ACTION_SEND with type
				// text/plain, through a chooser.
				intent.setAction(Intent.ACTION_SEND);

				intent.putExtra(Intent.EXTRA_TEXT,
						this.selectedMessage.getMessage());

				intent.setType("text/plain");

				startActivity(Intent.createChooser(intent,
						"Share message to.."));
			}
		} catch (Exception e) {
			Log.e("Nimbus Mail List", "", e);
		}
	}

	public void openAddressBook() {
		AddressBookActivity.start(MessengerManagerActivity.this);
	}

	public void deleteMessage() {
		try {
			if (this.selectedMessage != null) {
				// chatObserver is unregistered for the duration of the delete, so this screen's
				// own provider change does not trigger the observer. It is registered again
				// afterwards.
				getContentResolver().unregisterContentObserver(
						this.chatObserver);

				long messageId = this.selectedMessage.getId();

				Uri chatMessageUri = ChatProvider.chatUri.buildUpon()
						.appendPath(String.valueOf(this.selectedMessage.getId()))
						.build();

				int res = getContentResolver().delete(chatMessageUri, null, null);
				// The message leaves the list only if the provider actually deleted a row.
				if (res > 0) {
					this.chatAdapter.items.remove(this.chatAdapter.findMessageById(messageId));

					this.chatAdapter.notifyDataSetChanged();
				}

				getContentResolver().registerContentObserver(ChatProvider.chatUri, true,
								this.chatObserver);

			}

		} catch (Exception e) {
			Log.e("Nimbus Mail List", "", e);
		}
	}

	public void updateStatusIcons() {
		ImageView imgStatus = (ImageView) findViewById(R.id.mess_manager_win_status_image);
		ImageView imgMobile = (ImageView) findViewById(R.id.mess_manager_mobile_status_image);
		ImageView imgWeb = (ImageView) findViewById(R.id.mess_manager_web_status_image);
		// All three icons are hidden first. Group chats leave them hidden. One-to-one chats show
		// the main status icon, and also the mobile and web icons when that presence is not
		// offline.
		if ((imgStatus != null) && (imgMobile != null) && (imgWeb != null)) {
			imgWeb.setVisibility(View.GONE);
			imgStatus.setVisibility(View.GONE);
			imgMobile.setVisibility(View.GONE);
			if (this.chatMode != 1) {
				imgStatus.setVisibility(View.VISIBLE);

				String user = DubuMessengerApplication.getDataManager(this).ownUser;
				ContactInfo info = this.contactResolver.findContact(user, this.jid);
				// With no matching contact, the status icon stays visible with whatever image it
				// already had.
				if (info != null) {
					imgStatus.setImageResource(MessengerUtils
							.getStatusIcon(info.getStatus()));
					if (info.getStatusMobile() != PresenceMode.offline
							.ordinal()) {
						imgMobile.setVisibility(View.VISIBLE);
					}
					if (info.getStatusWeb() != PresenceMode.offline
							.ordinal())
						imgWeb.setVisibility(View.VISIBLE);
				}
			}
		}
	}

	public void updateSoundIcon() {
		ImageView soundIcon = (ImageView) findViewById(R.id.mess_manager_win_status_reminder);
		if (this.notificationSettings.isSoundOn(this.jid)) {
			soundIcon.setImageResource(R.drawable.sound_on);
		} else {
			soundIcon.setImageResource(R.drawable.sound_off);
		}
	}

	public void onDialogPositive() {
		// dialogAction decides what the positive button does: resend for the resend/delete prompt,
		// accept for the accept/reject prompt. Any other id does nothing.
		switch (this.dialogAction) {
		case R.id.dialog_request_or_delete:
			resendFile();
			break;
		case R.id.dialog_accept_or_reject:
			acceptFile();
		}
	}

	public void onDialogNegative() {
		// Negative counterpart of onDialogPositive: delete for the resend/delete prompt, reject
		// for the accept/reject prompt.
		switch (this.dialogAction) {
		case R.id.dialog_request_or_delete:
			deleteLongClickedMessage();
			break;
		case R.id.dialog_accept_or_reject:
			rejectFile();
		}
	}

	@Override
	protected void onDestroy() {
		try {
			// Receivers, observers, bindings and the static tasks are released inside one try. An
			// exception stops the remaining releases, but the field clearing below still runs.
			unregisterReceiver(this.fileTransferChangeReceiver);
			unregisterReceiver(this.sendGroupFileReceiver);
			unregisterReceiver(this.fileTransferCompletedReceiver);
			unregisterReceiver(this.joinedLeftGroupReceiver);
			unregisterReceiver(this.imageStatusReceiver);
			unregisterReceiver(this.noticeFileStatusReceiver);

			getContentResolver().unregisterContentObserver(this.chatObserver);
			getContentResolver().unregisterContentObserver(this.rosterObserver);
			unbindServices();
			recycleView(findViewById(R.id.activity_messenger_manager));
			// cancel() and cancel(true) are both called on each task, and the static field is then
			// cleared so the next onCreate finds nothing to cancel.
			if (lastChatUpdateTask != null) {
				lastChatUpdateTask.cancel();
				lastChatUpdateTask.cancel(true);
			}
			lastChatUpdateTask = null;
			if (unreadCountTask != null) {
				unreadCountTask.cancel();
				unreadCountTask.cancel(true);
			}
			unreadCountTask = null;
		} catch (Exception e) {
			Log.e("onDestroy-MessengerManagerActivity", e.getMessage());
		}
		// Drops references to views, dialogs, receivers and data so the destroyed activity does
		// not keep them reachable.
		this.rosterObserver = null;
		this.jid = null;
		this.serviceIntent = null;
		this.serviceConnection = null;
		this.messageSender = null;
		this.chatObserver = null;
		this.tabBar = null;
		this.emoticonPanel = null;
		this.emoticonPanelLandscape = null;
		this.portraitKeyboardHeight = 0;
		this.sendReceiveDialog = null;
		this.resendDialog = null;
		this.selectedMessage = null;
		this.preferences = null;
		this.preferencesEditor = null;
		this.sendMenu = null;
		this.longClickMenu = null;
		this.contactResolver = null;
		this.longClickedMessage = null;
		this.scrollToBottom = true;
		this.chatListView = null;
		this.loadingView = null;
		this.chatAdapter = null;
		this.chatEventListener = null;
		this.roomId = null;
		this.fileTransferChangeReceiver = null;
		this.sendGroupFileReceiver = null;
		this.fileTransferCompletedReceiver = null;
		this.joinedLeftGroupReceiver = null;
		this.imageStatusReceiver = null;
		this.noticeFileStatusReceiver = null;
		this.slidingMenu = null;
		this.mailHelper = null;
		this.mailService = null;
		this.loadingAnimation = null;
		this.emoticonPopup = null;
		this.emoticonView = null;
		this.emoticonScroll = null;
		this.action = null;
		this.pendingJids = null;
		super.onDestroy();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// A "path_images_send" extra sends that file to the current chat and nothing else happens.
		String path = intent.getStringExtra("path_images_send");
		if (!StringUtils.isBlank(path))
			sendFileTo(path, 0L);
		else {
			String jabberID = intent.getStringExtra("jid");
			String roomName = intent.getStringExtra("room");
			String passedAction = intent.getAction();
			// "Notification" and "noHistory" intents switch this screen to another conversation: a
			// new title, a reloaded list and services rebound to the new chat URI.
			if ((passedAction != null)
					&& ((passedAction.equalsIgnoreCase("Notification")) || (passedAction
							.equalsIgnoreCase("noHistory")))) {
				// An id containing the server domain is treated as a room. jid becomes the member
				// list without the account's user name. For members "me@d,a@d,b@d" and user
				// "me@d", the steps give ",a@d,b@d", then "a@d,b@d" once the leading comma is cut.
				if (jabberID
						.indexOf(DubuMessengerApplication
								.getDataManager(MessengerManagerActivity.this).domain) >= 0) {
					this.jid = getChatMembers(jabberID);

					this.jid = this.jid
							.replaceAll(DubuMessengerApplication.getMessengerInstance()
									.getAccount().getUserName(), "");
					// Collapses the double comma left when the removed name was in the middle:
					// "a@d,,b@d" becomes "a@d,b@d".
					this.jid = this.jid.replaceAll(",,", ",");
					if (this.jid.indexOf(",") == 0)
						this.jid = this.jid.substring(1);
					if (this.jid.endsWith(",")) {
						this.jid = this.jid.substring(0, this.jid.length() - 1);
					}
					this.roomId = jabberID;
				} else {
					this.jid = jabberID;
					this.roomId = null;
				}
				updateSoundIcon();
				if ((this.roomId != null) && (this.roomId.indexOf("@") == -1)) {
					String serverName = DubuMessengerApplication.getDataManager(MessengerManagerActivity.this).domain;
					this.roomId = (this.roomId + serverName);
				}
				if (StringUtils.isBlank(this.jid)) {
					Uri data = intent.getData();
					if (data != null) {
						this.jid = data.toString();
						if ((this.jid != null) && (this.jid.contains("/")))
							this.jid = this.jid.substring(0,
									this.jid.indexOf("/"));
					}
				}
				if (!StringUtils.isBlank(this.roomId))
					this.chatMode = 1;
				else {
					this.chatMode = 0;
				}

				// The pending notification is cleared under the intent's "userName" extra, not
				// under jid.
				String userName = intent.getStringExtra("userName");
				if (GenericService.pendingNotifications.containsKey(userName)) {
					GenericService.pendingNotifications.remove(userName);
				}

				String chatTitle = getDisplayName(this.jid);
				TextView chatTitleText = (TextView) findViewById(R.id.mess_manager_chat_title);
				if (this.chatMode == 1) {
					this.jid.split(",");
					// The group title comes from ChatNameStore, keyed by the member list. If no
					// name is stored, the generic group title is used.
					String nameForGroupChat = new ChatNameStore(
							getBaseContext()).getName(this.jid);
					if ((nameForGroupChat != null)
							&& (nameForGroupChat.length() > 0))
						chatTitleText.setText(nameForGroupChat);
					else
						chatTitleText.setText(getString(R.string.groupchat_title));
				} else {
					chatTitleText.setText(chatTitle);
				}
				// Items are cleared first, so loadMessages starts at offset 0 and loads the newest
				// 20 rows of the new chat.
				this.chatAdapter.items.clear();
				loadMessages();

				// The binding is dropped and made again, so the service receives serviceIntent
				// with the new chat URI.
				unbindServices();
				if (this.chatMode == 1) {
					Uri uri = Uri.parse(this.roomId);
					this.serviceIntent.setData(uri);
				} else {
					Uri uri = Uri.parse(this.jid);
					this.serviceIntent.setData(uri);
				}

				bindServices();
			} else {
				// Any other intent adds a person. The jid comes from the extra, or from the intent
				// data when the extra is blank.
				if (StringUtils.isBlank(jabberID)) {
					jabberID = intent.getData().toString();
				}
				if ((jabberID == null)
						|| (!(jabberID.equals(this.jid)))) {
					if ((roomName != null) && (roomName.indexOf("@") == -1)) {
						String serverName = DubuMessengerApplication.getDataManager(MessengerManagerActivity.this).domain;
						roomName += serverName;
					}

					// The new jid is appended to the member list before the mode checks.
					this.jid += ("," + jabberID);
					// An open group gets an invitation. A one-to-one chat with no room name keeps
					// only the new jid and returns without reloading.
					if (this.chatMode == 1) {
						this.messageSender.inviteToRoom(this.roomId, jabberID);
					} else {
						if (StringUtils.isBlank(roomName)) {
							this.jid = jabberID;
							return;
						}

						// Turns the one-to-one chat into a group: it joins the named room with
						// every jid, switches to group mode and rebinds with the room's URI.
						this.messageSender.joinRoom(roomName, this.jid);

						this.chatMode = 1;
						this.roomId = roomName;

						if (this.serviceIntent != null) {
							if (this.chatMode == 1) {
								Uri uri = Uri.parse(this.roomId);
								this.serviceIntent.setData(uri);
							} else {
								Uri uri = Uri.parse(this.jid);
								this.serviceIntent.setData(uri);
							}

							unbindServices();
							bindServices();
						}
					}
					((TextView) findViewById(R.id.mess_manager_chat_title))
							.setText(getString(R.string.groupchat_title));
				}
			}
		}
	}

	public void rejectFile() {
		if (this.longClickedMessage != null) {
			// Action code 2 is sent for a rejection. The message then leaves both the list and the
			// provider.
			this.messageSender.setMessageAction(
					this.longClickedMessage.getId(), 2);
			this.chatAdapter.items.remove(this.longClickedMessage);
			this.chatAdapter.notifyDataSetChanged();
			Uri chatMessageUri = ChatProvider.chatUri.buildUpon()
					.appendPath(String.valueOf(this.longClickedMessage.getId()))
					.build();
			getContentResolver().delete(chatMessageUri, null, null);
		}
	}

	public void acceptFile() {
		if (this.longClickedMessage != null) {
			// Action code 1 is sent for an acceptance. The receive buttons are hidden and progress
			// is set to 0, so the row shows a transfer in progress, and onMessageClick does not
			// open it while progress is 0 or more.
			this.messageSender.setMessageAction(
					this.longClickedMessage.getId(), 1);
			this.longClickedMessage.setShowReceiveButtons(false);
			this.longClickedMessage.setProgress(0.0F);
			this.chatAdapter.notifyDataSetChanged();
		}
	}

	public void onPrivateChatInfo(ChatPrivateInfo chatInfo) {
		// Only schedules ScrollToBottomTask on the UI thread.
		runOnUiThread(new ScrollToBottomTask(MessengerManagerActivity.this));
	}

	public void selectMessage(MessageInfo selectedMessage) {
		this.selectedMessage = selectedMessage;
		this.longClickMenu.show();
	}

	public void hideKeyboardIfNeeded() {
		// emoticonView is null until the popup is first built, and emoticonScroll is assigned at
		// the same time. Checking emoticonView first keeps the second test from reading a null
		// field.
		if ((this.emoticonView == null)
				|| (this.emoticonScroll.getVisibility() != View.VISIBLE))
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
	}

	@Override
	public void openCloseMenu() {
		// Before the menu toggles, the app list bar is made visible and the arrow is switched to
		// its up image.
		this.slidingMenu.findViewById(R.id.actionBarListApps).setVisibility(View.VISIBLE);
		((ImageView) this.slidingMenu
				.findViewById(R.id.menubar_arrow_img))
				.setImageResource(R.drawable.top_arrowup);
		this.slidingMenu.toggle();
	}

	public void openCloseMenu(View view) {
		this.slidingMenu.toggle();
	}

	public void markMessagesRead() {
		// Marks the whole conversation read in conversationUri, keyed by jid or, in group mode, by
		// roomId. onStart calls this each time the screen starts.
		String where = "conv=?";
		String[] whereArgs = { String.valueOf(this.jid) };
		if (this.chatMode == 1) {
			whereArgs = new String[] { String.valueOf(this.roomId) };
		}
		ContentValues values = new ContentValues();
		values.put("read", Integer.valueOf(1));
		
		getContentResolver().update(ChatProvider.conversationUri, values, where, whereArgs);
	}

	public SlidingMenu getSlidingMenu() {
		return this.slidingMenu;
	}

	public void openSettings() {
		this.slidingMenu.toggle();
		SettingsActivity.launch(MessengerManagerActivity.this);
		overridePendingTransition(R.anim.slide_in_up,
				R.anim.splash_fade_hold);
	}

	public void updateSendButton(CharSequence s) {
		String str = String.valueOf(s);

		ImageButton addBtn = (ImageButton) findViewById(R.id.mess_manager_chat_add_btn);
		Button sendBtn = (Button) findViewById(R.id.mess_manager_chat_send_btn);
		// Whitespace-only text counts as blank, so "  " still shows the add button.
		if (StringUtils.isBlank(str)) {
			addBtn.setVisibility(View.VISIBLE);
			sendBtn.setVisibility(View.GONE);
		} else {
			sendBtn.setVisibility(View.VISIBLE);
			addBtn.setVisibility(View.GONE);
		}
	}

	public void markIncomingRead() {
		String user = DubuMessengerApplication.getDataManager(MessengerManagerActivity.this).ownUser;
		// Covers incoming rows with msg_event_flag 0 in this chat. The where clause and its
		// arguments are handed to the session unchanged.
		String where = "from_me = 0 and msg_event_flag = 0 and user = ? and jid=?";
		String[] whereArgs = { user, this.jid };
		if (this.chatMode == 1) {
			where = "from_me = 0 and msg_event_flag = 0 and user=? and group_chat=?";
			whereArgs = new String[] { user, this.roomId };
		}
		this.messageSender.markMessagesRead(where, whereArgs);
	}

	/**
	 * Returns the list position, which is the item index plus one, or -1 if the id is absent.
	 * removeMessage and onSendCanceled subtract one again, and updateProgress compares the value
	 * directly with the list view's visible positions.
	 */
	public int indexOfMessage(long messageId) {
		int i = 0;
		for (int len = this.chatAdapter.items.size(); i < len; i++) {
			MessageInfo info = (MessageInfo) this.chatAdapter.items.get(i);
			if (info.getId() == messageId) {
				return i + 1;
			}
		}
		return -1;
	}

	public void removeMessage(long messageId) {
		int index = indexOfMessage(messageId);
		if (index != -1) {
			// With index 5, items[4] is removed.
			this.chatAdapter.items.remove(index - 1);
			this.chatAdapter.notifyDataSetChanged();
		}
	}

	public void updateTransferStatus(String jabberID, String actionName,
			long messageId) {
		String fileName = "";
		MessageInfo info = this.chatAdapter.findMessageById(messageId);
		if (info != null) {
			// The file name is the last path segment: "/a/b/c.jpg" gives "c.jpg".
			String[] temp = info.getPath().split("/");
			fileName = temp[(temp.length - 1)];
		}
		String jid = "";
		// The resource is removed only when "/" comes after the first character: "x@d/res" becomes
		// "x@d".
		if (jabberID.indexOf("/") > 0)
			jid = jabberID.substring(0, jabberID.indexOf("/"));
		else {
			jid = jabberID;
		}
		String statusText;
		// "reject" produces the rejected-file text. Any other action name produces the
		// sent-successfully text.
		if (actionName.equals("reject"))
			statusText = getString(R.string.html_format, jid,
					getString(R.string.reject_file) + " " + fileName);
		else {
			statusText = getString(R.string.html_format, jid,
					getString(R.string.send_successfully) + " " + fileName);
		}

		MessageInfo notifyGroupInfo = new MessageInfo();
		notifyGroupInfo.setNotifyGroup(true);
		notifyGroupInfo.setHtmlMessage(statusText);
		notifyGroupInfo.setTime(new Date());
		// The notice goes at the end of the list, among the newest rows.
		this.chatAdapter.items.add(notifyGroupInfo);

		removeGroupProgress(messageId, jabberID);

		// Same key, the message id as text, that loadMessages and loadChatInfo read the status
		// from: the recipients still pending, as "jid:progress[:status]" entries.
		StringBuilder pending = new StringBuilder();
		// Two remaining recipients a@d at 0.5 with no status and b@d at 0.0 with "waiting" are
		// saved as "a@d:0.5,b@d:0.0:waiting". With none left, an empty string is saved.
		for (Object entry : info.getGroupProgressInfos()) {
			GroupProgressInfo progressInfo = (GroupProgressInfo) entry;
			if (pending.length() > 0)
				pending.append(",");
			pending.append(progressInfo.getJid()).append(":").append(progressInfo.getProgress());
			if (progressInfo.getStatus() != null)
				pending.append(":").append(progressInfo.getStatus());
		}
		MessengerUtils.saveValue(this, messageId + "", pending.toString());
		this.chatAdapter.notifyDataSetChanged();
		// Moves to the end of the list so the new notice is in view.
		this.chatListView.setSelection(this.chatAdapter.getCount());
	}

	public void leaveRoom() {
		// Does nothing unless a room id is set.
		if (!StringUtils.isBlank(this.roomId)) {
			this.messageSender.leaveGroup(this.roomId, this.jid);
		}
	}

	public void switchChat(String newJid) {
		try {
			// Switches to a one-to-one chat with newJid. roomId is not changed here, but the
			// loading queries follow chatMode.
			this.jid = newJid;
			this.chatMode = 0;
			String title = getDisplayName(this.jid);
			TextView chatTitleText = (TextView) findViewById(R.id.mess_manager_chat_title);
			chatTitleText.setText(title);
			// Clearing the items first makes loadMessages fetch the newest page for the new jid.
			this.chatAdapter.items.clear();
			loadMessages();
			this.chatAdapter.notifyDataSetChanged();
			this.chatListView.setSelection(this.chatAdapter.getCount());
			updateStatusIcons();
			updateSoundIcon();
			// The tab bar is rebuilt with the new jid.
			initTabBar(this.jid);
		} catch (Exception e) {
			Log.e(MessengerManagerActivity.class.getSimpleName(), "", e);
		}
	}

	/**
	 * Only RESULT_OK is handled. Request code 1 comes from openFileChooser, 2 returns a
	 * forward recipient in "jabberForward", and 3 comes from takePhoto.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		try {
			if (resultCode != RESULT_OK)
				return;
			if (requestCode == 1) {
				// getPathFromUri may return null for the chosen content. In that case nothing is
				// sent.
				Uri uri = data.getData();
				String path = getPathFromUri(uri);
				if (path != null) {
					sendFileTo(path, 0L);
				}
			} else if (requestCode == 2) {
				if (this.selectedMessage != null) {
					// The forwarded message is sent in its HTML form to the jid picked in the
					// address book.
					String recipient = data.getStringExtra("jabberForward");
					this.messageSender.forwardMessage(
							this.selectedMessage.getHtmlMessage(), recipient);
				}
			} else if (requestCode == 3) {
				// Uses the returned data URI when there is one. Otherwise it uses photoUri, the
				// file the camera was asked to write.
				Uri imageUri = (data == null || data.getData() == null) ? this.photoUri : data.getData();
				String imagePath = imageUri.getPath();
			
				this.mediaScanListener = new MediaScanCallback(this, imagePath);
				this.mediaScanner = new MediaScannerConnection(this,
						this.mediaScanListener);
				// The connection is handed to the callback before connect, because the scan
				// callback arrives after the asynchronous connection is made.
				this.mediaScanListener.setConnection(this.mediaScanner);
				this.mediaScanner.connect();
			}
		} catch (Exception e) {
			Log.e(MessengerManagerActivity.class.getSimpleName(), "", e);
		}
	}

	@Override
	public void onBackPressed() {
		// The back key does nothing while the chat layout is absent, for example while the splash
		// layout shown for "noHistory" is up.
		if (findViewById(R.id.activity_messenger_manager) != null) {
			// Order of handling: an open sliding menu closes first, then an open emoticon popup.
			// Only after that does the screen leave, to the mail screen for a task root or a
			// share, or by a plain finish for "noHistory".
			if ((this.slidingMenu != null) && (this.slidingMenu.isMenuShowing()))
				this.slidingMenu.toggle();
			else {
				if (this.emoticonScroll != null) {
					this.emoticonScroll.setVisibility(View.GONE);
				}
				if ((this.emoticonPopup != null)
						&& (this.emoticonPopup.isShowing()))
					this.emoticonPopup.dismiss();
				else if (isTaskRoot() || ("share_file".equals(this.action))) {
					openMailManager(false);
					finish();
				} else if ("noHistory".equals(this.action)) {
					// The action is cleared before finishing, so "noHistory" handling happens only
					// once.
					this.action = "";
					finish();
				} else {
					super.onBackPressed();
				}
			}
		}
	}

	/**
	 * Ids match the items built in initMenus: 1 image, 2 photo list, 3 video, 4 any file, 5
	 * camera; then the long-click menu: copy, share, forward (picked in the address book, back in
	 * onActivityResult request 2) and delete. ActionPopup hands every item clicked here.
	 */
	public void onClickAddOption(View view) {
		if (view.getId() == R.id.add_option_1) {
			openFileChooser("image/*");
		} else if (view.getId() == R.id.add_option_2) {
			PhotoListActivity.start(MessengerManagerActivity.this);
		} else if (view.getId() == R.id.add_option_3) {
			openFileChooser("video/*");
		} else if (view.getId() == R.id.add_option_4) {
			openFileChooser("*/*");
		} else if (view.getId() == R.id.add_option_5)
			takePhoto();
		else if (view.getId() == R.id.dialog_chat_long_click_copy)
			copyMessage();
		else if (view.getId() == R.id.dialog_chat_long_click_share)
			shareMessage();
		else if (view.getId() == R.id.dialog_chat_long_click_forward)
			AddressBookActivity.startForward(MessengerManagerActivity.this);
		else if (view.getId() == R.id.dialog_chat_long_click_delete)
			deleteMessage();
	}

	/**
	 * An idle list maps to MessengerState.mode 1, and any other scroll state to 2.
	 */
	public void setScrollState(int scrollState) {
		this.scrollState = scrollState;
		if (this.scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE)
			MessengerState.mode = 1;
		else
			MessengerState.mode = 2;
	}

	public void openFileChooser(String fileType) {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		if (!StringUtils.isBlank(fileType))
			intent.setType(fileType);
		else {
			intent.setType("*/*");
		}
		startActivityForResult(Intent.createChooser(intent, null), 1);
	}

	public void completeRefresh() {
		// Ends the pull-to-refresh state of the list.
		this.chatListView.onRefreshComplete();
	}

	/**
	 * Same single-contact popup as one-to-one showParticipants, but for any jid.
	 */
	public void showContactPopup(String jid) {
		String user = DubuMessengerApplication.getDataManager(MessengerManagerActivity.this).ownUser;
		ContactInfo info = this.contactResolver.findContact(user, jid);
		ActionPopup popup = new ActionPopup(MessengerManagerActivity.this,
				info);
		popup.addItem(R.layout.popup_dialog_tab, jid, true);
		popup.show();
	}

	/**
	 * True only when the message is in the adapter, has a progress list, and that list holds an
	 * entry whose jid matches exactly.
	 */
	public boolean hasGroupProgress(long messageId, String jid) {
		MessageInfo messageSending = this.chatAdapter.findMessageById(messageId);
		if (messageSending != null && messageSending.getGroupProgressInfos() != null) {
			List<GroupProgressInfo> groupProgressList = (List<GroupProgressInfo>) messageSending.getGroupProgressInfos();
			for (GroupProgressInfo progressInfo : groupProgressList) {
				if (progressInfo.getJid().equals(jid)) {
					return true;
				}
			}
			return false;
		}
		return false;
	}

	/**
	 * Requires the message to be in the adapter and to have a progress list. Only the first
	 * matching entry is removed, and the loop stops right away, so the iterator is not advanced
	 * after the list changes. Returns how many recipients remain.
	 */
	public int removeGroupProgress(long messageId, String jid) {
		MessageInfo messageSending = this.chatAdapter.findMessageById(messageId);
		List<GroupProgressInfo> groupProgressList = (List<GroupProgressInfo>) messageSending.getGroupProgressInfos();
		for (GroupProgressInfo progressInfo : groupProgressList) {
			if (progressInfo.getJid().equals(jid)) {
				groupProgressList.remove(progressInfo);
				break;
			}
		}
		messageSending.setGroupProgressInfos(groupProgressList);
		return groupProgressList.size();
	}

	/**
	 * The shared resendDialog is relabelled for accept/reject. The message and the dialog id are
	 * stored for onDialogPositive and onDialogNegative.
	 */
	public void showAcceptRejectDialog(int dialog, MessageInfo messageInfo) {
		if (this.resendDialog != null) {
			this.resendDialog.setContent(getResources().getString(
					R.string.dialog_accept_or_reject_content));
			this.resendDialog.setTitle(getResources()
					.getString(R.string.dialog_accept_reject_title));
			this.resendDialog.setPositiveText(getResources().getString(
					R.string.accept_button));
			this.resendDialog.setNegativeText(getResources().getString(
					R.string.reject_button));
			this.resendDialog.show();
			this.longClickedMessage = messageInfo;
			this.dialogAction = dialog;
		}
	}

	/**
	 * Same shared dialog, relabelled for resend/delete.
	 */
	public void showResendDialog(int dialog, MessageInfo messageInfo) {
		if (this.resendDialog != null) {
			this.resendDialog.setContent(getResources().getString(
					R.string.dialog_resend_delete_content));
			this.resendDialog.setTitle(getResources().getString(
					R.string.dialog_resend_delete_title));
			this.resendDialog.setPositiveText(getResources().getString(
					R.string.dialog_resend_delete_btnresend));
			this.resendDialog.setNegativeText(getResources().getString(
					R.string.common_button_delete));
			this.resendDialog.show();
			this.longClickedMessage = messageInfo;
			this.dialogAction = dialog;
		}
	}

	/**
	 * Returns true when jid is already pending, and in that case does not add it. Otherwise it
	 * adds jid and returns false: with [a], adding a returns true; adding b returns false and the
	 * list becomes [a, b].
	 */
	public boolean addPendingJid(String jid) {
		if (this.pendingJids.size() != 0) {
			Iterator it = this.pendingJids.iterator();
			while (it.hasNext()) {
				String pendingJid = (String) it.next();
				if (pendingJid.equals(jid))
					return true;
			}
			this.pendingJids.add(jid);
			return false;
		}
		this.pendingJids.add(jid);
		return false;
	}

	public void updateMailboxIcon() {
		// The mailbox button shows the contact icon while the sliding menu is open and the
		// chatting icon otherwise.
		if (this.slidingMenu.isMenuShowing())
			showContactIcon();
		else
			showChattingIcon();
	}

	public boolean isMenuOpen() {
		return this.slidingMenu.isMenuShowing();
	}

	public void showContactIcon() {
		((ImageButton) findViewById(R.id.mail_list_mailbox_btn))
				.setImageResource(R.drawable.icon_contact);
	}

	public void showChattingIcon() {
		((ImageButton) findViewById(R.id.mail_list_mailbox_btn))
				.setImageResource(R.drawable.icon_chatting_blue);
	}

	public void replyToMessage(long messageId, String replyText) {
		// Sends 0 as the update code, with roomId and the reply text.
		this.messageSender.updateMessage(messageId, 0, this.roomId, replyText);
	}

	/**
	 * Updates the progress bar only for a row on screen. -1, an absent id, is below any visible
	 * position.
	 */
	public void updateProgress(long messageId, int state, float progress) {
		int first = this.chatListView.getFirstVisiblePosition();
		int last = this.chatListView.getLastVisiblePosition();
		int index = indexOfMessage(messageId);
		if ((index >= first) && (index <= last)) {
			// The child index is the list position minus the first visible position.
			View view = this.chatListView.getChildAt(index - first);
			Object tag = view.getTag();
			// A row whose tag is not a progress holder causes a full adapter refresh. A progress
			// holder gets its bar set in place, without rebinding the whole list.
			if (!(tag instanceof ProgressImageViewHolder)) {
				this.chatAdapter.notifyDataSetChanged();
			} else {
				ProgressImageViewHolder holder = (ProgressImageViewHolder) view
						.getTag();
				ProgressBar progressbar = (ProgressBar) holder.progressContainer
						.findViewById(R.id.progress_bar);
				// A fraction is turned into a rounded-up percentage: 0.423 gives 43.
				progressbar.setProgress((int) Math.ceil(progress * 100.0F));

				holder.progressContainer.findViewById(R.id.progress_bar)
						.requestLayout();
			}
		}
	}

	public void openPhotoManager() {
		PhotoManagerActivity.start(MessengerManagerActivity.this, this.jid, this.roomId, "");
	}

	public void dismissEmoticonPopup() {
		if (this.emoticonPopup != null)
			this.emoticonPopup.dismiss();
	}

	/**
	 * Records the touch phase in MessengerState.mode before normal dispatch. Other actions leave
	 * it unchanged.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			MessengerState.mode = 4;
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			MessengerState.mode = 1;
			break;
		case MotionEvent.ACTION_MOVE:
			MessengerState.mode = 2;
		}
		return super.dispatchTouchEvent(ev);
	}

	public void setEditTextSelection(int index) {
		try {
			DubuEditText editText = (DubuEditText) findViewById(R.id.mess_manager_chat_edit_text);
			editText.setCursorPosition(index);
		} catch (Exception e) {
			Log.e("", e.getMessage());
		}
	}

	public void selectMessageAt(int index) {
		// Converts a list position back to an item index, the reverse of indexOfMessage's plus
		// one.
		this.selectedMessage = this.chatAdapter.getMessage(index - 1);
		this.longClickMenu.show();
	}

	public void sendFileTo(String path, long messageId) {

		// Group sends pass only the room id and path. One-to-one sends go to the "jid/presence"
		// address and carry messageId: 0 for a new file, the existing id for a resend.
		if (this.chatMode == 1) {
			this.messageSender.sendGroupFile(this.roomId, path);
		} else {
			String jid = this.jid + "/" + getPresenceStatus(this.jid);
			this.messageSender.sendFile(jid, path, messageId);
		}
	}

	public void sendGroupText(String message) {
		this.messageSender.sendGroupMessage(this.roomId, message);
	}

	@Override
	public void finish() {
		super.finish();
		// Runs after every finish call, including those in onBackPressed, and clears bitmap cache
		// group 1.
		BitmapCache.clearBitmaps(1);
	}

	public void toggleTabBar(String chatTitle) {
		// Built on first use. addTabBar creates a fresh bar hidden, so the first toggle shows it.
		if (this.tabBar == null) {
			initTabBar(chatTitle);
		}
		if (this.tabBar != null) {
			if (this.tabBar.getVisibility() == View.GONE) {
				this.tabBar.setVisibility(View.VISIBLE);
				((ImageButton) findViewById(R.id.mess_manager_show_tab_btn))
						.setImageResource(R.drawable.chat_hide_menu);
			} else {
				this.tabBar.setVisibility(View.GONE);
				((ImageButton) findViewById(R.id.mess_manager_show_tab_btn))
						.setImageResource(R.drawable.chat_show_menu);
			}
		}
	}

	public void initTabBar(String chatTitle) {
		// Parallel arrays: each tab id is paired with the label at the same index.
		int[] tabIcons = { R.id.tab_invite, R.id.tab_photo, R.id.tab_rename,
				R.id.tab_sound_on_off, R.id.tab_exit };

		String[] tabLabels = { getString(R.string.tab_invite),
				getString(R.string.tab_photo), getString(R.string.tab_rename),
				getString(R.string.tab_sound_on),
				getString(R.string.tab_exit) };

		addTabBar(chatTitle, tabIcons, tabLabels, "");
	}

	private void addTabBar(String jabberFrom, int[] tabIcons,
			String[] tabLabels, String backLabel) {
		try {
			LinearLayout parentLayout = (LinearLayout) findViewById(R.id.activity_messenger_manager);
			if (parentLayout != null) {
				int displayMode = View.GONE;
				// An existing tab bar is removed and its visibility is carried over to the new
				// one, so a rebuild does not show or hide it.
				if (findViewById(R.id.tab_container) != null) {
					displayMode = findViewById(R.id.tab_container)
							.getVisibility();
					parentLayout
							.removeView(findViewById(R.id.tab_container));
				}
				// These static fields hand the labels, ids, title and this activity to
				// MessengerChatListener, which the footer's clicks go to.
				MessengerChatListener.tabLabels = tabLabels;
				MessengerChatListener.tabIcons = tabIcons;
				MessengerChatListener.chatTitle = backLabel;
				MessengerChatListener.currentActivity = this;
				FooterBar footerBar = new FooterBar(this, tabLabels,
						tabIcons, backLabel, R.id.tab_container,
						R.dimen.detail_large_size, 0,
						R.drawable.file_tab_bg_selector,
						R.color.tab_separator_menu_slide, jabberFrom);

				footerBar.setOnClickListener(this.chatEventListener);
				footerBar.setTextColor(R.drawable.tab_text_selector);

				footerBar.setTabHeight(42);
				if (displayMode == View.GONE) {
					footerBar.setVisibility(View.GONE);
				}
				// Inserted at index 1 of the root layout.
				parentLayout.addView(footerBar, 1);
				this.tabBar = footerBar;
			}
		} catch (Exception e) {
			Log.e("", e.getMessage());
		}
	}

	/**
	 * Flips the tab's label between the tab_sound_on and tab_sound_off texts and changes the icon
	 * with it. Any label text other than the "on" text becomes that text.
	 */
	public void toggleSound(RelativeLayout linear) {
		TextView label = (TextView) linear.findViewById(R.id.textViewTab);
		ImageView imageSound = (ImageView) linear
				.findViewById(R.id.imageSoundOnOff);
		if (label.getText().toString().equals(getString(R.string.tab_sound_on))) {
			label.setText(getString(R.string.tab_sound_off));
			imageSound.setImageResource(R.drawable.icon_sound_off);
		} else {
			label.setText(getString(R.string.tab_sound_on));
			imageSound.setImageResource(R.drawable.icon_sound_on);
		}
	}

	/**
	 * Gathers rows newer than the last item in the list into a new ChatPrivateInfo list, oldest
	 * first, without touching the adapter. Day separators are added when the day changes, starting
	 * from the last item's day.
	 */
	public ChatPrivateInfo loadChatInfo() {
		Log.e("Start get last chat info ", "Start");
		System.currentTimeMillis();
		ChatPrivateInfo info = new ChatPrivateInfo();
		MessageInfo lastInfo = null;
		if (this.chatAdapter.items.size() > 0) {
			lastInfo = (MessageInfo) this.chatAdapter.items
					.get(this.chatAdapter.items.size() - 1);
		}
		String user = DubuMessengerApplication.getDataManager(this).ownUser;
		// One-to-one: this user, this jid, no group_chat, and a date after the last item. Group
		// mode keys on group_chat = roomId instead. With an empty list there is no date bound.
		String where = "user = ? and jid=? ";
		String[] whereArgs = { user, this.jid };
		if (lastInfo != null) {
			where = where + " and date > ?";
			whereArgs = new String[] { user, this.jid,
					String.valueOf(lastInfo.getTime().getTime()) };
		}
		if (this.chatMode == 1) {
			where = "user=? and group_chat=?";
			whereArgs = new String[] { user, this.roomId };
			if (lastInfo != null) {
				where = where + " and date > ?";
				whereArgs = new String[] { user, this.roomId,
						String.valueOf(lastInfo.getTime().getTime()) };
			}
		} else {
			where = where + " and group_chat is null ";
		}

		Cursor cursor = getContentResolver().query(
				ChatProvider.chatUri,
				null,
				where,
				whereArgs, "date");

		int idIndex = cursor.getColumnIndex("_id");

		int timestampIndex = cursor
				.getColumnIndex("date");

		int fromMeIndex = cursor
				.getColumnIndex("from_me");

		int jidIndex = cursor.getColumnIndex("jid");

		int messageIndex = cursor
				.getColumnIndex("message");

		int htmlIndex = cursor
				.getColumnIndex("html_message");

		int statusIndex = cursor
				.getColumnIndex("read");

		int pathIndex = cursor
				.getColumnIndex("path");

		int transferStatusIndex = cursor
				.getColumnIndex("transfer_status");

		int chatTypeIndex = cursor
				.getColumnIndex("chat_type");

		int waitingMessageIndex = cursor
				.getColumnIndex("waiting");

		int unreadIndex = cursor.getColumnIndex("num_unread");

		// Sorted by ascending date, so rows arrive oldest first.
		cursor.moveToFirst();

		Date previousDate = null;
		String senderName = null;
		if (lastInfo != null) {
			previousDate = lastInfo.getTime();
			if (lastInfo.getContactInfo() != null) {
				senderName = lastInfo.getContactInfo().getName();
			}
		}
		String ownUser = DubuMessengerApplication.getMessengerInstance().getAccount()
				.getUserName();

		String statusValue = "";
		while (!cursor.isAfterLast()) {
			long id = cursor.getLong(idIndex);

			long timestamp = cursor.getLong(timestampIndex);

			int fromMeInt = cursor.getInt(fromMeIndex);

			String fromJid = cursor.getString(jidIndex);

			String message = cursor.getString(messageIndex);

			String htmlMessage = MessengerUtils.prepareHtml(cursor.getString(htmlIndex));

			int deliveryStatus = cursor.getInt(statusIndex);

			int unreadCount = cursor.getInt(unreadIndex);

			String avatarStr = "";
			// Avatars are provider URIs ending in the account's user name for own messages, and in
			// the sender's jid otherwise.
			if (fromMeInt == 1)
				avatarStr = "content://com.zalvitec.android.messenger.provider.Avatar/zalvitec.db/"
						+ ownUser;
			else {
				avatarStr = "content://com.zalvitec.android.messenger.provider.Avatar/zalvitec.db/"
						+ fromJid;
			}

			Date date = new Date(timestamp);
			// A separator dated with the row's day is added before the first row and whenever the
			// day differs from the previous row, or from the list's last item for the first row.
			if ((previousDate == null)
					|| (!DateUtils.isSameDay(date, previousDate))) {
				MessageInfo separatorInfo = new MessageInfo();
				separatorInfo.setSeparator(true);
				separatorInfo.setTime(date);
				info.list.add(separatorInfo);
			}

			if ((senderName == null) || (!fromJid.equals(senderName))) {
				senderName = getNameForJid(fromJid);
			}

			MessageInfo messageInfo = new MessageInfo();
			com.zalvitec.android.bizbean.messenger.ContactInfo contact = new com.zalvitec.android.bizbean.messenger.ContactInfo();
			contact.setName(senderName);
			contact.setEmail(fromJid);
			contact.setAvatar(avatarStr);
			messageInfo.setContactInfo(contact);
			messageInfo.setTime(date);
			messageInfo.setId(id);
			messageInfo.setMine(fromMeInt == 1);
			messageInfo.setMessage(message);
			messageInfo.setHtmlMessage(htmlMessage);
			messageInfo.setNumUnread(unreadCount);
			messageInfo.setDeliveryStatus(deliveryStatus);
			int chatType = 0;
			if (chatTypeIndex != -1) {
				chatType = cursor.getInt(chatTypeIndex);
			}

			// chat_type 1 marks a file row: it shows receive buttons while "waiting" is 1, and an
			// error when transfer_status is -1.
			if (chatType == 1) {
				messageInfo.setShowImage(true);
				messageInfo.setPath(cursor.getString(pathIndex));
				messageInfo.setShowReceiveButtons(cursor
						.getInt(waitingMessageIndex) == 1);
				messageInfo
						.setShowError(cursor.getInt(transferStatusIndex) == -1);

				// A preview is set for an image path containing "/", when it is the user's own
				// file or an incoming file whose transfer_status is 1.
				if (((messageInfo.isMine()) || ((!messageInfo.isMine()) && (cursor
						.getInt(transferStatusIndex) == 1)))
						&& (FileUtils.isImageFile(cursor.getString(pathIndex)))
						&& (messageInfo.getPath().indexOf("/") != -1)) {
					messageInfo.setImage(cursor.getString(pathIndex));
				}

				statusValue = MessengerUtils.loadValue(this, id + "");

				if ((StringUtils.isBlank(statusValue))
						&& (this.pendingGroupStatus)) {
					// For jid "a@d,me,b@d" with own user "me", this builds
					// "a@d:0:waiting,b@d:0:waiting".
					String[] chatMembers = this.jid.split(",");
					StringBuffer strBuffer = new StringBuffer();
					for (String chatMember : chatMembers) {
						if (!chatMember.equals(ownUser)) {
							if (!StringUtils.isBlank(strBuffer.toString())) {
								strBuffer.append(",");
							}
							strBuffer.append(chatMember).append(":")
									.append(0).append(":").append("waiting");
						}
					}
					statusValue = strBuffer.toString();
				}

				this.shareFile = false;

				if (!StringUtils.isBlank(statusValue)) 
				{
					if ((messageInfo.isMine()) && (this.chatMode == 1))
					{
						// Own group files get one progress entry per recipient: three parts set
						// status and progress, two parts progress only, and one part just the jid.
						// Unlike loadMessages, entries at 1.0 are kept here.
						String[] infoArr = statusValue.split(",");

						List groupList = new ArrayList();
						for (int i = 0; i < infoArr.length; i++)
						{
							String[] infoStatusArr = infoArr[i].split(":");
							GroupProgressInfo groupProgress = new GroupProgressInfo();
							groupProgress.setJid(infoStatusArr[0]);
							groupProgress.setName(getNameForJid(infoStatusArr[0]));
							if (infoStatusArr.length == 3)
							{
								groupProgress.setStatus(infoStatusArr[2]);
								groupProgress.setProgress(Float
										.valueOf(infoStatusArr[1])
										.floatValue());
							}
							else if (infoStatusArr.length == 2)
							{
								groupProgress.setProgress(Float
										.valueOf(infoStatusArr[1])
										.floatValue());
							}
							groupList.add(groupProgress);
						}

						messageInfo.setGroupProgressInfos(groupList);
						messageInfo.setShowGroupLayout(true);
					}
					else
					{
						// Other file rows treat the saved value as a single fraction: "0.75" gives
						// 0.75, and text that cannot be parsed gives -1.
						float progress = -1.0F;
						try {
							progress = Float.valueOf(statusValue).floatValue();
						} catch (Exception e) {
							progress = -1.0F;
						}
						messageInfo.setProgress(progress);
					}
				}
			}

			info.list.add(messageInfo);
			if ((!StringUtils.isBlank(statusValue)) && (messageInfo.isMine())
					&& (this.chatMode == 1)) {
				// Group notices for a message are stored under "<id>_notify" as entries separated
				// by ";", each "name-text" split at the first "-", so "a@d-sent x" becomes
				// html_format("a@d", "sent x"). They are added in reverse order.
				String statusAllInfo = MessengerUtils.loadValue(this,
						messageInfo.getId() + "_notify");
				if ((statusAllInfo != null)
						&& (!StringUtils.isBlank(statusAllInfo))) {
					String[] statusArr = statusAllInfo.split(";");
					for (int i = statusArr.length - 1; i >= 0; i--) {
						MessageInfo notifyGroupInfo = new MessageInfo();
						String statusStr = statusArr[i];
						int index = statusStr.indexOf("-");
						String statusText = getString(R.string.html_format,
								statusStr.substring(0, index),
								statusStr.substring(index + 1));

						notifyGroupInfo.setNotifyGroup(true);
						notifyGroupInfo.setHtmlMessage(statusText);
						notifyGroupInfo.setTime(new Date());
						info.list.add(notifyGroupInfo);
					}
				}
			}
			cursor.moveToNext();
			previousDate = date;
		} 
		cursor.close();
		// When the list already had items, a refresh is posted after scrollDelayMillis.
		if (this.chatAdapter.items.size() > 0) {
			this.handler.postDelayed(new MessengerRefreshRunnable(this),
					scrollDelayMillis);
		}
		return info;
	}

	/**
	 * Loads the next page of up to 20 older rows and prepends them, so the list stays oldest
	 * first. The offset is the number of messages shown, separators and notices left out: with 40
	 * messages the query uses "LIMIT 40,20".
	 */
	public void loadMessages() {
		try {
			Log.e("Start Load Message", "start");
			String user = DubuMessengerApplication.getDataManager(MessengerManagerActivity.this).ownUser;
			String where = "user = ? and jid=? ";
			String[] whereArgs = { user, this.jid };
			if (this.chatMode == 1) {
				where = "user=? and group_chat=?";
				whereArgs = new String[] { user, this.roomId };
			} else {
				where = where + " and group_chat is null ";
			}
			// Separators and notices are not counted, so the offset matches the number of message
			// rows already loaded.
			int shown = 0;
			for (Object item : this.chatAdapter.items) {
				if (!((MessageInfo) item).isSeparator() && !((MessageInfo) item).isNotifyGroup())
					shown++;
			}

			Cursor cursor = getContentResolver()
					.query(ChatProvider.chatUri,
							null,
							where,
							whereArgs,
							"date desc LIMIT " + shown + ",20");

			int idIndex = cursor.getColumnIndex("_id");

			int timestampIndex = cursor
					.getColumnIndex("date");

			int fromMeIndex = cursor
					.getColumnIndex("from_me");

			int jidIndex = cursor.getColumnIndex("jid");

			int messageIndex = cursor
					.getColumnIndex("message");

			int htmlIndex = cursor
					.getColumnIndex("html_message");

			int statusIndex = cursor
					.getColumnIndex("read");

			int pathIndex = cursor
					.getColumnIndex("path");

			int transferStatusIndex = cursor
					.getColumnIndex("transfer_status");

			int chatTypeIndex = cursor
					.getColumnIndex("chat_type");

			int waitingMessageIndex = cursor
					.getColumnIndex("waiting");

			int unreadIndex = cursor.getColumnIndex("num_unread");

			cursor.moveToFirst();

			Date date = new Date();

			String ownUser = DubuMessengerApplication.getMessengerInstance().getAccount()
					.getUserName();
			int rowCount = 0;
			// Caches, for this page only, avatar URIs under "avatar_me" and "avatar_<jid>", and
			// display names under the bare jid, so each sender is resolved once.
			Map objectCache = new HashMap();
			Date previousDate = date;
			while (!cursor.isAfterLast()) {
				rowCount++;

				long id = cursor.getLong(idIndex);

				long timestamp = cursor.getLong(timestampIndex);

				int fromMeInt = cursor.getInt(fromMeIndex);

				String fromJid = cursor.getString(jidIndex);

				String message = cursor.getString(messageIndex);

				String htmlMessage = MessengerUtils.prepareHtml(cursor.getString(htmlIndex));

				int deliveryStatus = cursor.getInt(statusIndex);

				int unreadCount = cursor.getInt(unreadIndex);

				String avatarStr = "";
				if (fromMeInt == 1) {
					if (objectCache.containsKey("avatar_me")) {
						avatarStr = (String) objectCache.get("avatar_me");
					} else {
						avatarStr = "content://com.zalvitec.android.messenger.provider.Avatar/zalvitec.db/"
								+ ownUser;
						objectCache.put("avatar_me", avatarStr);
					}
				} else if (objectCache.containsKey("avatar_" + fromJid))
					avatarStr = (String) objectCache.get("avatar_" + fromJid);
				else {
					avatarStr = "content://com.zalvitec.android.messenger.provider.Avatar/zalvitec.db/"
							+ fromJid;
					objectCache.put("avatar_" + fromJid, avatarStr);
				}

				Date messageDate = new Date(timestamp);
				// For the first row of a later page, the day is compared with the top item already
				// shown.
				if ((this.chatAdapter.items.size() > 0) && (rowCount == 1)) {
					previousDate = ((MessageInfo) this.chatAdapter.items.get(0)).getTime();
				}

				// When the day changes, a separator dated with the newer day is put at the top
				// before the older row. If the top item is on day 2 and the row is on day 1, the
				// day-2 separator ends up between them. The first page adds no separator before
				// its first row.
				if ((!DateUtils.isSameDay(messageDate, previousDate))
						&& (this.chatAdapter.items.size() > 0)) {
					MessageInfo separatorInfo = new MessageInfo();
					separatorInfo.setSeparator(true);
					separatorInfo.setTime(previousDate);
					this.chatAdapter.items.add(0, separatorInfo);
				}

				String name = null;

				if (objectCache.containsKey(fromJid))
					name = (String) objectCache.get(fromJid);
				else {
					name = getNameForJid(fromJid);
					objectCache.put(fromJid, name);
				}

				MessageInfo messageInfo = new MessageInfo();
				com.zalvitec.android.bizbean.messenger.ContactInfo contact = new com.zalvitec.android.bizbean.messenger.ContactInfo();
				contact.setName(name);
				contact.setEmail(fromJid);
				contact.setAvatar(avatarStr);
				messageInfo.setContactInfo(contact);
				messageInfo.setTime(messageDate);
				messageInfo.setId(id);
				messageInfo.setMine(fromMeInt == 1);
				messageInfo.setMessage(message);
				messageInfo.setHtmlMessage(htmlMessage);
				messageInfo.setNumUnread(unreadCount);
				messageInfo.setDeliveryStatus(deliveryStatus);

				int chatType = 0;
				if (chatTypeIndex != -1) {
					chatType = cursor.getInt(chatTypeIndex);
				}

				if (chatType == 1) {
					messageInfo.setShowImage(true);
					messageInfo.setPath(cursor.getString(pathIndex));
					messageInfo.setShowReceiveButtons(cursor.getInt(waitingMessageIndex) == 1);
					messageInfo.setShowError(cursor.getInt(transferStatusIndex) == -1);
					if (((messageInfo.isMine()) || ((!messageInfo.isMine()) && (cursor
							.getInt(transferStatusIndex) == 1)))
							&& (FileUtils.isImageFile(cursor.getString(pathIndex)))
							&& (messageInfo.getPath().indexOf("/") != -1)) {
						messageInfo.setImage(cursor.getString(pathIndex));
					}

					String statusValue = MessengerUtils.loadValue(this, id + "");

					if (!StringUtils.isBlank(statusValue))
					{
						if ((messageInfo.isMine()) && (this.chatMode == 1))
						{
							String[] infoArr = statusValue.split(",");

							List groupList = new ArrayList();
							for (int i = 0; i < infoArr.length; i++)
							{
								String[] infoStatusArr = infoArr[i].split(":");
								GroupProgressInfo groupProgress = new GroupProgressInfo();
								groupProgress.setJid(infoStatusArr[0]);
								groupProgress.setName(getNameForJid(infoStatusArr[0]));
								if (infoStatusArr.length == 3)
								{
									groupProgress.setStatus(infoStatusArr[2]);
									groupProgress.setProgress(Float
											.valueOf(infoStatusArr[1])
											.floatValue());
								}
								else if (infoStatusArr.length == 2)
								{
									groupProgress.setProgress(Float
											.valueOf(infoStatusArr[1])
											.floatValue());
								}
								// Recipients that have reached 1.0 are dropped:
								// "a@d:1.0,b@d:0.4:waiting" keeps only b@d.
								if (groupProgress.getProgress() < 1.0F) {
									groupList.add(groupProgress);
								}
							}

							messageInfo.setGroupProgressInfos(groupList);
							messageInfo.setShowGroupLayout(true);
						}
						else
						{
							float progress = -1.0F;
							try {
								progress = Float.valueOf(statusValue)
										.floatValue();
							} catch (Exception e) {
								progress = -1.0F;
							}
							// A finished single transfer, 1.0 or more, leaves the message's
							// progress unset.
							if (progress < 1.0F)
								messageInfo.setProgress(progress);
						}
					}

				}

				// Rows come newest first and each is inserted at index 0, so the page ends up
				// oldest first above the messages already in the list.
				this.chatAdapter.items.add(0, messageInfo);
				cursor.moveToNext();
				previousDate = messageDate;
			}
			cursor.close();

			// Before the first setupViews the list position is left alone. setupViews scrolls to
			// the end itself.
			if ((this.chatListView == null) || (!this.listLoaded)) {
				return;
			}

			this.chatListView.smoothScrollBy(0, 0);

			if (!this.listLoaded)
				this.chatListView.setSelection(this.chatAdapter.getCount());
			else
				this.chatListView.setSelection(rowCount);
			return;

		} catch (Exception e) {
			Log.e(MessengerManagerActivity.class.getSimpleName(), "", e);
		}
	}

	public void refreshChat() {
		// Adapter refresh runs on the UI thread.
		runOnUiThread(new RefreshAdapterTask(MessengerManagerActivity.this));
	}

	public void requestRefresh() {
		try {
			refreshQueue.add(Integer.valueOf(1));
		} catch (Exception e) {
			Log.e(MessengerManagerActivity.class.getSimpleName(), "", e);
		}
	}

	public void rejoinGroupChat() {
		// Rejoins the room with the current member list when a room id is set.
		if (!StringUtils.isBlank(this.roomId))
			this.messageSender.joinRoom(this.roomId, this.jid);
	}

	public void toggleNotifications() {
		ImageView soundIcon = (ImageView) findViewById(R.id.mess_manager_win_status_reminder);
		// Flips the stored sound setting for jid and its icon. The footer's sound tab, when
		// present, is flipped too.
		if (this.notificationSettings.isSoundOn(this.jid)) {
			this.notificationSettings.setSoundOn(this.jid, false);
			soundIcon.setImageResource(R.drawable.sound_off);
		} else {
			this.notificationSettings.setSoundOn(this.jid, true);
			soundIcon.setImageResource(R.drawable.sound_on);
		}
		if (FooterBar.soundTab != null)
			toggleSound(FooterBar.soundTab);
	}

	/**
	 * An open emoticon popup is closed and shown again so it takes the other orientation's
	 * keyboard height.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
			this.isLandscape = true;
		else {
			this.isLandscape = false;
		}
		if ((this.emoticonPopup != null) && (this.emoticonPopup.isShowing())) {
			this.emoticonPopup.dismiss();
			this.emoticonScroll.setVisibility(View.GONE);
			showEmoticonPopup();
		}
	}

	public void hideEmoticonPopup() {
		ActivityUtils.hideKeyboard(this);
		// If emoticonView is null the popup was never built, so there is nothing to hide besides
		// the keyboard.
		if (this.emoticonView != null) {
			this.emoticonScroll.setVisibility(View.GONE);
			if ((this.emoticonPopup != null)
					&& (this.emoticonPopup.isShowing()))
				this.emoticonPopup.dismiss();
		}
	}

	public void sendTypedMessage() {
		EditText messageEdit = (EditText) findViewById(R.id.mess_manager_chat_edit_text);
		// Underline spans are removed first, so Html.toHtml does not turn them into <u> tags.
		removeUnderlines(messageEdit);
		String message = Html.toHtml(messageEdit.getText());
		// The pattern is a regular expression, so its leading dot matches any character. Matches
		// are rewritten to a fixed token.
		message = message.replaceAll("./images/editor", "ept_ea4cfbc2");

		message = StringUtils.trimToEmpty(message);
		String plainMessage = StringUtils.trimToEmpty(messageEdit.getText()
				.toString());
		// The field is cleared before sending. Only the plain text is checked for blankness, since
		// the HTML form carries markup.
		messageEdit.setText("");
		if (!StringUtils.isBlank(plainMessage)) {
			if (this.chatMode == 0)
				sendChatMessage(message);
			else
				sendGroupText(message);
		}
	}

	private void removeUnderlines(TextView textView) {
		try {
			// Any failure, such as text that is not Spannable, is swallowed and the text keeps its
			// spans.
			Spannable s = (Spannable) textView.getText();
			UnderlineSpan[] spans = s.getSpans(0, s.length(),
					UnderlineSpan.class);
			for (UnderlineSpan span : spans) {
				s.removeSpan(span);
			}
			textView.setText(s);
		} catch (Exception e) {
		}
	}

	public void onMessageClick(MessageInfo message) {
		// A message with an image path pointing to an image file opens in ViewPhotoActivity.
		if ((!StringUtils.isBlank(message.getImage()))
				&& (FileUtils.isImageFile(message.getImage()))) {
			ViewPhotoActivity.start(this, this.jid, this.roomId, message.getImage());
		} else if (!(message.getProgress() >= 0.0F)
				&& (!message.isMine() || !message.isShowError())
				&& (message.isMine() || !message.isShowReceiveButtons())
				&& !StringUtils.isBlank(message.getPath())) {
			File file = new File(message.getPath());
			if (file.exists()) {
				Uri path = Uri.fromFile(file);
				Intent viewIntent = new Intent(Intent.ACTION_VIEW);
				// The MIME type comes from the file extension. Read permission is granted to the
				// viewer, and a missing viewer app leads to a message dialog.
				String extension = MimeTypeUtils.getExtension(file.getName());
				String mimetype = MimeTypeUtils.getMimeType(extension,
						file.getName());
				viewIntent.setDataAndType(path, mimetype);
				viewIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET | Intent.FLAG_GRANT_READ_URI_PERMISSION);
				try {
					startActivity(viewIntent);
				} catch (Exception e) {
					DialogUtils
							.showMessage(
									MessengerManagerActivity.this,
									getResources()
											.getString(
													R.string.compose_dialog_attachment_noapp));
				}
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.messenger_manager, menu);
		// The menu's one item opens the messenger preferences.
		menu.findItem(R.id.messenger_prefs).setIntent(new Intent(this, MainPrefs.class));
		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		isForeground = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		isForeground = true;
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Marks the conversation read every time the screen starts.
		markMessagesRead();

		// Group members are added to pendingJids unless this launch created the room. Repeated
		// starts add them again.
		if ((this.chatMode == 1) && (!this.firstCreateRoom)) {
			String[] chatMembers = this.jid.split(",");
			if (chatMembers != null) {
				for (String chatMember : chatMembers)
					this.pendingJids.add(chatMember);
			}
		}
		// Both fields are null until setupViews has run, so the first start does not bind here.
		// setupViews binds instead.
		if ((this.serviceConnection != null) && (this.serviceIntent != null))
			bindServices();
	}

	@Override
	protected void onStop() {
		super.onStop();
		unbindServices();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Cancels the task left by a previous instance before starting a new one.
		if (lastChatUpdateTask != null) {
			lastChatUpdateTask.cancel();
			lastChatUpdateTask.cancel(true);
			lastChatUpdateTask = null;
		}
		lastChatUpdateTask = new LastChatUpdateTask(this);
		lastChatUpdateTask.executeCompat(new Void[0]);

		if (unreadCountTask != null) {
			unreadCountTask.cancel();
			unreadCountTask.cancel(true);
			unreadCountTask = null;
		}
		unreadCountTask = new UnreadCountTask(this);
		unreadCountTask.executeCompat(new Void[0]);

		// The intent is read before any layout is set, so chatMode, jid and roomId are ready for
		// setupViews.
		initFromIntent();
		this.notificationSettings = new ChatSoundSettings(
				MessengerManagerActivity.this);
		Intent incomingIntent = getIntent();
		String inAction = incomingIntent.getAction();
		boolean hasQuit = incomingIntent.getBooleanExtra(
				"foreground", false);
		// "noHistory" without the "foreground" extra shows the splash layout and loads through
		// MessengerManagerLoadTask. Every other launch shows the chat layout and calls
		// startLoading.
		if (("noHistory".equals(inAction)) && (!hasQuit)) {
			setContentView(R.layout.dubu_mail_splash);
			new MessengerManagerLoadTask(MessengerManagerActivity.this)
					.executeCompat((Object[]) null);
		} else {
			setContentView(R.layout.activity_messenger_manager);
			Log.e("START onCreate", "START ON CREATE");
			long now = System.currentTimeMillis();
			startLoading();
			Log.e("End OnCreate()", String.valueOf(System.currentTimeMillis()
					- now));
		}
	}

	public void showSendReceiveDialog(int dialog, MessageInfo messageInfo) {
		if (this.sendReceiveDialog != null) {
			this.sendReceiveDialog.setContent(getString(R.string.dialog_send_receive_content));
			this.sendReceiveDialog
					.setTitle(getString(R.string.common_button_cancel));
			this.sendReceiveDialog.show();
			// Stores the id in pendingDialogId rather than dialogAction, so onDialogPositive and
			// onDialogNegative do not act on this dialog.
			this.pendingDialogId = dialog;
			this.longClickedMessage = messageInfo;
		}
	}

	public void onSendCanceled(long messageId, String actionName) {
		int index = indexOfMessage(messageId);
		if (index != -1) {
			MessageInfo info = this.chatAdapter.findMessageById(messageId);
			String fileName = "";
			// The file name is the last segment of the message path.
			String[] temp = info.getPath().split("/");
			if ((temp != null) && (temp.length > 0)) {
				fileName = temp[(temp.length - 1)];
			}

			String statusText;
			// "canceled" shows a notice with the sender's name. Any other action shows the
			// send-error notice with the file name.
			if (actionName.equals("canceled"))
				statusText = getString(R.string.html_format,
						info.getContactInfo().getName(),
						getString(R.string.canceled_send_file) + " "
								+ fileName);
			else
				statusText = getString(
						R.string.html_format_for_error_send_file,
						fileName);
			MessageInfo notifyGroupInfo = new MessageInfo();
			notifyGroupInfo.setNotifyGroup(true);
			notifyGroupInfo.setHtmlMessage(statusText);
			notifyGroupInfo.setTime(new Date());
			// The file message at items[index - 1] is replaced by the notice, which goes at the
			// end of the list.
			this.chatAdapter.items.remove(index - 1);
			this.chatAdapter.items.add(notifyGroupInfo);
			this.chatAdapter.notifyDataSetChanged();
		}
	}
}
