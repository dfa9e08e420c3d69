/*
 * Checks that the search screen over the folder synced by syncFolder filters by the chosen tab and
 * orders by the sort popup. The test signs in through MailSession and opens the screen through
 * MailViewDetailActivityTest.search. After every tap it reads the result subjects with results,
 * which first lets the delayed search run.
 */
package com.zalvitec.android.activity.mail;

import static com.zalvitec.android.activity.mail.MailSession.signIn;
import static com.zalvitec.android.activity.mail.MailSession.syncFolder;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import android.os.Looper;
import android.widget.ListView;

import com.zalvitec.android.bizbean.mail.MessageInfo;
import com.zalvitec.android.TestServers;
import com.zalvitec.android.messenger.R;

/**
 * The search screen over the synced inbox: the search runs after its delay, the tabs choose the
 * field searched and the sort popup the order.
 */
@RunWith(RobolectricTestRunner.class)
public class MailSearchActivityTest {

	/** These tests change the seeded mail, so each starts from a fresh stand-in. */
	@org.junit.Before
	public void freshServer() throws Exception {
		TestServers.freshMail();
	}

	private static List<String> results(MailSearchActivity screen) {
		// Idles the main looper for 600 ms of its clock, so a search posted with a delay up to
		// that length has run before the adapter is read. Every assertion after a tap relies on
		// this wait.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		ListView list = (ListView) screen.findViewById(R.id.mail_list);
		List<String> subjects = new ArrayList<String>();
		// Reads the adapter rather than the rows on screen, so items scrolled out of view are
		// counted too. The list keeps adapter order, which the sort assertions check.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			subjects.add(((MessageInfo) list.getAdapter().getItem(i)).getSubject());
		}
		return subjects;
	}

	@Test
	public void tabsChooseTheFieldAndTheSortPopupTheOrder() throws Exception {
		signIn("alice@mail.example", "alice-secret");
		// from tab (the default): only Bob's mail
		MailSearchActivity screen = MailViewDetailActivityTest.search(syncFolder(1), "bob");
		assertEquals(Arrays.asList("Welcome"), results(screen));

		screen.findViewById(R.id.search_tab_to).performClick();
		assertEquals(Arrays.asList("Lunch on Friday?"), results(screen));
		screen.findViewById(R.id.search_tab_subject).performClick();
		// Neither the subject tab nor the attachment tab matches the text, so both searches give
		// an empty list.
		assertEquals(Arrays.asList(), results(screen));
		screen.findViewById(R.id.search_tab_attachment).performClick();
		assertEquals(Arrays.asList(), results(screen));

		// all fields, newest first, then by sender from the sort popup
		screen.findViewById(R.id.search_tab_all).performClick();
		assertEquals(Arrays.asList("Lunch on Friday?", "Welcome"), results(screen));
		// The sort popup is a dialog: the menu item opens it, and the latest dialog is the one
		// shown, so its sender row is tapped there. Ordering by sender swaps the two results seen
		// under the all tab.
		shadowOf(screen).clickMenuItem(R.id.action_align);
		ShadowDialog.getLatestDialog().findViewById(R.id.popup_align_from).performClick();
		assertEquals(Arrays.asList("Welcome", "Lunch on Friday?"), results(screen));
	}
}
