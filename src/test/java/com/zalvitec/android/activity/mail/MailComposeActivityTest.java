/*
 * Drives the mail compose screen under Robolectric against the test mail server that TestServers
 * runs. Each test signs a user in and opens the compose screen, either directly through
 * MailComposeActivity.launch or through a detail screen's button via composeFrom. It then fills
 * the views, presses send and waits for the activity to finish. Only after that does it query the
 * recipients' folders, each read with that recipient's own sign-in. The static helpers compose,
 * composeFrom, type and boxes turn a screen, a row id or a started intent into the compose
 * activity or its contents.
 */
package com.zalvitec.android.activity.mail;

import static com.zalvitec.android.activity.mail.MailSession.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.zalvitec.android.TestServers;
import com.zalvitec.android.messenger.R;

/**
 * The compose screen against the mail stand-in: a new mail typed and sent is delivered.
 */
@RunWith(RobolectricTestRunner.class)
public class MailComposeActivityTest {

	/** These tests change the seeded mail, so each starts from a fresh stand-in. */
	@org.junit.Before
	public void freshServer() throws Exception {
		TestServers.freshMail();
	}

	/** Opens the compose screen the way the app does (MailComposeActivity.launch). */
	static MailComposeActivity compose(String folderName, ArrayList<?> messages, int cmd) {
		// A bare Activity is built only to act as the caller. launch starts the compose intent
		// from it, and getNextStartedActivity picks that intent up, so the compose screen is built
		// from exactly the extras launch put in. setup runs create, start and resume, so the views
		// exist before the tests look them up.
		android.app.Activity caller = Robolectric.buildActivity(android.app.Activity.class).setup().get();
		MailComposeActivity.launch(caller, folderName, messages, cmd);
		return Robolectric.buildActivity(MailComposeActivity.class,
				shadowOf(caller).getNextStartedActivity()).setup().get();
	}

	/**
	 * Signs Alice in, syncs folder 1, searches it for "Carol" and opens the first hit. The
	 * reply-all test and the compose-to-sender test both start from this detail screen.
	 */
	private static MailViewDetailActivity openCarolsMailAsAlice() throws Exception {
		signIn("alice@mail.example", "alice-secret");
		return MailViewDetailActivityTest.open(MailViewDetailActivityTest.search(MailSession.syncFolder(1), "Carol"), 0);
	}

	/** The compose screen the detail screen asked for. */
	static MailComposeActivity composeFrom(MailViewDetailActivity detail) {
		// MailViewDetailActivityTest.started returns the intent the detail screen started for
		// MailComposeActivity. Building from that intent carries the reply, draft or send-again
		// extras into the compose screen.
		return Robolectric.buildActivity(MailComposeActivity.class,
				MailViewDetailActivityTest.started(detail, MailComposeActivity.class)).setup().get();
	}

	/** Types into the input box of a recipient row. */
	static void type(MailComposeActivity screen, int row, String text) {
		// The row id names a container. Only its first EditText child gets the text. A row with no
		// EditText fails the test instead of silently typing nothing.
		ViewGroup layout = (ViewGroup) screen.findViewById(row);
		for (int i = 0; i < layout.getChildCount(); i++) {
			View child = layout.getChildAt(i);
			if (child instanceof EditText) {
				((EditText) child).setText(text);
				return;
			}
		}
		throw new AssertionError("no input in row");
	}

	@Test
	public void newMailTypedAndSentIsDelivered() throws Exception {
		signIn("alice@mail.example", "alice-secret");
		// An empty message list with command 1 opens a blank mail in Inbox, the same call used by
		// every new-mail test here.
		MailComposeActivity screen = compose("Inbox", new ArrayList<Object>(), 1);
		type(screen, R.id.mail_compose_to_ctn_1, "bob@mail.example");
		type(screen, R.id.mail_compose_cc_ctn_1, "carol@mail.example");
		((EditText) screen.findViewById(R.id.mail_compose_subject_txt)).setText("Minutes");
		((EditText) screen.findViewById(R.id.mail_compose_content_txt)).setText("See you at ten.");
		screen.findViewById(R.id.mail_compose_send_btn).performClick();

		// Sending finishes the screen once it is done, so waiting for isFinishing makes the server
		// queries below run after delivery.
		TestServers.waitUntil(() -> screen.isFinishing());
		// Delivery is checked in both recipients' Inbox and in the sender's Sent folder.
		assertNotNull(TestServers.mailOf("bob@mail.example", "bob-secret", "Inbox", "Minutes"));
		assertNotNull(TestServers.mailOf("carol@mail.example", "carol-secret", "Inbox", "Minutes"));
		assertNotNull(TestServers.mailOf("alice@mail.example", "alice-secret", "Sent", "Minutes"));
	}

