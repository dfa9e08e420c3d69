/*
 * Drives the chat screen in Robolectric against a live XMPP test server, with one ChatFixture per
 * test that tearDown stops. Bob is a second, plain Smack connection whose packet and file-transfer
 * listeners record what reaches him. The chat table is checked through ChatFixture.count. Each
 * test builds screens from the intents the app itself starts, answers pickers and dialogs through
 * Robolectric shadows, and polls with waitUntil, because the service works on its own threads. The
 * helpers below count listed messages, save the priority preference, send a file from the send
 * menu, and answer the dialog beside a row.
 */
package com.zalvitec.android.messenger;

import static com.zalvitec.android.messenger.ChatFixture.BOB;
import static com.zalvitec.android.messenger.ChatFixture.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.zalvitec.android.activity.LoginActivity;
import com.zalvitec.android.bizbean.messenger.MessageInfo;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.preference.EditTextPreference;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.view.View;
import android.widget.TextView;

import com.zalvitec.android.activity.addressbook.AddressBookActivity;
import com.zalvitec.android.messenger.data.ChatNameStore;
import com.zalvitec.android.messenger.data.ChatProvider;
import com.zalvitec.android.messenger.data.ChatSoundSettings;
import com.zalvitec.android.messenger.preferences.AccountPrefs;
import com.zalvitec.android.messenger.preferences.MainPrefs;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.zalvitec.android.control.ConfirmDialog;
import com.zalvitec.android.photo.ViewPhotoActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.filetransfer.FileTransfer;
import org.jivesoftware.smackx.filetransfer.FileTransferManager;
import org.jivesoftware.smackx.filetransfer.FileTransferRequest;
import org.jivesoftware.smackx.filetransfer.OutgoingFileTransfer;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * The chat screen (MessengerManagerActivity) with the messenger service signed in on the XMPP
 * stand-in: opening a chat, its history and live updates, sending, the long-press menu and the
 * tab bar.
 */
@RunWith(RobolectricTestRunner.class)
public class MessengerManagerActivityTest {
	/**
	 * JUnit creates a new instance for each test method, so each test gets its own fixture.
	 */
	private final ChatFixture f = new ChatFixture();

	@After
	public void tearDown() {
		f.stop();
	}

	/** Number of messages (no separators or notices) the screen lists. */
	private static int shown(MessengerManagerActivity a) {
		// Adds 1 for each real message and 0 for separators and notices.
		int n = 0;
		for (Object o : a.chatAdapter.items) {
			MessageInfo m = (MessageInfo) o;
			n += m.isSeparator() || m.isNotifyGroup() ? 0 : 1;
		}
		return n;
	}

