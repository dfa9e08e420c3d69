/*
 * Signs carol in through MailSession, starts the messenger service through TestServers and builds
 * AddressBookActivity from an intent the app itself produced: a static starter, a
 * startActivityForResult request, or the share intent that LoginActivity passes on. Helpers walk
 * the list adapters by contact email or group path to open the company tree and tick contacts. The
 * tests then read the footer, the started activities, the result intent or the dialogs. The share
 * tests connect alice and bob as XMPP peers that accept or ignore file offers, and two @After
 * methods close the screen, the messenger and those peers.
 */
package com.zalvitec.android.activity.addressbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zalvitec.android.TestServers;
import com.zalvitec.android.activity.mail.MailSession;
import com.zalvitec.android.bizbean.addressbook.ContactInfo;
import com.zalvitec.android.bizbean.addressbook.GroupInfo;
import com.zalvitec.android.mail.adapter.MailPagerAdapter;
import com.zalvitec.android.messenger.GroupMessageSendActivity;
import com.zalvitec.android.messenger.MessengerManagerActivity;
import com.zalvitec.android.messenger.R;
import com.zalvitec.android.messenger.service.DubuMessengerService;

/**
 * The address book screen over the roster the messenger service keeps from the XMPP stand-in
 * (carol's: alice and bob in the company group COMP\Example Ltd\Staff, alice also in COMP\Example Ltd).
 */
@RunWith(RobolectricTestRunner.class)
public class AddressBookActivityTest {

	/**
	 * Paths from the root down to Staff in the order they must be opened; a child's row only shows
	 * after its parent is open.
	 */
	static final String[] STAFF = { "COMP", "COMP\\Example Ltd", "COMP\\Example Ltd\\Staff" };

	final Application app = RuntimeEnvironment.getApplication();
	DubuMessengerService messenger;
	/**
	 * Holds the one live screen, so that openAgain and tearDown can close it.
	 */
	ActivityController<AddressBookActivity> screen;

	@After
	public void tearDown() throws Exception {
		// the tab pages are shared fragments: one address book screen at a time
		if (screen != null) {
			screen.pause().stop().destroy();
		}
		if (messenger != null) {
			TestServers.stopMessenger(messenger);
		}
	}

	/** Signs carol in with her messenger, and opens the address book with the intent the app made. */
	AddressBookActivity open(Intent intent, boolean autoLogin) throws Exception {
		// Sign-in comes first so the messenger service that TestServers starts finds carol's
		// account.
		MailSession.signIn("carol@mail.example", "carol-secret", autoLogin);
		messenger = TestServers.messenger();
		return openAgain(intent);
	}

	AddressBookActivity openAgain(Intent intent) {
		return openAgain(intent, null);
	}

	/** The same, started for a result of the caller (null: none), as the system starts it. */
	AddressBookActivity openAgain(Intent intent, android.app.Activity caller) {
		// Follows the same one-screen rule as tearDown: the old screen is destroyed before the new
		// one is built.
		if (screen != null) {
			screen.pause().stop().destroy();
		}
		screen = Robolectric.buildActivity(AddressBookActivity.class, intent);
		if (caller != null) {
			// The caller is set before setup, so the screen already has a calling activity in its
			// creation callbacks, as when it is started for a result.
			shadowOf(screen.get()).setCallingActivity(caller.getComponentName());
		}
		return screen.setup().get();
	}

	/** A screen of the app that starts the address book. */
	static android.app.Activity caller() {
		return Robolectric.buildActivity(android.app.Activity.class).setup().get();
	}

	/** The shown tab page. */
	static ABTabView page(AddressBookActivity activity) {
		// The adapter item at the pager's current index is the page on show.
		return (ABTabView) ((MailPagerAdapter) activity.getViewPager().getAdapter())
				.getItem(activity.getViewPager().getCurrentItem());
	}

