/*
 * Tests the main screen a signed-in user reaches, as a conversation list and as a sliding contact
 * menu. Each test signs in, starts the messenger service through TestServers.messenger, builds
 * MailManagerActivity and waits for its initialized flag. It then acts on rows found in the list
 * adapter by jid, which the adapter keeps as each message's mesId. The fields hold what a test
 * opened: a second XMPP client for bob, the activity controller and the messenger. tearDown
 * releases each of them that was set.
 */
package com.zalvitec.android.activity.mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zalvitec.android.TestServers;
import com.zalvitec.android.activity.addressbook.AddressBookActivityTest;
import com.zalvitec.android.mail.adapter.MailListAdapter;
import com.zalvitec.android.mail.adapter.MailListEditAdapter;
import com.zalvitec.android.messenger.MessengerManagerActivity;
import com.zalvitec.android.messenger.R;
import com.zalvitec.android.messenger.model.PresenceMode;
import com.zalvitec.android.messenger.service.DubuMessengerService;
import com.zalvitec.android.utils.BadgeUtils;

/**
 * The main screen a signed-in user lands on: its conversation list, filled from the messenger
 * service's chats on the XMPP stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class MailManagerActivityTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private DubuMessengerService messenger;
	private XMPPConnection bob;
	private org.robolectric.android.controller.ActivityController<MailManagerActivity> main;

	@After
	public void tearDown() throws Exception {
		// Each field is checked, because a test may fail early, and the second test never connects
		// bob.
		if (bob != null) {
			bob.disconnect();
		}
		if (main != null) {
			// The activity is run down through pause, stop and destroy before the messenger is
			// stopped.
			main.pause().stop().destroy();
		}
		if (messenger != null) {
			TestServers.stopMessenger(messenger);
		}
	}

	/** The row of the list's adapter for the chat with the jid, or -1. */
	static int rowOf(MailListAdapter adapter, String jid) {
		for (int i = 0; i < adapter.getCount(); i++) {
			if (jid.equals(adapter.getMessageAt(i).getMesId())) {
				return i;
			}
		}
		return -1;
	}

	private static int statusOf(MailManagerActivity screen, String jid) {
		MailListAdapter adapter = screen.getListController().getAdapter();
		return adapter.getMessageAt(rowOf(adapter, jid)).getStatus();
	}

	private static View row(MailManagerActivity screen, int position) {
		ListView list = (ListView) screen.findViewById(R.id.mail_list);
		// Measuring at 480x800 and laying out creates the row views. A child index is the adapter
		// position plus the header count, minus the first visible position.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		return list.getChildAt(position + list.getHeaderViewsCount() - list.getFirstVisiblePosition());
	}

	@Test
	public void conversationListOpensPopsUpCountsAndDeletesChats() throws Exception {
		MailSession.signIn("carol@mail.example", "carol-secret", true);
		messenger = TestServers.messenger();
		// the next start from the launcher signs in automatically and opens the main screen
		Robolectric.buildActivity(com.zalvitec.android.activity.LoginActivity.class, new Intent(Intent.ACTION_MAIN)
				.addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, com.zalvitec.android.activity.LoginActivity.class)).setup();
		Intent start = TestServers.startedActivity(MailManagerActivity.class);
		// The auto-login start must reach the main screen with no action set.
		assertEquals(null, start.getAction());
		main = Robolectric.buildActivity(MailManagerActivity.class, start).setup();
		MailManagerActivity screen = main.get();
		TestServers.waitUntil(() -> screen.initialized);

		bob = TestServers.xmppPeer("bob", "chatting");
		// A chat-type message from bob is addressed to Carol's jid.
		Message message = new Message("carol@mail.example", Message.Type.chat);
		message.setBody("Hello Carol");
		bob.sendPacket(message);
		TestServers.waitUntil(() -> rowOf(screen.getListController().getAdapter(), "bob@mail.example") >= 0);
		TextView unread = (TextView) screen.findViewById(R.id.chat_msg_unread);
		TestServers.waitUntil(() -> "1".equals(unread.getText().toString()));
		Intent badge = null;
		// The loop keeps the last badge broadcast, which must carry a count of 1 for the one
		// unread chat.
		for (Intent sent : shadowOf(app).getBroadcastIntents()) {
			if (BadgeUtils.ACTION_BADGE_COUNT_UPDATE.equals(sent.getAction())) {
				badge = sent;
			}
		}
		assertEquals(1, badge.getIntExtra("badge_count", -1));

		// a tap opens the chat
		int position = rowOf(screen.getListController().getAdapter(), "bob@mail.example");
		row(screen, position).performClick();
		Intent chat = TestServers.waitForActivity(MessengerManagerActivity.class);
		assertEquals("bob@mail.example", chat.getStringExtra("jid"));

		// a long press shows the row's options; "enter" opens the chat too
		row(screen, position).performLongClick();
		// option_1 is the dialog's "enter" entry.
		ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewById(R.id.option_1).performClick();
		assertEquals("bob@mail.example", TestServers.waitForActivity(MessengerManagerActivity.class).getStringExtra("jid"));

		// the roster changes (bob signs off): the row follows
		int offline = PresenceMode.offline.ordinal();
		// Bob must first show as not offline, so that the later change to offline is really seen.
		TestServers.waitUntil(() -> statusOf(screen, "bob@mail.example") != offline);
		bob.disconnect();
		// the roster provider tells a change that follows another within 500 ms after 200 ms:
		// the main looper's clock is let run by the time waited
		long[] last = { System.currentTimeMillis() };
		// On every poll the main looper is advanced by the real time since the last poll, so the
		// roster provider's delayed notification can run.
		TestServers.waitUntil(() -> {
			long now = System.currentTimeMillis();
			shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(now - last[0]));
			last[0] = now;
			return statusOf(screen, "bob@mail.example") == offline;
		});

		// edit mode: delete the conversation after confirming
		screen.findViewById(R.id.chat_edit_btn).performClick();
		// Edit mode swaps the adapter for MailListEditAdapter.
		assertTrue(screen.getListController().getAdapter() instanceof MailListEditAdapter);
		row(screen, position).findViewById(R.id.item_delete_btn).performClick();
		// Confirms by pressing the dialog button labelled with the delete string.
		MailSession.press(ShadowDialog.getLatestDialog(), screen.getString(R.string.common_button_delete));
		TestServers.waitUntil(() -> rowOf(screen.getListController().getAdapter(), "bob@mail.example") < 0);
		// The first back press leaves edit mode and restores MailListAdapter.
		screen.onBackPressed();
		assertTrue(screen.getListController().getAdapter() instanceof MailListAdapter);

		// back twice leaves the app (auto-login kept)
		screen.onBackPressed();
		screen.onBackPressed();
		// Two more back presses start LoginActivity with exit set, while the autoLogin preference
		// stays true.
		assertTrue(TestServers.waitForActivity(com.zalvitec.android.activity.LoginActivity.class).getBooleanExtra("exit", false));
		assertTrue(app.getSharedPreferences("myPref", 0).getBoolean("autoLogin", false));
	}

	@Test
	public void slidingMenuShowsTheRosterTabsGroupsSearchAndOpensChats() throws Exception {
		TestServers.mail();
		// LogoutTest.signIn returns the intent that opens the main screen after a sign-in without
		// auto-login.
		Intent signedIn = LogoutTest.signIn("carol@mail.example", "carol-secret", false);
		messenger = TestServers.messenger();
		main = Robolectric.buildActivity(MailManagerActivity.class, signedIn).setup();
		MailManagerActivity screen = main.get();
		TestServers.waitUntil(() -> screen.initialized);
		View menu = screen.getSlidingMenu();
		ListView list = (ListView) menu.findViewById(R.id.menu_slide_contact_list);

		// the roster of the stand-in has company contacts only: the affiliated tab is hidden
		assertEquals(View.VISIBLE, screen.findViewById(R.id.addressbook_tab_company).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.addressbook_tab_affilliated).getVisibility());
		screen.findViewById(R.id.addressbook_tab_company).performClick();
		// the groups show at once; their contacts follow from a background load
		TestServers.waitUntil(() -> AddressBookActivityTest.rowOf(list, "COMP") >= 0 && screen.folderController.adapters[1].items.size() > 3);

		// the group tree opens level by level down to the contacts, and keeps its state
		for (String group : new String[] { "COMP", "COMP\\Example Ltd", "COMP\\Example Ltd\\Staff" }) {
			// Before each tap bob is hidden. Each tap opens one level and stores "1;" plus the
			// group path as true in slide_contacts.
			assertEquals(-1, AddressBookActivityTest.rowOf(list, "bob@mail.example"));
			AddressBookActivityTest.tap(list, group);
			assertTrue(screen.getSharedPreferences("slide_contacts", 0).getBoolean("1;" + group, false));
		}
		assertTrue(AddressBookActivityTest.rowOf(list, "alice@mail.example") >= 0 && AddressBookActivityTest.rowOf(list, "bob@mail.example") >= 0);
		// Tapping the top group again hides everything below it and stores its state as false.
		AddressBookActivityTest.tap(list, "COMP");
		assertEquals(-1, AddressBookActivityTest.rowOf(list, "bob@mail.example"));
		assertTrue(!screen.getSharedPreferences("slide_contacts", 0).getBoolean("1;COMP", true));

		// search
		((EditText) menu.findViewById(R.id.contact_search_edit)).setText("bob");
		// Typing "bob" filters the list down to matching contacts.
		assertTrue(AddressBookActivityTest.rowOf(list, "bob@mail.example") >= 0);
		assertEquals(-1, AddressBookActivityTest.rowOf(list, "alice@mail.example"));

		// a contact opens its chat
		AddressBookActivityTest.tap(list, "bob@mail.example");
		assertEquals("bob@mail.example", TestServers.waitForActivity(MessengerManagerActivity.class).getStringExtra("jid"));

		// the app bar opens and closes by its arrow
		View apps = menu.findViewById(R.id.actionBarListApps);
		// The arrow toggles the app bar, so it is compared with its starting visibility rather
		// than a fixed value.
		int shown = apps.getVisibility();
		menu.findViewById(R.id.menubar_arrow).performClick();
		assertTrue(apps.getVisibility() != shown);
		menu.findViewById(R.id.menubar_arrow).performClick();
		assertEquals(shown, apps.getVisibility());
	}
}
