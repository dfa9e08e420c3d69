/*
 * Tests the main screen's mail list end to end. openMailList runs the required order: sign in with
 * auto-login, let MailBoxMoveToActivity store the folder tree, write the sync folder preference,
 * bind the sync service, open the main screen and run the services the login started. It returns
 * only once the expected subjects are listed. Each test then acts through the list's buttons and
 * menus. It checks the local database through stored and inbox, which read via MailFolderHelper
 * and MailListService, and checks the server through TestServers.mailOf. syncService is set by
 * openMailList and stopped after every test.
 */
package com.zalvitec.android.activity.mail;

import static com.zalvitec.android.activity.mail.MailSession.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;

import com.zalvitec.android.DubuApplication;
import com.zalvitec.android.TestServers;
import com.zalvitec.android.ZalviTecService;
import com.zalvitec.android.bizbean.mail.FolderInfo;
import com.zalvitec.android.bizbean.mail.MessageInfo;
import com.zalvitec.android.messenger.R;
import com.zalvitec.android.service.impl.TimelySyncMailService;
import com.zalvitec.android.view.PullToRefreshListView;
import com.zalvitec.android.service.impl.mail.DubuSyncMailService;
import com.zalvitec.android.service.impl.mail.MailFolderHelper;
import com.zalvitec.android.service.impl.mail.MailListService;

/**
 * The main screen's mail list of the default folder, filled by the background sync from the mail
 * stand-in: paging and sorting, the footer actions on the selected mails, the move to a folder.
 */
@RunWith(RobolectricTestRunner.class)
public class MailListControllerTest {

	/**
	 * The application serves as the context for the preferences and for the database helpers that
	 * read zalvitec.db.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Assigned by openMailList and handed to stopBackgroundSync in stopSync after each test.
	 */
	private DubuSyncMailService syncService;

	@After
	public void stopSync() throws Exception {
		stopBackgroundSync(syncService);
	}

	/**
	 * Signs in (kept for the services), syncs the folder tree (as the move-to screen does), opens
	 * the main screen and runs the background sync the login started, until the list shows the
	 * subjects.
	 */
	private MailManagerActivity openMailList(String user, String password, String... subjects) throws Exception {
		freshProcess();
		signIn(user, password, true);
		MailBoxMoveToActivity sync = Robolectric.buildActivity(MailBoxMoveToActivity.class).setup().get();
		// The folder list shows Inbox only once the folder tree is stored. The preference and the
		// sync below therefore start with the folders already present.
		TestServers.waitUntil(() -> rowOf((ListView) sync.findViewById(R.id.mail_box_move_to_folder_list), "Inbox") >= 0);
		// commit writes synchronously, so sync_mail_box is 1 before the sync service is bound and
		// the services run.
		app.getSharedPreferences("myPref", Context.MODE_PRIVATE).edit().putInt("sync_mail_box", 1).commit();

		syncService = bindSyncService();

		MailManagerActivity screen = openMainScreen();
		runStartedService(ZalviTecService.class);
		runStartedService(TimelySyncMailService.class);
		// a chat or roster change reloads the conversations into the list, which drops the mails
		// until the next pass; the network coming back asks for one at once
		for (int attempt = 1; ; attempt++) {
			// Up to three rounds, each a waitUntil with limit 8. After the first and second
			// misses, networkRegained asks for a fresh pass. The third miss rethrows the
			// AssertionError.
			try {
				TestServers.waitUntil(8, () -> subjectsShown(screen).containsAll(java.util.Arrays.asList(subjects)));
				return screen;
			} catch (AssertionError e) {
				if (attempt == 3) {
					throw e;
				}
				networkRegained();
			}
		}
	}

	/**
	 * Subjects come in adapter order, so containsAll works regardless of sort.
	 */
	private static List<String> subjectsShown(MailManagerActivity screen) {
		List<String> subjects = new ArrayList<String>();
		for (MessageInfo row : rows(screen)) {
			subjects.add(row.getSubject());
		}
		return subjects;
	}

	private MessageInfo stored(String folderPath, String subject) {
		// The folder is looked up by path for the signed-in account. Up to 100 of its messages
		// from offset 0 are loaded with sort 1, and the first with an equal subject is returned,
		// or null.
		FolderInfo folder = new MailFolderHelper(app, null, "zalvitec.db").getFolderByName(folderPath,
				((DubuApplication) app).getAccount());
		for (MessageInfo message : new MailListService(app, null, "zalvitec.db").loadMessages(folder.getId(), 0, 100, 1)) {
			if (subject.equals(message.getSubject())) {
				return message;
			}
		}
		return null;
	}