	@Test
	public void opensFromNotificationPagesHistoryAndUpdatesLive() throws Exception {
		f.start().bob();
		// Carol's resumed screens are paused and stopped before bob writes; the test then expects
		// notification 12345.
		f.background();
		// 21 messages, one more than the first page of 20 asserted below, so that exactly one is
		// left for load more.
		for (int i = 1; i <= 21; i++) {
			f.bobSays("m" + i);
		}
		waitUntil(() -> f.count("jid = ? AND from_me = 0", BOB) == 21);
		// The five oldest came the day before: a day separator stands above m6.
		for (int i = 1; i <= 5; i++) {
			ContentValues day = new ContentValues();
			// Moves m1 to m5 one day back while keeping their order, since m_i gets i milliseconds
			// after the same instant yesterday.
			day.put("date", System.currentTimeMillis() - 86400000L + i);
			// Each text is unique, so every update touches exactly one row.
			f.app.getContentResolver().update(ChatProvider.chatUri, day, "message = ?", new String[] { "m" + i });
		}
		NotificationManager nm = (NotificationManager) f.app.getSystemService(Context.NOTIFICATION_SERVICE);
		waitUntil(() -> shadowOf(nm).getNotification(12345) != null);
		// The notification opens the login screen, which signs in from the kept session and
		// hands the chat on with action noHistory.
		Intent login = shadowOf(shadowOf(nm).getNotification(12345).contentIntent).getSavedIntent();
		// The login screen is built from the notification's saved intent, and the chat intent it
		// starts is looked for next.
		Robolectric.buildActivity(LoginActivity.class, login).setup();
		Intent chat = shadowOf(f.app).getNextStartedActivity();
		// Skips any other activities started on the way. If none of them is the chat screen, chat
		// ends up null.
		while (chat != null && !MessengerManagerActivity.class.getName().equals(chat.getComponent().getClassName())) {
			chat = shadowOf(f.app).getNextStartedActivity();
		}
		assertEquals("noHistory", chat.getAction());
		// Defaults to true, so the assertion fails if the extra is absent.
		assertFalse(chat.getBooleanExtra("foreground", true));
		MessengerManagerActivity a = f.open(chat, BOB);

		// The newest 20 first, the older one on load more.
		assertEquals(20, shown(a));
		// The count is asserted right after, so load more must add the older message
		// synchronously.
		a.chatListView.setRefreshing();
		assertEquals(21, shown(a));
		// What is shown is marked read; a new message comes in live.
		waitUntil(() -> f.count("jid = ? AND from_me = 0 AND read = 0", BOB) == 0);
		f.bobSays("live one");
		// 22 is the 21 earlier messages plus "live one".
		waitUntil(() -> shown(a) == 22);
		// Reads the raw last item rather than ChatFixture.last, so the newest entry must itself be
		// the message.
		MessageInfo last = (MessageInfo) a.chatAdapter.items.get(a.chatAdapter.items.size() - 1);
		assertEquals("live one", last.getMessage());
		waitUntil(() -> f.count("jid = ? AND from_me = 0 AND read = 0", BOB) == 0);

		// A notice of a room that has no members stored here opens that room's chat.
		String gone = "gone@conference.mail.example";
		// Registered before the new intent because the screen binds again with the room as data.
		f.serve(gone);
		// Delivered to the screen that is already open, as onNewIntent.
		f.screen.newIntent(new Intent("Notification").putExtra("jid", gone));
		assertEquals(gone, a.roomId);
		// No stored messages for that room, so the list shows none.
		assertEquals(0, shown(a));
	}