	/** The position of the list's visible row for the contact or group, or -1. */
	public static int rowOf(ListView list, String emailOrPath) {
		// Scans the rows in order and returns the first match. Because && binds tighter than ||,
		// each type check pairs with its own comparison.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object entry = list.getAdapter().getItem(i);
			if (entry instanceof ContactInfo && emailOrPath.equals(((ContactInfo) entry).getEmail())
					|| entry instanceof GroupInfo && emailOrPath.equals(((GroupInfo) entry).getPath())) {
				return i;
			}
		}
		return -1;
	}

	public static void tap(ListView list, String emailOrPath) {
		int position = rowOf(list, emailOrPath);
		if (position < 0) {
			throw new AssertionError("no row " + emailOrPath);
		}
		// The row view is made fresh through getView, because the list may not have laid out a
		// child for that position.
		list.performItemClick(list.getAdapter().getView(position, null, list), position,
				list.getAdapter().getItemId(position));
	}

	/** Opens the company tab's group tree down to the staff and ticks the contacts. */
	static void pick(AddressBookActivity activity, String... contacts) {
		// Only closed levels are tapped, because tapping an open group closes it; this lets pick
		// run on a tree that is already partly open.
		activity.findViewById(R.id.addressbook_tab_company).performClick();
		ListView list = page(activity).mainListView;
		for (String group : STAFF) {
			if (!((GroupInfo) list.getAdapter().getItem(rowOf(list, group))).isExpand()) {
				tap(list, group);
			}
		}
		for (String contact : contacts) {
			tap(list, contact);
		}
	}

	@Test
	public void tabsTreeSearchAndSelectionStartARoomAndAGroupMessage() throws Exception {
		// opened as the chat screen's address book button opens it
		AddressBookActivity.start(caller());
		AddressBookActivity book = open(TestServers.startedActivity(AddressBookActivity.class), false);

		// the roster has company contacts only: personal and company tabs
		assertEquals(View.VISIBLE, book.findViewById(R.id.addressbook_tab_company).getVisibility());
		assertEquals(View.GONE, book.findViewById(R.id.addressbook_tab_affilliated).getVisibility());
		assertEquals(2, book.getViewPager().getAdapter().getCount());
		book.findViewById(R.id.addressbook_tab_company).performClick();
		// The company tab is page 1 of the two pages.
		assertEquals(1, book.getViewPager().getCurrentItem());
		assertTrue(book.findViewById(R.id.addressbook_tab_company).isSelected());

		// the group tree opens level by level and closes again
		ListView list = page(book).mainListView;
		// Before each level opens, bob is not yet visible; he only shows once the last level is
		// open.
		for (String group : STAFF) {
			assertEquals(-1, rowOf(list, "bob@mail.example"));
			tap(list, group);
		}
		assertTrue(rowOf(list, "alice@mail.example") >= 0 && rowOf(list, "bob@mail.example") >= 0);
		// Example Ltd holds alice of its own, then a "more" row that pages in its sub group's bob
		int more = rowOf(list, "alice@mail.example") + 1;
		assertTrue(((com.zalvitec.android.bizbean.addressbook.BaseInfo) list.getAdapter().getItem(more)).isButtonMore());
		// The paged rows are applied on the main looper, so after idle, bob takes the more row's
		// position and the Staff group follows him.
		list.performItemClick(list.getAdapter().getView(more, null, list), more, 0);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals("bob@mail.example", ((ContactInfo) list.getAdapter().getItem(more)).getEmail());
		assertEquals("COMP\\Example Ltd\\Staff", ((GroupInfo) list.getAdapter().getItem(more + 1)).getPath());
		// Closing the root also hides every row under it.
		tap(list, "COMP");
		assertEquals(-1, rowOf(list, "alice@mail.example"));

		// search
		((EditText) book.findViewById(R.id.mail_contact_search_edit_text)).setText("ali");
		ListView found = page(book).searchListView;
		// the search runs half a second after the typing
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
		assertEquals(View.VISIBLE, found.getVisibility());
		assertTrue(rowOf(found, "alice@mail.example") >= 0);
		assertEquals(-1, rowOf(found, "bob@mail.example"));
		book.findViewById(R.id.contact_search_cancel_btn).performClick();
		assertEquals(View.GONE, found.getVisibility());

		// selection: the footer counts the ticked contacts; the add button opens a room with them
		pick(book, "alice@mail.example", "bob@mail.example");
		// The count is passed as the string "2" into the footer's format.
		assertEquals(book.getString(R.string.start_group_chat, "2"),
				((TextView) book.findViewById(R.id.textViewAddContact)).getText().toString());
		book.findViewById(R.id.mail_contact_add_btn).performClick();
		Intent room = TestServers.waitForActivity(MessengerManagerActivity.class);
		// Recipients are joined with commas in the order they were ticked.
		assertEquals("alice@mail.example,bob@mail.example", room.getStringExtra("jid"));
		assertTrue(room.getBooleanExtra("first_create_room", false) && room.getStringExtra("room") != null);
		assertTrue(book.isFinishing());

		// the right button sends a group message to the selected
		AddressBookActivity.start(caller());
		// openAgain keeps carol's session and the messenger from the first part.
		book = openAgain(TestServers.startedActivity(AddressBookActivity.class));
		pick(book, "bob@mail.example");
		book.findViewById(R.id.mail_contact_add_btn_right).performClick();
		assertEquals("bob@mail.example",
				TestServers.waitForActivity(GroupMessageSendActivity.class).getStringExtra("jid"));
	}

	/** The first image button inside the view: the add button of a recipient row. */
	static View addButtonOf(View view) {
		return first(view, android.widget.ImageButton.class);
	}

	/** The text input of a recipient row. */
	static View inputOf(View view) {
		return first(view, EditText.class);
	}

	/**
	 * Checks the view itself first and then its children depth-first; returns the first match in
	 * child order, or null.
	 */
	static View first(View view, Class<? extends View> type) {
		if (type.isInstance(view)) {
			return view;
		}
		if (view instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
				View found = first(((android.view.ViewGroup) view).getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Picks the contacts in the address book the screen asked for, and hands the choice back. */
	void pickFor(android.app.Activity from, String... contacts) {
		// Takes the request that from made for a result and opens the book with from as its
		// caller, so the forward button shows. It then picks, presses forward and hands the result
		// code and intent back through receiveResult, which calls from's onActivityResult.
		org.robolectric.shadows.ShadowActivity.IntentForResult request = shadowOf(from).getNextStartedActivityForResult();
		assertEquals(AddressBookActivity.class.getName(), request.intent.getComponent().getClassName());
		AddressBookActivity book = openAgain(request.intent, from);
		assertEquals(View.VISIBLE, book.findViewById(R.id.mail_contact_forward_btn).getVisibility());
		pick(book, contacts);
		book.findViewById(R.id.mail_contact_forward_btn).performClick();
		assertTrue(book.isFinishing());
		shadowOf(from).receiveResult(request.intent, shadowOf(book).getResultCode(), shadowOf(book).getResultIntent());
	}

	@Test
	public void pickerHandsTheForwardRecipientAndTheMailRecipientsBack() throws Exception {
		MailSession.signIn("carol@mail.example", "carol-secret", false);
		messenger = TestServers.messenger();

		// the chat screen's forward asks the address book for the recipient
		android.app.Activity chat = caller();
		AddressBookActivity.startForward(chat);
		org.robolectric.shadows.ShadowActivity.IntentForResult request = shadowOf(chat).getNextStartedActivityForResult();
		// No caller is set here; the result is read straight from the book's shadow.
		AddressBookActivity book = openAgain(request.intent);
		pick(book, "bob@mail.example");
		book.findViewById(R.id.mail_contact_forward_btn).performClick();
		assertEquals(android.app.Activity.RESULT_OK, shadowOf(book).getResultCode());
		assertEquals("bob@mail.example", shadowOf(book).getResultIntent().getStringExtra("jabberForward"));

		// the compose screen's To / Cc / Bcc rows take the picked addresses
		android.app.Activity caller = caller();
		com.zalvitec.android.activity.mail.MailComposeActivity.launch(caller, "Inbox", new java.util.ArrayList<Object>(), 1);
		com.zalvitec.android.activity.mail.MailComposeActivity compose = Robolectric.buildActivity(
				com.zalvitec.android.activity.mail.MailComposeActivity.class,
				shadowOf(caller).getNextStartedActivity()).setup().get();
		int[] rows = { R.id.mail_compose_to_ctn_1, R.id.mail_compose_cc_ctn_1, R.id.mail_compose_bcc_ctn_1 };
		String[] picked = { "alice@mail.example", "bob@mail.example", "alice@mail.example" };
		compose.findViewById(R.id.mail_compose_bcc_ctn).setVisibility(View.VISIBLE);
		// Each row in turn: its add button asks for a pick, and the picked address must then be
		// the row's first address.
		for (int i = 0; i < rows.length; i++) {
			addButtonOf(compose.findViewById(rows[i])).performClick();
			pickFor(compose, picked[i]);
			assertEquals(picked[i], ((com.zalvitec.android.control.RecipientLayout) compose.findViewById(rows[i]))
					.getAddresses(1));
		}
		// typing in a row offers the address book's contacts that match
		android.widget.AutoCompleteTextView input = (android.widget.AutoCompleteTextView) inputOf(
				compose.findViewById(R.id.mail_compose_to_ctn_1));
		// "bro" matches Bob Brown's name, not his address. Filtering is asynchronous, so the wait
		// holds until exactly one suggestion is offered.
		input.setText("bro");
		TestServers.waitUntil(() -> input.getAdapter().getCount() == 1);
		assertEquals("Bob Brown<bob@mail.example>", input.getAdapter().getItem(0));
	}

	/** Whether a text view inside the view shows the text. */
	static boolean shows(View view, String text) {
		// Depth-first; only a text that equals the whole string counts.
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
			return true;
		}
		if (view instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
				if (shows(((android.view.ViewGroup) view).getChildAt(i), text)) {
					return true;
				}
			}
		}
		return false;
	}

	/** Another app shares the file with the launcher's login screen, which opens the address book. */
	AddressBookActivity share(Intent send) {
		// The share intent is sent to LoginActivity as another app would send it, and
		// LoginActivity passes it on to the address book with share_file set.
		Robolectric.buildActivity(com.zalvitec.android.activity.LoginActivity.class,
				send.setClass(app, com.zalvitec.android.activity.LoginActivity.class)).setup();
		Intent book = TestServers.startedActivity(AddressBookActivity.class);
		assertTrue(book.getBooleanExtra("share_file", false));
		AddressBookActivity activity = openAgain(book);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.share_file_btn).getVisibility());
		return activity;
	}

	/** Taps the share button; with several contacts, the row of the popup that asks how. */
	static void shareVia(AddressBookActivity book, int popupRow) {
		book.findViewById(R.id.share_file_btn).performClick();
		// With one contact no popup appears, so 0 skips it; otherwise the row is found in the
		// latest dialog's window.
		if (popupRow != 0) {
			org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView()
					.findViewById(popupRow).performClick();
		}
	}

	@Test
	public void sharedFileGoesToAContactAGroupChatOrEachContactInTurn() throws Exception {
		// Written to the app's files directory so that a file URI points at real content whose
		// length the receivers can match.
		java.io.File file = new java.io.File(app.getFilesDir(), "notes.txt");
		java.nio.file.Files.write(file.toPath(), "shared notes".getBytes("UTF-8"));
		android.net.Uri uri = android.net.Uri.fromFile(file);
		MailSession.signIn("carol@mail.example", "carol-secret", true);
		messenger = TestServers.messenger();

		// one contact: the chat screen shares the file with them
		AddressBookActivity book = share(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, uri));
		pick(book, "bob@mail.example");
		shareVia(book, 0);
		Intent chat = TestServers.waitForActivity(MessengerManagerActivity.class);
		assertEquals("bob@mail.example", chat.getStringExtra("jid"));
		assertEquals(uri, chat.getParcelableExtra(Intent.EXTRA_STREAM));
		// A single contact gets a one-to-one chat, so no room extra is set.
		assertTrue(chat.getBooleanExtra("share_file", false) && chat.getStringExtra("room") == null);

		// several contacts, as a group chat
		java.util.ArrayList<android.net.Uri> uris = new java.util.ArrayList<android.net.Uri>();
		uris.add(uri);
		// SEND_MULTIPLE carries the URIs as a list extra rather than a single stream.
		book = share(new Intent(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris));
		pick(book, "alice@mail.example", "bob@mail.example");
		shareVia(book, R.id.share_file_via_group);
		chat = TestServers.waitForActivity(MessengerManagerActivity.class);
		assertEquals("alice@mail.example,bob@mail.example", chat.getStringExtra("jid"));
		assertTrue(chat.getStringExtra("room") != null);

		// several contacts, each in turn through the messenger, with the progress dialog: both
		// online and taking the file, it ends in the success dialog
		alice = TestServers.xmppPeer("alice", "dubuMobIMC");
		bob = TestServers.xmppPeer("bob", "dubuMobIMC");
		java.io.File toAlice = new java.io.File(app.getFilesDir(), "alice.txt");
		java.io.File toBob = new java.io.File(app.getFilesDir(), "bob.txt");
		// Each peer writes what it receives into its own file, so the contents can be compared
		// with the source below.
		accepts(alice, toAlice);
		accepts(bob, toBob);
		AddressBookActivity each = share(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, uri));
		// The share sends to contacts that are online on the mobile client, so the wait holds
		// until the roster shows both of them there.
		TestServers.waitUntil(() -> onMobile("bob@mail.example") && onMobile("alice@mail.example"));
		android.app.Dialog progress = sendToEach(each, "alice@mail.example", "bob@mail.example");
		// The success dialog follows the progress dialog. By then the progress dialog is closed,
		// reads 2 of 2 and has its bar at 100.
		TestServers.waitUntil(20, () -> shows(latestDialog().getWindow().getDecorView(), each.getString(R.string.share_file_dialog_content)));
		assertTrue(!progress.isShowing());
		assertEquals(each.getString(R.string.sending, 2, 2), ((TextView) progress.findViewById(R.id.sending_text)).getText().toString());
		assertEquals(100, ((android.widget.ProgressBar) progress.findViewById(R.id.progress_bar)).getProgress());
		// The files may still be written after the dialog appears, so the wait holds until both
		// reach the source's length.
		TestServers.waitUntil(() -> toAlice.length() == file.length() && toBob.length() == file.length());

		// the first contact is offline: the send stops at the error dialog
		alice.disconnect();
		// SENDTO also reaches the share path.
		AddressBookActivity failing = share(new Intent(Intent.ACTION_SENDTO).putExtra(Intent.EXTRA_STREAM, uri));
		TestServers.waitUntil(() -> !onMobile("alice@mail.example"));
		android.app.Dialog failed = sendToEach(failing, "alice@mail.example", "bob@mail.example");
		TestServers.waitUntil(20, () -> shows(latestDialog().getWindow().getDecorView(), failing.getString(R.string.share_file_error_dialog_content)));
		assertTrue(!failed.isShowing());

		// cancelled while the first contact has not taken the file yet: no result dialog follows
		java.util.concurrent.CountDownLatch offered = new java.util.concurrent.CountDownLatch(1);
		alice = TestServers.xmppPeer("alice", "dubuMobIMC");
		new org.jivesoftware.smackx.filetransfer.FileTransferManager(alice).addFileTransferListener(request -> offered.countDown());
		AddressBookActivity cancelled = share(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, uri));
		TestServers.waitUntil(() -> onMobile("alice@mail.example"));
		android.app.Dialog sending = sendToEach(cancelled, "alice@mail.example", "bob@mail.example");
		TestServers.waitUntil(() -> offered.getCount() == 0);
		sending.findViewById(R.id.send_cancel_btn).performClick();
		assertTrue(!sending.isShowing());
		// The pause lets background threads move on, and idling three seconds runs whatever they
		// posted. The progress dialog is still the latest, so no result dialog was shown.
		Thread.sleep(500);
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
		assertTrue(latestDialog() == sending);
	}

	/** An app's share provider that answers a file's name and size only, with no path column. */
	public static class NamesOnlyProvider extends android.content.ContentProvider {
		public boolean onCreate() {
			return true;
		}

		public android.database.Cursor query(android.net.Uri uri, String[] projection, String selection,
				String[] args, String order) {
			android.database.MatrixCursor names = new android.database.MatrixCursor(new String[] {
					android.provider.OpenableColumns.DISPLAY_NAME, android.provider.OpenableColumns.SIZE });
			names.addRow(new Object[] { uri.getLastPathSegment(), 12 });
			return names;
		}

		public String getType(android.net.Uri uri) {
			return "text/plain";
		}

		public android.net.Uri insert(android.net.Uri uri, android.content.ContentValues values) {
			return null;
		}

		public int delete(android.net.Uri uri, String selection, String[] args) {
			return 0;
		}

		public int update(android.net.Uri uri, android.content.ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Test
	public void fileSharedWithoutAPathColumnIsSentToEachContact() throws Exception {
		// Registered under the authority in the content URI below, so the resolver reaches it.
		Robolectric.buildContentProvider(NamesOnlyProvider.class).create("com.example.share");
		MailSession.signIn("carol@mail.example", "carol-secret", true);
		messenger = TestServers.messenger();

		AddressBookActivity book = share(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM,
				android.net.Uri.parse("content://com.example.share/notes.txt")));
		android.app.Dialog progress = sendToEach(book, "alice@mail.example", "bob@mail.example");

		// The expected value is the content URI's path.
		assertEquals("/notes.txt", book.sharedFilePath);
		// The progress dialog closes within the limit, so the send runs to an end without a path
		// column.
		TestServers.waitUntil(20, () -> !progress.isShowing());
	}

	/**
	 * Set by the share test and disconnected after each test by signOffPeers.
	 */
	org.jivesoftware.smack.XMPPConnection alice;
	org.jivesoftware.smack.XMPPConnection bob;

	@After
	public void signOffPeers() {
		for (org.jivesoftware.smack.XMPPConnection peer : new org.jivesoftware.smack.XMPPConnection[] { alice, bob }) {
			if (peer != null && peer.isConnected()) {
				peer.disconnect();
			}
		}
	}

	/** Whether carol's roster has the contact online on the mobile client (the share's first choice). */
	boolean onMobile(String jid) {
		// Selects carol's roster row for the contact. The mobile status is stored as the enum's
		// ordinal, and a missing row counts as not on mobile.
		android.database.Cursor c = app.getContentResolver().query(
				com.zalvitec.android.messenger.data.RosterProvider.rosterUri, null, "jid = ? AND user = ?",
				new String[] { jid, "carol@mail.example" }, null);
		try {
			return c.moveToFirst() && c.getInt(c.getColumnIndex("status_mode_mobile"))
					!= com.zalvitec.android.messenger.model.PresenceMode.offline.ordinal();
		} finally {
			c.close();
		}
	}

	static android.app.Dialog latestDialog() {
		return org.robolectric.shadows.ShadowDialog.getLatestDialog();
	}

	/** The peer takes every file offered to it into the target. */
	static void accepts(org.jivesoftware.smack.XMPPConnection peer, java.io.File target) {
		// Every offer is accepted and written to the target; a checked failure is rethrown
		// unchecked inside the listener.
		new org.jivesoftware.smackx.filetransfer.FileTransferManager(peer).addFileTransferListener(request -> {
			try {
				request.accept().recieveFile(target);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
	}

	/** Ticks the contacts and shares with each through the messenger; returns the progress dialog. */
	static android.app.Dialog sendToEach(AddressBookActivity book, String... contacts) throws Exception {
		pick(book, contacts);
		// One contact skips the popup; several go through the chat row. The wait holds until the
		// latest dialog holds the progress bar, which means the progress dialog has replaced the
		// popup.
		shareVia(book, contacts.length == 1 ? 0 : R.id.share_file_via_chat);
		TestServers.waitUntil(() -> latestDialog().findViewById(R.id.progress_bar) != null);
		return latestDialog();
	}
}