	@Test
	public void footerActionsChangeTheSelectedMailsHereAndOnTheServer() throws Exception {
		TestServers.mail();
		TestServers.sendMail("bob@mail.example", "bob-secret", "carol@mail.example", "Footer one");
		TestServers.sendMail("bob@mail.example", "bob-secret", "carol@mail.example", "Footer two");
		MailManagerActivity screen = openMailList("carol@mail.example", "carol-secret", "Footer one", "Footer two");

		// Check-all selects both mails, so every footer action below applies to both.
		screen.findViewById(R.id.mail_list_check_all_btn).performClick();
		// star: the rate list, then two stars
		screen.findViewById(R.id.mail_list_rate_btn).performClick();
		// The local star is asserted at once, while the server's rank is waited for: the store
		// changes synchronously and the server follows.
		screen.findViewById(R.id.rate_star2).performClick();
		assertEquals(2, (int) stored("Inbox", "Footer one").getStar());
		TestServers.waitUntil(() -> TestServers.mailOf("carol@mail.example", "carol-secret", "Inbox", "Footer two").getInt("rank") == 2);

		// mark read, then mark unread
		screen.findViewById(R.id.mail_list_mark_read_unread_btn).performClick();
		// The same button toggles: the first press marks the mails read, the second unread.
		assertTrue(stored("Inbox", "Footer two").isSeen());
		TestServers.waitUntil(() -> TestServers.mailOf("carol@mail.example", "carol-secret", "Inbox", "Footer one").getBoolean("seen"));
		screen.findViewById(R.id.mail_list_mark_read_unread_btn).performClick();
		assertTrue(!stored("Inbox", "Footer two").isSeen());
		TestServers.waitUntil(() -> !TestServers.mailOf("carol@mail.example", "carol-secret", "Inbox", "Footer one").getBoolean("seen"));

		// forward opens the composer with both mails
		screen.findViewById(R.id.mail_list_forward_btn).performClick();
		// Forward is checked only by the target of the intent it starts.
		Intent compose = shadowOf(screen).getNextStartedActivity();
		assertEquals(MailComposeActivity.class.getName(), compose.getComponent().getClassName());

		// delete: into the trash, here and on the server
		screen.findViewById(R.id.mail_list_delete_btn).performClick();
		// Delete drops the row from the list at once, and the server moves the mail into Trash.
		assertTrue(!subjectsShown(screen).contains("Footer one"));
		TestServers.waitUntil(() -> TestServers.mailOf("carol@mail.example", "carol-secret", "Trash", "Footer one") != null);
		assertEquals(null, TestServers.mailOf("carol@mail.example", "carol-secret", "Inbox", "Footer two"));
		// Waits until the local Trash copy carries the uid the server assigned in Trash, not the
		// Inbox uid.
		TestServers.waitUntil(() -> stored("Trash", "Footer two") != null && stored("Trash", "Footer two").getUid()
				.equals(TestServers.mailOf("carol@mail.example", "carol-secret", "Trash", "Footer two").getLong("uid")));
	}
	/** Whether the rows are in the order of the sort type (1 newest first); an empty list is in none. */
	private static boolean sortedBy(int type, List<MessageInfo> rows) {
		// An empty list counts as unsorted, so waitUntil keeps waiting while the list reloads
		// empty.
		if (rows.isEmpty()) {
			return false;
		}
		for (int i = 1; i < rows.size(); i++) {
			MessageInfo a = rows.get(i - 1);
			MessageInfo b = rows.get(i);
			int order;
			// 2 sorts by sender and 3 by subject, both case-insensitive. 4 puts unread first,
			// since false sorts before true. 5 sorts stars descending: neighbours with 2 then 1
			// star give 1.compareTo(2) = -1, which passes. 7 puts the oldest first, and any other
			// value the newest first. Equal neighbours pass; only order > 0 fails.
			switch (type) {
			case 2:
				order = a.displaySender.compareToIgnoreCase(b.displaySender);
				break;
			case 3:
				order = a.getSubject().compareToIgnoreCase(b.getSubject());
				break;
			case 4:
				order = Boolean.compare(a.isSeen(), b.isSeen());
				break;
			case 5:
				order = b.getStar().compareTo(a.getStar());
				break;
			case 7:
				order = a.getDate().compareTo(b.getDate());
				break;
			default:
				order = b.getDate().compareTo(a.getDate());
				break;
			}
			if (order > 0) {
				return false;
			}
		}
		return true;
	}

	private static List<MessageInfo> rows(MailManagerActivity screen) {
		// the rows of the list's adapter (the pull-to-refresh header is no row)
		List<MessageInfo> rows = new ArrayList<MessageInfo>();
		// Rows come from the adapter count rather than the list's children, so headers are
		// excluded and off-screen rows are included.
		for (int i = 0; i < screen.getListController().getAdapter().getCount(); i++) {
			rows.add(screen.getListController().getAdapter().getMessageAt(i));
		}
		return rows;
	}