	@Test
	public void sendsTextWithEmoticonAndFilesAndTakesAFile() throws Exception {
		f.start();
		XMPPConnection bob = f.bob();
		List<String> got = new CopyOnWriteArrayList<String>();
		bob.addPacketListener(p -> got.add(((Message) p).getBody()), new PacketTypeFilter(Message.class));
		File inbox = new File(f.app.getCacheDir(), "bob");
		inbox.mkdirs();
		FileTransferManager bobFiles = new FileTransferManager(bob);
		// Bob accepts every offer and saves it in inbox under the offered name; recieveFile is
		// Smack's own spelling.
		bobFiles.addFileTransferListener(request -> {
			try {
				request.accept().recieveFile(new File(inbox, request.getFileName()));
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		MessengerManagerActivity a = f.chat(BOB);

		// Text with an emoticon from the popup; the add button turns into send.
		EditText edit = (EditText) a.findViewById(R.id.mess_manager_chat_edit_text);
		edit.requestFocus();
		edit.setText("Hi");
		// Puts the cursor after "Hi" so that the emoticon is inserted at the end.
		edit.setSelection(2);
		a.findViewById(R.id.mess_manager_chat_emoticon_layout).performClick();
		ViewGroup icons = (ViewGroup) a.emoticonView.findViewById(R.id.emoticon_ctn_linearlayout);
		((ViewGroup) icons.getChildAt(0)).getChildAt(0).performClick();
		// Now that the field has text, this button sends instead of opening the send menu.
		a.findViewById(R.id.mess_manager_chat_add_layout).performClick();
		waitUntil(() -> got.size() == 1);
		// Only the prefix is checked, because the emoticon follows "Hi" in the body.
		assertTrue(got.get(0), got.get(0).startsWith("Hi"));
		// The chosen emoticon is stored by its image name in html_message.
		assertEquals(1, f.count("from_me = 1 AND html_message LIKE ?", "%ico_01%"));
		// Bob's HTML names an image that is no emoticon: the text shows without it.
		Message html = new Message(ChatFixture.CAROL, Message.Type.chat);
		html.setBody("look");
		// The HTML travels as a packet property named "html" next to the plain body.
		html.setProperty("html", "look<img src=\"ico_new.png\">");
		bob.sendPacket(html);
		waitUntil(() -> "look".equals(ChatFixture.last(a).getMessage()));
		ChatFixture.layout(a);
		// The row still shows the plain text even though the image is dropped.
		assertTrue(ChatFixture.texts(ChatFixture.row(a, ChatFixture.last(a))).contains("look"));

		// A photo from the send menu (the add button with no text opens it): it goes to bob,
		// and a tap on it opens the photo viewer.
		File photo = new File(f.app.getFilesDir(), "shot.jpg");
		// A 4×4 bitmap compressed as JPEG at quality 90 gives a small, valid picture file.
		try (java.io.FileOutputStream out = new java.io.FileOutputStream(photo)) {
			android.graphics.Bitmap.createBitmap(4, 4, android.graphics.Bitmap.Config.ARGB_8888)
					.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
		}
		// The field is empty after the send, so this click opens the send menu.
		a.findViewById(R.id.mess_manager_chat_add_layout).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.add_option_1).performClick();
		ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
		// The started intent is a chooser whose EXTRA_INTENT holds the real picker request.
		Intent picker = pick.intent.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_GET_CONTENT + " image/*", picker.getAction() + " " + picker.getType());
		// The result is delivered against the request intent, as the picker would return it.
		shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
		// The transfer counts as done only when bob holds every byte and the outgoing row is
		// marked chat_type 1, transfer_status 1.
		waitUntil(() -> new File(inbox, "shot.jpg").length() == photo.length()
				&& f.count("from_me = 1 AND chat_type = 1 AND transfer_status = 1") == 1);
		// A negative progress is taken as the transfer having finished on screen.
		waitUntil(() -> "shot.jpg".equals(ChatFixture.last(a).getMessage()) && ChatFixture.last(a).getProgress() < 0);
		ChatFixture.layout(a);
		ChatFixture.row(a, ChatFixture.last(a)).findViewById(R.id.chat_item_image).performClick();
		// The tap on the row's image must start ViewPhotoActivity.
		assertEquals(ViewPhotoActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

		// Bob sends a file: it waits with accept and reject beside it until carol accepts.
		File notes = new File(inbox, "notes.txt");
		Files.write(notes.toPath(), "some notes".getBytes());
		// Sent to carol's full jid with resource "dubuMobIMC", since a file transfer needs a full
		// jid.
		bobFiles.createOutgoingFileTransfer(ChatFixture.CAROL + "/dubuMobIMC").sendFile(notes, "notes");
		waitUntil(() -> ChatFixture.last(a) != null && ChatFixture.last(a).isShowReceiveButtons());
		MessageInfo offer = ChatFixture.last(a);
		ChatFixture.layout(a);
		// The area beside the row opens a confirm dialog, and its positive button accepts.
		ChatFixture.row(a, offer).findViewById(R.id.chat_item_beside_layout).performClick();
		((ConfirmDialog) ShadowDialog.getLatestDialog()).getPositiveButton().performClick();
		// Once accepted, the row must be stored as complete and no longer waiting, and the accept
		// and reject buttons must be gone.
		waitUntil(() -> f.count("from_me = 0 AND chat_type = 1 AND transfer_status = 1 AND waiting = 0") == 1
				&& offer.getProgress() < 0 && !offer.isShowReceiveButtons());
		// A tap on the received file opens it in an app that views it.
		ChatFixture.layout(a);
		ChatFixture.row(a, offer).findViewById(R.id.chat_item_image).performClick();
		Intent view = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		// The viewer intent's data path must point to the received file, with the same content.
		assertEquals("some notes", new String(Files.readAllBytes(new File(view.getData().getPath()).toPath())));
	}

	@Test
	public void longPressCopiesSharesForwardsAndDeletes() throws Exception {
		f.start().bob();
		f.bobSays("pass it on");
		waitUntil(() -> f.count("jid = ? AND from_me = 0", BOB) == 1);
		MessengerManagerActivity a = f.chat(BOB);
		MessageInfo m = ChatFixture.last(a);
		ChatFixture.layout(a);
		View text = ChatFixture.row(a, m).findViewById(R.id.chat_item_message);

		// Every action needs a new long press because each choice closes the dialog.
		text.performLongClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_chat_long_click_copy).performClick();
		ClipboardManager clipboard = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("pass it on", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

		text.performLongClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_chat_long_click_share).performClick();
		// The share goes through a chooser whose EXTRA_INTENT carries the text.
		Intent share = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("pass it on", share.getStringExtra(Intent.EXTRA_TEXT));

		// Forward: the address book is opened to pick the recipients and hands them back.
		text.performLongClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_chat_long_click_forward).performClick();
		ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(AddressBookActivity.class.getName(), pick.intent.getComponent().getClassName());
		assertTrue(pick.intent.getBooleanExtra("isForward", false));
		// The address book's answer carries type 1 and the recipient in "jabberForward".
		shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK,
				new Intent().putExtra("type", 1).putExtra("jabberForward", ChatFixture.ALICE));
		waitUntil(() -> f.count("jid = ? AND from_me = 1 AND message = ?", ChatFixture.ALICE, "pass it on") == 1);