	@Test
	public void emoticonPanelOpensOnTheFocusedBodyAndPutsTheEmoticonIntoIt() throws Exception {
		signIn("alice@mail.example", "alice-secret");
		MailComposeActivity screen = compose("Inbox", new ArrayList<Object>(), 1);
		View button = screen.findViewById(R.id.mail_compose_insert_emoticon_btn);
		View panel = screen.findViewById(R.id.mail_compose_emoticon_content);
		// The emoticon button stays disabled until the body editor holds focus.
		assertFalse(button.isEnabled());

		screen.findViewById(R.id.mail_compose_content_txt).requestFocus();
		assertTrue(button.isEnabled());
		// the soft keyboard takes the lower 400 px of the screen: the panel opens as high as it
		View root = screen.getWindow().getDecorView();
		// The display is set 400 px shorter than the root view. The global-layout dispatch lets
		// the screen see the change before the button is clicked, and the panel is then expected
		// to open at exactly those 400 px.
		shadowOf(org.robolectric.shadows.ShadowDisplay.getDefaultDisplay()).setHeight(root.getHeight() - 400);
		root.getViewTreeObserver().dispatchOnGlobalLayout();
		button.performClick();
		assertEquals(View.VISIBLE, panel.getVisibility());
		assertEquals(400, panel.getLayoutParams().height);
		// The first cell of the grid's first row is the first emoticon. Tapping it must put an
		// ico_01.png image into the body, which DubuEditText.getHtml exposes.
		ViewGroup firstRow = (ViewGroup) ((ViewGroup) screen.findViewById(R.id.mail_compose_emoticon_ctn)).getChildAt(0);
		firstRow.getChildAt(0).performClick();
		assertTrue(((com.zalvitec.android.control.DubuEditText) screen.findViewById(R.id.mail_compose_content_txt))
				.getHtml().contains("./images/editor/ico_01.png"));

		// a touch on the form closes the panel again
		screen.findViewById(R.id.mail_compose_ctn).dispatchTouchEvent(
				android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 1, 1, 0));
		// A single ACTION_DOWN at (1,1) on the form container is enough to hide the panel.
		assertEquals(View.GONE, panel.getVisibility());
	}

	@Test
	public void replyAllFromTheDetailScreenGoesToTheSenderAndTheOtherRecipients() throws Exception {
		MailViewDetailActivity detail = openCarolsMailAsAlice();
		detail.findViewById(R.id.mail_view_detail_reply_btn).performClick();
		// Reply all is reached in two steps: the reply button, then the reply_all_popup entry.
		detail.findViewById(R.id.reply_all_popup).performClick();
		MailComposeActivity screen = composeFrom(detail);

		// The subject is prefilled from the original with a "Re: " prefix.
		assertEquals("Re: Lunch on Friday?",
				((EditText) screen.findViewById(R.id.mail_compose_subject_txt)).getText().toString());
		((android.widget.CheckBox) screen.findViewById(R.id.mail_compose_include_original_msg_chk)).setChecked(true);
		screen.findViewById(R.id.mail_compose_send_btn).performClick();
		TestServers.waitUntil(() -> screen.isFinishing());
		assertNotNull(TestServers.mailOf("carol@mail.example", "carol-secret", "Inbox", "Re: Lunch on Friday?"));
		// Bob is one of the other recipients of Carol's mail. His copy must contain the original
		// body because the include-original box was checked.
		assertTrue(TestServers.mailOf("bob@mail.example", "bob-secret", "Inbox", "Re: Lunch on Friday?")
				.getString("htmlContent").contains("Shall we meet at noon?"));
	}

	/** The recipient boxes of a row. */
	static java.util.List<String> boxes(android.app.Activity screen, int row) {
		// A recipient already turned into a box is a child tagged with its address as a String.
		// The input field and untagged children are skipped, so the list holds the boxed addresses
		// in child order.
		ViewGroup layout = (ViewGroup) screen.findViewById(row);
		java.util.List<String> boxes = new ArrayList<String>();
		for (int i = 0; i < layout.getChildCount(); i++) {
			if (layout.getChildAt(i).getTag() instanceof String) {
				boxes.add((String) layout.getChildAt(i).getTag());
			}
		}
		return boxes;
	}

	@Test
	public void missingRecipientAndInvalidAddressShowTheirMessagesAndSendNothing() throws Exception {
		signIn("alice@mail.example", "alice-secret");
		MailComposeActivity screen = compose("Inbox", new ArrayList<Object>(), 1);
		((EditText) screen.findViewById(R.id.mail_compose_subject_txt)).setText("Nobody");
		screen.findViewById(R.id.mail_compose_send_btn).performClick();
		assertEquals(screen.getString(R.string.msg_alert_input_recipient),
				shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		type(screen, R.id.mail_compose_to_ctn_1, "bob.mail.example");
		screen.findViewById(R.id.mail_compose_send_btn).performClick();
		android.app.Dialog invalid = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		assertEquals(screen.getString(R.string.compose_invalid_email_title), shadowOf(invalid).getTitle().toString());
		assertFalse(screen.isFinishing());
	}

	@Test
	public void draftSavedOpensAgainWithEachRecipientInItsBoxAndIsSent() throws Exception {
		signIn("alice@mail.example", "alice-secret");
		MailComposeActivity screen = compose("Inbox", new ArrayList<Object>(), 1);
		// Each address ends with a comma, the separator that turns typed text into separate
		// recipients.
		type(screen, R.id.mail_compose_to_ctn_1, "bob@mail.example,carol@mail.example,");
		((EditText) screen.findViewById(R.id.mail_compose_subject_txt)).setText("Plan");
		// The draft menu item saves to the server's Drafts folder, and the wait holds until it is
		// there.
		shadowOf(screen).clickMenuItem(R.id.mail_compose_menu_draft);
		TestServers.waitUntil(() -> TestServers.mailOf("alice@mail.example", "alice-secret", "Drafts", "Plan") != null);

		// Folder 2 is synced and searched for "alice"; its first hit is the saved draft.
		MailViewDetailActivity draft = MailViewDetailActivityTest.open(
				MailViewDetailActivityTest.search(MailSession.syncFolder(2), "alice"), 0);
		draft.findViewById(R.id.mail_view_detail_compose_draft_btn).performClick();
		MailComposeActivity again = composeFrom(draft);
		// Both addresses must come back in their original order, each in its own box.
		assertEquals(java.util.Arrays.asList("bob@mail.example", "carol@mail.example"),
				boxes(again, R.id.mail_compose_to_ctn_1));
		assertEquals("Plan", ((EditText) again.findViewById(R.id.mail_compose_subject_txt)).getText().toString());

		again.findViewById(R.id.mail_compose_send_btn).performClick();
		TestServers.waitUntil(() -> again.isFinishing());
		assertNotNull(TestServers.mailOf("carol@mail.example", "carol-secret", "Inbox", "Plan"));
	}

	@Test
	public void composeToTheSenderGoesToEachAloneAndToMeAndSendAgainKeepsTheSubject() throws Exception {
		MailViewDetailActivity detail = openCarolsMailAsAlice();
		// Tapping the sender's address opens a compose screen addressed to Carol.
		detail.findViewById(R.id.mail_view_detail_addr_from).performClick();
		MailComposeActivity screen = composeFrom(detail);
		type(screen, R.id.mail_compose_to_ctn_1, "bob@mail.example,");
		((EditText) screen.findViewById(R.id.mail_compose_subject_txt)).setText("Noon it is");
		((android.widget.CheckBox) screen.findViewById(R.id.mail_compose_individually_chk)).setChecked(true);
		((android.widget.CheckBox) screen.findViewById(R.id.mail_compose_to_me_chk)).setChecked(true);
		screen.findViewById(R.id.mail_compose_send_btn).performClick();
		TestServers.waitUntil(() -> screen.isFinishing());
		assertEquals("carol@mail.example", TestServers.mailOf(
				"carol@mail.example", "carol-secret", "Inbox", "Noon it is").getString("receiver"));
		assertEquals("bob@mail.example", TestServers.mailOf(
				"bob@mail.example", "bob-secret", "Inbox", "Noon it is").getString("receiver"));
		assertNotNull(TestServers.mailOf("alice@mail.example", "alice-secret", "Inbox", "Noon it is"));

		// Folder 3 is synced and searched for "alice", and its first hit is opened for send-again.
		MailViewDetailActivity sent = MailViewDetailActivityTest.open(
				MailViewDetailActivityTest.search(MailSession.syncFolder(3), "alice"), 0);
		sent.findViewById(R.id.mail_view_detail_send_again_btn).performClick();
		MailComposeActivity again = composeFrom(sent);
		assertEquals("Noon it is", ((EditText) again.findViewById(R.id.mail_compose_subject_txt)).getText().toString());
		// The send-again screen keeps the subject and shows the reply content area.
		assertEquals(View.VISIBLE, again.findViewById(R.id.mail_compose_reply_content).getVisibility());
	}
}