	@Test
	public void folderListLoadsPagesLoadsMoreSortsAndFollowsTheServer() throws Exception {
		TestServers.mail();
		// from three senders; some read, some starred, so that each sort below changes the order
		String[] senders = { "alice", "bob", "carol" };
		// The sender cycles with i % 3, so 1 is bob, 2 carol and 3 alice. Multiples of 5 get the
		// value 1 and multiples of 4 get true, so 20 gets both and most mails neither.
		for (int i = 1; i <= 45; i++) {
			String sender = senders[i % 3];
			// %02d gives "Page 01" to "Page 45", so the subject order matches the number order.
			TestServers.sendMail(sender + "@mail.example", sender + "-secret", "carol@mail.example", String.format("Page %02d", i));
			if (i % 4 == 0 || i % 5 == 0) {
				TestServers.markMail("carol@mail.example", "carol-secret", "Inbox", String.format("Page %02d", i),
						i % 5 == 0 ? 1 : 0, i % 4 == 0);
			}
		}
		MailManagerActivity screen = openMailList("carol@mail.example", "carol-secret", "Page 45");
		// the sync stored the folder page by page (30 a page); the list shows it newest first
		TestServers.waitUntil(() -> stored("Inbox", "Page 01") != null);
		assertTrue(sortedBy(1, rows(screen)));

		// the list shows a page (20) at a time; pulling it (or reaching its end) loads the rest
		((PullToRefreshListView) screen.findViewById(R.id.mail_list)).setRefreshing();
		TestServers.waitUntil(() -> subjectsShown(screen).contains("Page 01"));
		assertTrue(rows(screen).size() >= 45);

		// each sort of the sort menu
		for (int type : new int[] { 2, 3, 4, 5, 7, 1 }) {
			shadowOf(screen).clickMenuItem(R.id.action_align);
			clickPopupRow(ShadowDialog.getLatestDialog(), type);
			TestServers.waitUntil(() -> sortedBy(type, rows(screen)));
		}
		assertEquals("Page 45", rows(screen).get(0).getSubject());

		// the next background pass brings the server's changes: a mail deleted there goes, a new
		// one comes
		long revision = inbox().getRevision();
		TestServers.deleteMail("carol@mail.example", "carol-secret", "Inbox", "Page 45");
		TestServers.sendMail("bob@mail.example", "bob-secret", "carol@mail.example", "Page 46");
		// Prompts the next background pass at once instead of waiting for the timer.
		networkRegained();
		TestServers.waitUntil(() -> subjectsShown(screen).contains("Page 46") && !subjectsShown(screen).contains("Page 45"));
		assertEquals(null, stored("Inbox", "Page 45"));
		// the folder is now known up to the server's newer revision
		TestServers.waitUntil(() -> inbox().getRevision() > revision);
	}

	private FolderInfo inbox() {
		return new MailFolderHelper(app, null, "zalvitec.db").getFolderByName("Inbox", ((DubuApplication) app).getAccount());
	}

	/** Taps the row of the popup whose value is the tag. */
	private static void clickPopupRow(android.app.Dialog popup, int value) {
		// The popup rows are tagged with Integer sort values. A missing value leaves row null and
		// fails with a NullPointerException.
		android.view.View row = popup.getWindow().getDecorView().findViewWithTag(Integer.valueOf(value));
		row.performClick();
	}

	@Test
	public void moveFromTheFooterReachesTheStoreAndTheServer() throws Exception {
		TestServers.mail();
		TestServers.sendMail("bob@mail.example", "bob-secret", "carol@mail.example", "Move me");
		MailManagerActivity screen = openMailList("carol@mail.example", "carol-secret", "Move me");
		screen.findViewById(R.id.mail_list_check_all_btn).performClick();
		// The move-to screen is started for a result from the main screen.
		screen.findViewById(R.id.mail_list_move_to_btn).performClick();

		MailBoxMoveToActivity moveTo = openRequested(screen, MailBoxMoveToActivity.class);
		tapRow((ListView) moveTo.findViewById(R.id.mail_box_move_to_folder_list), "Spam");
		moveTo.findViewById(R.id.mail_box_move_to_btn).performClick();
		// The test hands the move-to screen's result code and intent back to the main screen
		// itself.
		shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent,
				shadowOf(moveTo).getResultCode(), shadowOf(moveTo).getResultIntent());

		assertTrue(!subjectsShown(screen).contains("Move me"));
		// The local move is asserted at once, while the server's Spam copy is waited for.
		assertTrue(stored("Spam", "Move me") != null);
		TestServers.waitUntil(() -> TestServers.mailOf("carol@mail.example", "carol-secret", "Spam", "Move me") != null);
		assertEquals(null, TestServers.mailOf("carol@mail.example", "carol-secret", "Inbox", "Move me"));
		// the store keeps the uid the server gave the mail in its new folder
		TestServers.waitUntil(() -> stored("Spam", "Move me").getUid()
				.equals(TestServers.mailOf("carol@mail.example", "carol-secret", "Spam", "Move me").getLong("uid")));
	}
}
