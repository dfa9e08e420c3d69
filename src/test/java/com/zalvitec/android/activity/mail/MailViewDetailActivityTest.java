/*
 * Tests the mail detail screen reached the ways the app reaches it: from a search result tap, from
 * a push notice and from an intent built like the app's own. search and open drive the search
 * screen, and started takes the intent that a screen launched. body, subject and stored read what
 * the screen shows and what the local store holds. Each test can then check that screen, server
 * (through TestServers.mailOf) and database agree. Tests sign in and sync a folder before opening
 * a mail, because the intents and screens read mails from the local store.
 */
package com.zalvitec.android.activity.mail;

import static com.zalvitec.android.activity.mail.MailSession.signIn;
import static com.zalvitec.android.activity.mail.MailSession.syncFolder;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Looper;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zalvitec.android.TestServers;
import com.zalvitec.android.bizbean.mail.FolderInfo;
import com.zalvitec.android.messenger.GCMIntentService;
import com.zalvitec.android.messenger.R;
import com.zalvitec.android.utils.HashUtils;

/**
 * The mail detail screen against the mail stand-in, opened as the app opens it.
 */
@RunWith(RobolectricTestRunner.class)
public class MailViewDetailActivityTest {

	/** These tests change the seeded mail, so each starts from a fresh stand-in. */
	@org.junit.Before
	public void freshServer() throws Exception {
		TestServers.freshMail();
	}

	/** Opens the search screen on the folder, as the list's search button does, and searches. */
	static MailSearchActivity search(FolderInfo folder, String text) {
		// A bare activity serves as the caller, so the search screen opens with the very intent
		// that MailSearchActivity.start builds.
		Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
		MailSearchActivity.start(caller, folder);
		MailSearchActivity screen = Robolectric.buildActivity(MailSearchActivity.class,
				shadowOf(caller).getNextStartedActivity()).setup().get();
		((EditText) screen.findViewById(R.id.mail_search_edit)).setText(text);
		// Lets the search screen's delayed search run after the text is set.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		return screen;
	}