		text.performLongClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_chat_long_click_delete).performClick();
		// Delete removes both the database row and the adapter item.
		assertEquals(0, f.count("jid = ? AND from_me = 0", BOB));
		assertFalse(a.chatAdapter.items.contains(m));
	}

	@Test
	public void groupChatTabBarParticipantsAndLeave() throws Exception {
		f.start();
		XMPPConnection bob = f.bob();
		List<MultiUserChat> bobRooms = new CopyOnWriteArrayList<MultiUserChat>();
		// Bob joins every room he is invited to, so the room has a second member.
		MultiUserChat.addInvitationListener(bob, (conn, room, inviter, reason, password, message) -> {
			MultiUserChat muc = new MultiUserChat(bob, room);
			try {
				// The app's clients take their full Jabber id, in Base64, as nickname.
				muc.join(java.util.Base64.getEncoder().encodeToString(bob.getUser().getBytes()));
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			bobRooms.add(muc);
		});
		// The address book's chat button with bob picked: a new room named by the time.
		String time = String.valueOf(System.currentTimeMillis());
		// Starts a room with bob from the caller, the way the address book's chat button does.
		MessengerManagerActivity.startNewRoom(f.caller(), new Intent(), BOB, time);
		String room = time + "@conference.mail.example";
		MessengerManagerActivity a = f.open(shadowOf(f.caller()).getNextStartedActivity(), room);
		assertEquals(room, a.roomId);
		waitUntil(() -> bobRooms.size() == 1);
		bobRooms.get(0).sendMessage("hello room");
		waitUntil(() -> ChatFixture.last(a) != null && "hello room".equals(ChatFixture.last(a).getMessage()));
		// A member notice without a status, and a progress or a recipient's answer for a message
		// that has no recipient list, change nothing.
		long hello = ChatFixture.last(a).getId();
		// The item count taken before the three broadcasts, so any row they add or remove shows
		// up.
		int rows = a.chatAdapter.items.size();
		ChatFixture.layout(a);
		// A member notice with a name, jid and room but no status.
		a.sendBroadcast(new Intent("com.zalvitec.android.messenger.JOINED_LEFT_GROUP_CHAT")
				.putExtra("name", "Bob Brown").putExtra("jid", BOB).putExtra("room_name", room));
		// Progress and status for a message that is not a group file with a recipient list.
		a.sendBroadcast(new Intent("com.zalvitec.android.messenger.SEND_GROUP_FILE").putExtra("jid", BOB)
				.putExtra("progress", 0.5F).putExtra("messageId", hello).putExtra("command", 2));
		a.sendBroadcast(new Intent("com.zalvitec.android.messenger.NOTICE_SEND_FILE_STATUS").putExtra("jid", BOB)
				.putExtra("status", "reject").putExtra("id", hello));
		// Delivers the broadcasts before the list is compared.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(rows, a.chatAdapter.items.size());

		// Bob's avatar opens his contact popup, the title the participants.
		ChatFixture.layout(a);
		ChatFixture.row(a, ChatFixture.last(a)).findViewById(R.id.chat_item_avatar_img).performClick();
		String popup = ChatFixture.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
		// The email is part of the failure message, to show whose contact info the row carried.
		assertTrue(popup + " " + ChatFixture.last(a).getContactInfo().getEmail(), popup.contains("Bob Brown"));
		a.findViewById(R.id.mess_manager_chat_title).performClick();
		assertTrue(ChatFixture.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Bob Brown"));

		// The tab bar: rename, sound off, the chat's photos.
		a.findViewById(R.id.mess_manager_show_tab_btn).performClick();
		assertEquals(View.VISIBLE, a.findViewById(R.id.tab_container).getVisibility());
		a.findViewById(R.id.tab_rename).performClick();
		AlertDialog rename = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(rename).getView()).setText("Team");
		rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The title is updated by posted work, so the looper must run first.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals("Team", ((TextView) a.findViewById(R.id.mess_manager_chat_title)).getText().toString());
		// The new name is also stored for the chat's jid, not only shown.
		assertEquals("Team", new ChatNameStore(a).getName(a.jid));
		a.findViewById(R.id.tab_sound_on_off).performClick();
		assertFalse(new ChatSoundSettings(a).isSoundOn(a.jid));
		a.findViewById(R.id.tab_photo).performClick();
		Intent photos = shadowOf(a).getNextStartedActivity();
		assertEquals(PhotoManagerActivity.class.getName(), photos.getComponent().getClassName());
		// The photo screen is told which room's photos to show.
		assertEquals(room, photos.getStringExtra("room"));

		// Invite: the address book hands the picked contact back to this screen.
		a.findViewById(R.id.tab_invite).performClick();
		assertEquals(AddressBookActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		// A second startNewRoom with alice is delivered to the open screen as a new intent, the
		// way the address book's answer to invite arrives.
		MessengerManagerActivity.startNewRoom(f.caller(), new Intent(), ChatFixture.ALICE, time + "2");
		f.screen.newIntent(shadowOf(f.caller()).getNextStartedActivity());
		// Every poll clicks the title again and reads the newest popup.
		waitUntil(() -> ChatFixture.texts(shownMembers(a)).contains("Alice"));

		// Leave the room: it is left and its messages are gone.
		a.findViewById(R.id.tab_exit).performClick();
		((ConfirmDialog) ShadowDialog.getLatestDialog()).getPositiveButton().performClick();
		// An occupant count of 1 means only bob is still in the room.
		waitUntil(() -> bobRooms.get(0).getOccupantsCount() == 1);
		assertEquals(0, f.count("group_chat = ?", room));
		// Leaving the room also finishes the screen.
		assertTrue(a.isFinishing());
	}

	/** The participants popup as the title opens it. */
	private static View shownMembers(MessengerManagerActivity a) {
		// Every call opens a new popup, so the result always reflects the current members.
		a.findViewById(R.id.mess_manager_chat_title).performClick();
		return ShadowDialog.getLatestDialog().getWindow().getDecorView();
	}

	@Test
	public void preferencesOpenFromTheChatMenuAndCheckTheAccount() throws Exception {
		f.start();
		MessengerManagerActivity a = f.chat(BOB);
		// Fires the options menu item through the window, without opening the menu.
		a.getWindow().performPanelIdentifierAction(android.view.Window.FEATURE_OPTIONS_PANEL, R.id.messenger_prefs, 0);
		Intent main = shadowOf(a).getNextStartedActivity();
		assertEquals(MainPrefs.class.getName(), main.getComponent().getClassName());
		MainPrefs mainPrefs = Robolectric.buildActivity(MainPrefs.class, main).setup().get();
		// Lets the preference screen finish building its list before it is clicked.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		// Its first entry leads on to the account screen.
		mainPrefs.getListView().performItemClick(null, 0, 0);
		Intent account = shadowOf(mainPrefs).getNextStartedActivity();
		assertEquals(AccountPrefs.class.getName(), account.getComponent().getClassName());
		AccountPrefs prefs = Robolectric.buildActivity(AccountPrefs.class, account).setup().get();
		// The preference's own EditText, which the screen colours while the text is typed.
		EditText jabberId = ((EditTextPreference) prefs.findPreference("account_jabberID")).getEditText();
		jabberId.setText("not an id");
		// An address without the Jabber id form turns the text red.
		assertEquals(Color.RED, jabberId.getCurrentTextColor());
		jabberId.setText("carol@mail.example");
		assertFalse(Color.RED == jabberId.getCurrentTextColor());
		EditText priority = ((EditTextPreference) prefs.findPreference("account_prio")).getEditText();
		// 200 is outside the accepted priority range and turns the text red, while 5 is inside it.
		priority.setText("200");
		assertEquals(Color.RED, priority.getCurrentTextColor());
		priority.setText("5");
		assertFalse(Color.RED == priority.getCurrentTextColor());
		// Saved with OK, a priority out of range is stored as 0, one in range as entered.
		assertEquals("0", savePriority(prefs, "200"));
		// The saved priority must also reach the messenger's data manager as the number 5.
		assertEquals("5", savePriority(prefs, "5"));
		assertEquals(5, DubuMessengerApplication.getDataManager(a).priority);
	}

	/** Enters the priority in its dialog, presses OK and returns the text the screen keeps. */
	private static String savePriority(AccountPrefs prefs, String text) {
		EditTextPreference pref = (EditTextPreference) prefs.findPreference("account_prio");
		// Position 3 of the account list is taken to be the priority entry, and clicking it opens
		// its dialog.
		prefs.getListView().performItemClick(null, 3, 0);
		pref.getEditText().setText(text);
		((AlertDialog) pref.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs the work posted by OK before the stored text is read back.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		return pref.getText();
	}

	/** Picks the file in "my files" of the chat's send menu. */
	private static void sendFile(MessengerManagerActivity a, File file) {
		a.findViewById(R.id.mess_manager_chat_add_layout).performClick();
		// add_option_4 is "my files". Its request is answered with the file's URI as the result
		// data.
		ShadowDialog.getLatestDialog().findViewById(R.id.add_option_4).performClick();
		ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
		shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
	}

	/** Clicks the area beside the message (resend, accept or cancel) and answers its dialog. */
	private static void answerBeside(MessengerManagerActivity a, MessageInfo m, boolean positive) {
		// Lays the list out first so that the row exists to be clicked.
		ChatFixture.layout(a);
		ChatFixture.row(a, m).findViewById(R.id.chat_item_beside_layout).performClick();
		// The same confirm dialog serves resend, accept and cancel, so the button picked decides
		// the action.
		ConfirmDialog dialog = (ConfirmDialog) ShadowDialog.getLatestDialog();
		(positive ? dialog.getPositiveButton() : dialog.getNegativeButton()).performClick();
	}

	@Test
	public void failedFileIsResentOrDeleted() throws Exception {
		f.start();
		MessengerManagerActivity a = f.chat(BOB);
		File file = new File(f.app.getFilesDir(), "late.txt");
		Files.write(file.toPath(), "for later".getBytes());
		// Bob is offline: the send fails and the file is marked.
		sendFile(a, file);
		// Bob has no session yet, so the send fails and the row shows its error mark.
		waitUntil(() -> ChatFixture.last(a) != null && ChatFixture.last(a).isShowError());
		MessageInfo failed = ChatFixture.last(a);

		XMPPConnection bob = f.bob();
		File inbox = new File(f.app.getCacheDir(), "bob");
		inbox.mkdirs();
		new FileTransferManager(bob).addFileTransferListener(request -> {
			try {
				request.accept().recieveFile(new File(inbox, request.getFileName()));
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		// Polls until getPresenceStatus(BOB) is no longer "dubuMobIMC" before resending to him.
		waitUntil(() -> !"dubuMobIMC".equals(a.getPresenceStatus(BOB)));
		// The positive button on a failed row resends it in the same row, so the id is unchanged.
		answerBeside(a, failed, true);
		// 9 is the byte length of "for later". The same row must end up with transfer_status 1.
		waitUntil(() -> new File(inbox, "late.txt").length() == 9
				&& f.count("_id = ? AND transfer_status = 1", String.valueOf(failed.getId())) == 1);

		bob.disconnect();
		// Waits for the status to be "dubuMobIMC" again, so the second send fails as well.
		waitUntil(() -> "dubuMobIMC".equals(a.getPresenceStatus(BOB)));
		sendFile(a, file);
		// The new failed row must be a different one from the first.
		waitUntil(() -> ChatFixture.last(a).isShowError() && ChatFixture.last(a).getId() != failed.getId());
		MessageInfo second = ChatFixture.last(a);
		// The negative button deletes the failed row from both the table and the list.
		answerBeside(a, second, false);
		assertEquals(0, f.count("_id = ?", String.valueOf(second.getId())));
		assertFalse(a.chatAdapter.items.contains(second));
	}

	@Test
	public void incomingFileIsRejectedAndOutgoingOneCancelled() throws Exception {
		f.start();
		XMPPConnection bob = f.bob();
		List<FileTransferRequest> offers = new CopyOnWriteArrayList<FileTransferRequest>();
		FileTransferManager bobFiles = new FileTransferManager(bob);
		// Offers are collected here but never answered, so carol's outgoing transfer keeps
		// waiting.
		bobFiles.addFileTransferListener(offers::add);
		MessengerManagerActivity a = f.chat(BOB);
		waitUntil(() -> !"dubuMobIMC".equals(a.getPresenceStatus(BOB)));

		File file = new File(f.app.getFilesDir(), "offer.txt");
		Files.write(file.toPath(), "an offer".getBytes());
		OutgoingFileTransfer fromBob = bobFiles.createOutgoingFileTransfer(ChatFixture.CAROL + "/dubuMobIMC");
		fromBob.sendFile(file, "offer");
		waitUntil(() -> ChatFixture.last(a) != null && ChatFixture.last(a).isShowReceiveButtons());
		MessageInfo offer = ChatFixture.last(a);
		// The negative button rejects the incoming offer.
		answerBeside(a, offer, false);
		// Either status is accepted as the end of bob's transfer.
		waitUntil(() -> fromBob.getStatus() == FileTransfer.Status.refused || fromBob.getStatus() == FileTransfer.Status.error);
		assertEquals(0, f.count("_id = ?", String.valueOf(offer.getId())));

		// Bob leaves carol's offer unanswered: carol cancels it from the row's cancel button.
		sendFile(a, file);
		// Only when bob holds the offer and carol's row is hers with progress at or above 0 is the
		// transfer under way and still cancellable.
		waitUntil(() -> offers.size() == 1 && ChatFixture.last(a) != null && ChatFixture.last(a).isMine()
				&& ChatFixture.last(a).getProgress() >= 0);
		MessageInfo sending = ChatFixture.last(a);
		// On carol's own pending row the positive button cancels it and deletes the row.
		answerBeside(a, sending, true);
		assertEquals(0, f.count("_id = ?", String.valueOf(sending.getId())));
		assertFalse(a.chatAdapter.items.contains(sending));
	}

	@Test
	public void severalPhotosFromThePickerGoToTheChat() throws Exception {
		f.start();
		File inbox = new File(f.app.getCacheDir(), "bob");
		inbox.mkdirs();
		new FileTransferManager(f.bob()).addFileTransferListener(request -> {
			try {
				request.accept().recieveFile(new File(inbox, request.getFileName()));
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		File camera = new File(android.os.Environment.getExternalStorageDirectory(), "DCIM/Camera");
		// Creates the "old" subfolder, whose picture has a bucket of its own.
		new File(camera, "old").mkdirs();
		// added in this order: another folder's picture, a subfolder's picture, then a, b and c
		File trip = new File(camera.getParentFile(), "Trip (2)/e.jpg");
		trip.getParentFile().mkdirs();
		Files.write(trip.toPath(), "e".getBytes());
		// Resulting dates added are trip 0, old/d 1, a 2, b 3 and c 4, so c is the newest.
		MediaImagesProvider.FILES.add(trip);
		for (String name : new String[] { "old/d.jpg", "a.jpg", "b.jpg", "c.jpg" }) {
			File file = new File(camera, name);
			// Each file's content is its name, so for example c.jpg holds 5 bytes, which is
			// checked after sending.
			Files.write(file.toPath(), name.getBytes());
			MediaImagesProvider.FILES.add(file);
		}
		// Registered under the "media" authority only after FILES is filled, because onCreate
		// reads the list.
		Robolectric.setupContentProvider(MediaImagesProvider.class, "media");
		MessengerManagerActivity a = f.chat(BOB);
		waitUntil(() -> !"dubuMobIMC".equals(a.getPresenceStatus(BOB)));

		a.findViewById(R.id.mess_manager_chat_add_layout).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.add_option_2).performClick();
		PhotoListActivity folders = Robolectric.buildActivity(PhotoListActivity.class,
				shadowOf(a).getNextStartedActivity()).setup().get();
		// Lets the bucket list load before an item is clicked.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		ListView list = (ListView) folders.findViewById(R.id.photo_bucket_list);
		list.performItemClick(null, 0, 0);
		PhotoManagerActivity picker = Robolectric.buildActivity(PhotoManagerActivity.class,
				shadowOf(folders).getNextStartedActivity()).setup().get();
		GridView grid = (GridView) picker.findViewById(R.id.photo_grid);
		// A fixed size so the grid creates its item views.
		grid.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		grid.layout(0, 0, 480, 800);
		// The folder's own pictures, newest first: c, b, a; c and b are picked.
		assertEquals(3, grid.getCount());
		// The first two cells are picked, c and b under the newest-first order asserted above.
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		grid.performItemClick(grid.getChildAt(1), 1, 0);
		picker.findViewById(R.id.send_btn).performClick();
		// Sending starts the chat screen with the picked photos.
		Intent back = shadowOf(picker).getNextStartedActivity();
		assertEquals(MessengerManagerActivity.class.getName(), back.getComponent().getClassName());
		// A folder with brackets in its name shows its picture.
		list.performItemClick(null, 2, 0);
		PhotoManagerActivity tripPicker = Robolectric.buildActivity(PhotoManagerActivity.class,
				shadowOf(folders).getNextStartedActivity()).setup().get();
		// This folder's one picture shows although its name contains brackets.
		assertEquals(1, ((GridView) tripPicker.findViewById(R.id.photo_grid)).getAdapter().getCount());
		// The open chat screen receives the picks as a new intent.
		f.screen.newIntent(back);
		waitUntil(() -> new File(inbox, "c.jpg").length() == 5 && new File(inbox, "b.jpg").length() == 5);
		// a.jpg was not picked and must never reach bob.
		assertFalse(new File(inbox, "a.jpg").exists());

		// A camera shot: the camera app writes the photo where it was asked to, and the scanned
		// photo is sent.
		a.findViewById(R.id.mess_manager_chat_add_layout).performClick();
		// add_option_5 opens the camera with an output URI.
		ShadowDialog.getLatestDialog().findViewById(R.id.add_option_5).performClick();
		ShadowActivity.IntentForResult shot = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE, shot.intent.getAction());
		// The camera request names the file to write through its "output" extra.
		File output = new File(((Uri) shot.intent.getParcelableExtra("output")).getPath());
		Files.write(output.toPath(), "a shot".getBytes());
		// A null result: the screen has to read the photo from the output file.
		shadowOf(a).receiveResult(shot.intent, Activity.RESULT_OK, null);
		// 6 is the byte length of "a shot".
		waitUntil(() -> new File(inbox, output.getName()).length() == 6);
		// the service reports each of the three sends done to the screen
		waitUntil(() -> shadowOf(f.app).getBroadcastIntents().stream().filter(sent -> sent.getAction()
				.endsWith("FILE_TRANSFER_COMPLETED") && sent.getIntExtra("type", -1) == 0
				&& sent.getIntExtra("status", 0) == 1).count() == 3);
	}
}