	/** Taps a result row and opens the screen it asks for. */
	static MailViewDetailActivity open(MailSearchActivity screen, int position) {
		ListView list = (ListView) screen.findViewById(R.id.mail_list);
		// Idles first so the list has laid out its rows before one is picked.
		shadowOf(Looper.getMainLooper()).idle();
		// getChildAt counts only visible rows, so the position is shifted by the first visible
		// one; for position 0 with no scrolling it is child 0.
		View row = list.getChildAt(position - list.getFirstVisiblePosition());
		// a tap on the row: down and up at its middle
		float x = row.getLeft() + row.getWidth() / 2f;
		float y = row.getTop() + row.getHeight() / 2f;
		long now = android.os.SystemClock.uptimeMillis();
		list.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
		// 150 ms pass between down and up, shorter than the platform's long-press timeout, so the
		// list sees a tap rather than a long press.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
		list.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 150, android.view.MotionEvent.ACTION_UP, x, y, 0));
		// Lets the click that the list posts run and start the detail screen.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		// the window gets the focus as on a device, where the screen binds its star
		return Robolectric.buildActivity(MailViewDetailActivity.class, started(screen, MailViewDetailActivity.class))
				.setup().windowFocusChanged(true).get();
	}

	/** The intent that started the given screen (other screens started meanwhile are skipped). */
	static Intent started(Activity from, Class<?> screen) {
		// Each call takes the intent off the queue, so skipped intents are gone for later calls;
		// the loop ends when the queue returns null.
		for (Intent next = shadowOf(from).getNextStartedActivity(); next != null;
				next = shadowOf(from).getNextStartedActivity()) {
			if (screen.getName().equals(next.getComponent().getClassName())) {
				return next;
			}
		}
		throw new AssertionError(screen.getSimpleName() + " was not started");
	}

	static String body(MailViewDetailActivity screen) {
		WebView web = (WebView) screen.findViewById(R.id.mail_view_detail_content_txt);
		// Empty until the screen has loaded its HTML, so waits on contains keep polling instead of
		// failing on null.
		return shadowOf(web).getLastLoadDataWithBaseURL() == null ? ""
				: shadowOf(web).getLastLoadDataWithBaseURL().data;
	}

	/** A column of the mail as the local store holds it. */
	static int stored(String column, String subject) {
		// Opens the app's database file by name and reads the first row whose subject matches.
		android.database.Cursor cursor = com.zalvitec.android.dao.impl.DatabaseStoreImpl.open(
				org.robolectric.RuntimeEnvironment.getApplication(), "zalvitec.db").rawQuery(
				"SELECT " + column + " FROM message WHERE subject = ?", new String[] { subject });
		try {
			// Returns -1 when no mail has that subject, which the trash test uses to show that the
			// mail is gone. The column is always read as an int.
			return cursor.moveToFirst() ? cursor.getInt(0) : -1;
		} finally {
			cursor.close();
		}
	}

	@Test
	public void newMailNoticeFromAPushOpensTheNewMailNotSyncedYet() throws Exception {
		signIn("bob@mail.example", "bob-secret", true);
		MailSession.openMainScreen();
		syncFolder(1);
		TestServers.sendMail("carol@mail.example", "carol-secret", "bob@mail.example", "Train at eight");
		// A push shaped as the messaging service delivers it: an id hashed from the receiving
		// address, and a message of two Base64 parts joined by a semicolon.
		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE")
				.putExtra("id", HashUtils.hash("bob@mail.example"))
				.putExtra("message", Base64.encodeToString("alice@mail.example".getBytes(), Base64.NO_WRAP)
						+ ";" + Base64.encodeToString("1".getBytes(), Base64.NO_WRAP));
		// The push service is started directly with the push intent, as the system would deliver
		// it.
		Robolectric.buildService(GCMIntentService.class, push).create().startCommand(0, 1);

		NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// The notice is built in the background, so the test waits for notification id 0.
		TestServers.waitUntil(() -> shadowOf(manager).getNotification(0) != null);
		Notification notice = shadowOf(manager).getNotification(0);
		// The content text joins the sender's display name and the subject with a hyphen.
		assertEquals("Carol Clark-Train at eight", shadowOf(notice).getContentText().toString());
		// Opens the notice's intent as a tap would. The mail was sent after syncFolder, so the
		// screen has to fetch it itself.
		MailViewDetailActivity detail = Robolectric.buildActivity(MailViewDetailActivity.class,
				shadowOf(notice.contentIntent).getSavedIntent()).setup().get();
		assertEquals("Train at eight", subject(detail));
		TestServers.waitUntil(() -> body(detail).contains("Train at eight"));
	}

	@Test
	public void mailOpenedFromSearchShowsItsBodyAndIsStarred() throws Exception {
		signIn("alice@mail.example", "alice-secret");
		MailViewDetailActivity detail = open(search(syncFolder(1), "Carol"), 0);

		TestServers.waitUntil(() -> body(detail).contains("Shall we meet at noon?"));
		assertEquals("Lunch on Friday?",
				((TextView) detail.findViewById(R.id.mail_view_detaiil_subject_txt)).getText().toString());
		assertEquals("Carol Clark",
				((TextView) detail.findViewById(R.id.mail_view_detail_addr_from)).getText().toString());
		// Opening the mail marks it seen in the local store, so stored gives 1.
		assertEquals(1, stored("seen", "Lunch on Friday?"));

		detail.findViewById(R.id.mail_view_detail_star_icon).performClick();
		// The star reaches the server in the background, so the test waits until the server's copy
		// has rank 1.
		TestServers.waitUntil(() -> TestServers.mailOf("alice@mail.example", "alice-secret", "Inbox", "Lunch on Friday?")
				.getInt("rank") == 1);

	}

	/** The intent that opens the stored mail at its 1-based position in the folder, as the app builds it. */
	private static Intent mail(FolderInfo folder, String subject, int position) {
		// The ids are read from the local store, so the mail must be synced first; otherwise -1 is
		// passed in both extras.
		return new Intent(RuntimeEnvironment.getApplication(), MailViewDetailActivity.class)
				.putExtra("message_id", String.valueOf(stored("id", subject)))
				.putExtra("message_uid", String.valueOf(stored("uid", subject)))
				.putExtra("folderName", folder.getPath()).putExtra("folderInfo", folder).putExtra("position", position);
	}

	@Test
	public void withoutAFolderTheScreenCloses() throws Exception {
		signIn("alice@mail.example", "alice-secret");
		Intent welcome = mail(syncFolder(1), "Welcome", 2);
		// With the folder extra removed, the assertion expects the screen to be finishing right
		// after setup.
		welcome.removeExtra("folderInfo");
		assertTrue(Robolectric.buildActivity(MailViewDetailActivity.class, welcome).setup().get().isFinishing());
	}

	@Test
	public void aLaterScreenANewMailAndARotationKeepThePopupAndTheNavButtonsInStep() throws Exception {
		signIn("alice@mail.example", "alice-secret");
		FolderInfo inbox = syncFolder(1);
		// a first screen is left with its reply popup open
		ActivityController<MailViewDetailActivity> first = Robolectric.buildActivity(MailViewDetailActivity.class,
				mail(inbox, "Lunch on Friday?", 1)).setup();
		first.get().findViewById(R.id.mail_view_detail_reply_btn).performClick();
		assertEquals(View.VISIBLE, first.get().findViewById(R.id.ReplyPopup).getVisibility());
		// The first screen is fully destroyed before the second is built, so an open popup can
		// carry over only through state kept beyond a screen.
		first.pause().stop().destroy();

		// the next screen has no popup open: a touch opens none
		ActivityController<MailViewDetailActivity> screen = Robolectric.buildActivity(MailViewDetailActivity.class,
				mail(inbox, "Lunch on Friday?", 1)).setup();
		MailViewDetailActivity detail = screen.get();
		long now = android.os.SystemClock.uptimeMillis();
		// A touch at the top-left corner; with no popup open, the popup must stay hidden.
		detail.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
		assertEquals(View.GONE, detail.findViewById(R.id.ReplyPopup).getVisibility());

		// the last mail of the folder comes to the open screen (a notice's tap), then the device turns
		screen.newIntent(mail(inbox, "Welcome", 2));
		assertEquals("Welcome", subject(detail));
		// Position 2 of the folder's two mails: a previous mail exists and a next one does not.
		assertTrue(detail.findViewById(R.id.mail_view_detail_previous_btn).isEnabled());
		assertFalse(detail.findViewById(R.id.mail_view_detail_next_btn).isEnabled());
		Configuration turned = new Configuration(detail.getResources().getConfiguration());
		turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
		screen.configurationChange(turned);
		// After the turn the next button is still disabled, so the position from newIntent
		// outlasts the configuration change.
		assertFalse(detail.findViewById(R.id.mail_view_detail_next_btn).isEnabled());
	}

	private static String subject(MailViewDetailActivity screen) {
		return ((TextView) screen.findViewById(R.id.mail_view_detaiil_subject_txt)).getText().toString();
	}

	@Test
	public void nextAndPreviousStepThroughTheFolderMoveAndDeleteTakeTheMailOutAndTrashPurges() throws Exception {
		signIn("alice@mail.example", "alice-secret");
		// An empty search text still lists the folder's mails, and the tap opens the first row.
		MailViewDetailActivity detail = open(search(syncFolder(1), ""), 0);
		View previous = detail.findViewById(R.id.mail_view_detail_previous_btn);
		View next = detail.findViewById(R.id.mail_view_detail_next_btn);
		assertEquals("Lunch on Friday?", subject(detail));
		assertFalse(previous.isEnabled());

		next.performClick();
		assertEquals("Welcome", subject(detail));
		// The last mail of the folder, so next is disabled.
		assertFalse(next.isEnabled());
		previous.performClick();
		assertEquals("Lunch on Friday?", subject(detail));

		// move to Projects: the screen goes on with the mail that is left
		detail.findViewById(R.id.mail_view_detail_move_to_btn).performClick();
		Intent pick = shadowOf(detail).getNextStartedActivityForResult().intent;
		assertEquals(MailBoxMoveToActivity.class.getName(), pick.getComponent().getClassName());
		FolderInfo projects = new com.zalvitec.android.service.impl.mail.MailFolderHelper(detail, null, "zalvitec.db")
				.getFolderByName("MyMailbox.Projects", ((com.zalvitec.android.DubuApplication) detail.getApplication()).getAccount());
		// Answers the folder picker as if the user chose Projects. Its FolderInfo comes from the
		// local store, which syncFolder filled.
		shadowOf(detail).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("folderCheck", projects));
		TestServers.waitUntil(() -> TestServers.mailOf("alice@mail.example", "alice-secret", "MyMailbox.Projects", "Lunch on Friday?") != null);
		// The moved mail has left the folder, so the screen goes on with the one that is left.
		assertEquals("Welcome", subject(detail));

		detail.findViewById(R.id.mail_view_detail_delete_btn).performClick();
		// Outside the trash, delete moves the mail to the server's Trash folder.
		TestServers.waitUntil(() -> TestServers.mailOf("alice@mail.example", "alice-secret", "Trash", "Welcome") != null);

		// in the trash, delete removes the mail for good
		MailViewDetailActivity trashed = open(search(syncFolder(4), "Bob"), 0);
		assertEquals("Welcome", subject(trashed));
		trashed.findViewById(R.id.mail_view_detail_delete_btn).performClick();
		TestServers.waitUntil(() -> TestServers.mailOf("alice@mail.example", "alice-secret", "Trash", "Welcome") == null);
		// -1 shows that the row is gone from the local store too, not only from the server.
		assertEquals(-1, stored("id", "Welcome"));
	}
}
