/*
 * Tests the folder screens after a sign-in through MailSession, using MailFolderHelper on
 * zalvitec.db to see what reached the local store. A folder exists locally only after
 * MailBoxMoveToActivity has synced the tree, so tests that need Projects or MyMailbox build that
 * screen first and wait for its row. MailBoxEditActivity starts MailBoxEditNameActivity for
 * results, and the test passes each result back by hand. The empty and delete buttons ask through
 * a confirm dialog that press answers. The After step stops background sync so it cannot run on
 * past a test.
 */
package com.zalvitec.android.activity.mail;

import static com.zalvitec.android.activity.mail.MailSession.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.zalvitec.android.DubuApplication;
import com.zalvitec.android.TestServers;
import com.zalvitec.android.bizbean.mail.AccountInfo;
import com.zalvitec.android.bizbean.mail.FolderInfo;
import com.zalvitec.android.messenger.R;
import com.zalvitec.android.service.impl.mail.MailFolderHelper;

/**
 * The folder screens against the mail stand-in: the folder tree synced into the local store and
 * shown, the move target chosen, folders added, renamed, deleted and emptied, the default folder
 * chosen.
 */
@RunWith(RobolectricTestRunner.class)
public class MailBoxFolderControllerTest {

	@After
	public void endScreens() throws Exception {
		stopBackgroundSync(null);
	}

	private static MailFolderHelper folders() {
		// A new helper is made on each call, over zalvitec.db with the null argument as it stands.
		return new MailFolderHelper(RuntimeEnvironment.getApplication(), null, "zalvitec.db");
	}

	private static AccountInfo account() {
		return ((DubuApplication) RuntimeEnvironment.getApplication()).getAccount();
	}

	@Test
	public void moveToScreenShowsTheSyncedFoldersAndReturnsTheChoice() throws Exception {
		signIn("alice@mail.example", "alice-secret");
		// Before the move screen runs, the store holds no Projects folder, which shows that the
		// screen itself does the sync.
		assertNull(folders().getFolderByName("MyMailbox.Projects", account()));

		MailBoxMoveToActivity screen = Robolectric.buildActivity(MailBoxMoveToActivity.class).setup().get();
		ListView list = (ListView) screen.findViewById(R.id.mail_box_move_to_folder_list);
		// Rows appear only after the sync ends, so the test polls for them.
		TestServers.waitUntil(() -> rowOf(list, "Projects") >= 0);
		assertNotNull(folders().getFolderByName("MyMailbox.Projects", account()));
		assertTrue(rowOf(list, "Inbox") >= 0);
		// its sibling Shared, of type 10, is left out, not the tree they are in
		assertEquals(-1, rowOf(list, "Shared"));

		// Choosing takes a row tap and then the move button; the result carries the FolderInfo
		// under folderCheck.
		tapRow(list, "Projects");
		screen.findViewById(R.id.mail_box_move_to_btn).performClick();
		assertTrue(screen.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		FolderInfo chosen = (FolderInfo) shadowOf(screen).getResultIntent().getSerializableExtra("folderCheck");
		// The path joins parent and child with a dot, as in MyMailbox.Projects.
		assertEquals("MyMailbox.Projects", chosen.getPath());
	}

	@Test
	public void editScreenAddsRenamesDeletesAndEmptiesFolders() throws Exception {
		signIn("bob@mail.example", "bob-secret");
		// the folder tree as the move screen syncs it
		MailBoxMoveToActivity sync = Robolectric.buildActivity(MailBoxMoveToActivity.class).setup().get();
		ListView syncList = (ListView) sync.findViewById(R.id.mail_box_move_to_folder_list);
		// Waiting for MyMailbox makes sure the parent folder is stored before the edit screen adds
		// a child under it.
		TestServers.waitUntil(() -> rowOf(syncList, "MyMailbox") >= 0);

		MailBoxEditActivity edit = Robolectric.buildActivity(MailBoxEditActivity.class).setup().get();
		ListView list = (ListView) edit.findViewById(R.id.mail_box_edit_folder_list);

		// add "Travel" under MyMailbox
		edit.findViewById(R.id.mail_box_edit_add_btn).performClick();
		// openRequested builds the screen that the edit screen started for a result.
		MailBoxEditNameActivity add = openRequested(edit, MailBoxEditNameActivity.class);
		((EditText) add.findViewById(R.id.mail_box_edit_name_edit)).setText("Travel");
		add.findViewById(R.id.mail_box_edit_name_save_btn).performClick();
		// Saving finishes the name screen only after the click returns, so the test waits before
		// passing the result back.
		TestServers.waitUntil(() -> add.isFinishing());
		// The result goes back through the same request intent, which is how the edit screen
		// learns of the new folder and lists it.
		shadowOf(edit).receiveResult(shadowOf(edit).getNextStartedActivityForResult().intent,
				shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
		assertTrue(rowOf(list, "Travel") >= 0);
		assertNotNull(folders().getFolderByName("MyMailbox.Travel", account()));

		// rename it "Trips"
		longPressRow(list, "Travel");
		MailBoxEditNameActivity rename = openRequested(edit, MailBoxEditNameActivity.class);
		// The rename screen opens with the folder's current name already filled in.
		assertEquals("Travel", ((EditText) rename.findViewById(R.id.mail_box_edit_name_edit)).getText().toString());
		((EditText) rename.findViewById(R.id.mail_box_edit_name_edit)).setText("Trips");
		rename.findViewById(R.id.mail_box_edit_name_save_btn).performClick();
		TestServers.waitUntil(() -> rename.isFinishing());
		shadowOf(edit).receiveResult(shadowOf(edit).getNextStartedActivityForResult().intent,
				shadowOf(rename).getResultCode(), shadowOf(rename).getResultIntent());
		assertTrue(rowOf(list, "Trips") >= 0);
		// A rename drops the old path from the store and adds the new one.
		assertNull(folders().getFolderByName("MyMailbox.Travel", account()));
		assertNotNull(folders().getFolderByName("MyMailbox.Trips", account()));

		// empty it, then delete it, each after the confirm dialog; the local change follows the
		// server's answer, a refusal shows "Operation failed"
		tapRow(list, "Trips");
		edit.findViewById(R.id.mail_box_edit_empty_btn).performClick();
		// press clicks the dialog button with this label; reading the label from resources keeps
		// it equal to the text shown.
		press(ShadowDialog.getLatestDialog(), edit.getString(R.string.label_empty));
		TestServers.waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
		// With no alert shown, the server accepted the request and no "Operation failed" message
		// appeared.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		// Emptying keeps the folder itself in the list.
		assertTrue(rowOf(list, "Trips") >= 0);

		edit.findViewById(R.id.mail_box_edit_delete_btn).performClick();
		press(ShadowDialog.getLatestDialog(), edit.getString(R.string.common_button_delete));
		// The row goes away only once the delete has gone through, so the test polls for it.
		TestServers.waitUntil(() -> rowOf(list, "Trips") < 0);
		assertNull(folders().getFolderByName("MyMailbox.Trips", account()));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void addButtonOfTheMenuOpensTheAddScreen() throws Exception {
		signIn("bob@mail.example", "bob-secret");
		MailManagerActivity main = openMainScreen();
		// The add button sits in the main screen's sliding menu, not in its own layout.
		main.getSlidingMenu().findViewById(R.id.mail_box_add_btn).performClick();
		Intent add = shadowOf(main).getNextStartedActivity();
		// The click only starts MailBoxAddActivity; this test checks the component and nothing
		// more.
		assertEquals(MailBoxAddActivity.class.getName(), add.getComponent().getClassName());
	}

	@Test
	public void defaultScreenStoresTheChosenFolder() throws Exception {
		signIn("alice@mail.example", "alice-secret");
		MailBoxMoveToActivity sync = Robolectric.buildActivity(MailBoxMoveToActivity.class).setup().get();
		ListView syncList = (ListView) sync.findViewById(R.id.mail_box_move_to_folder_list);
		TestServers.waitUntil(() -> rowOf(syncList, "Projects") >= 0);

		MailBoxDefaultActivity screen = Robolectric.buildActivity(MailBoxDefaultActivity.class).setup().get();
		// A single tap both chooses and closes the default screen, unlike the move screen, which
		// needs its button.
		tapRow((ListView) screen.findViewById(R.id.mail_box_default_folder_list), "Projects");

		long id = folders().getFolderByName("MyMailbox.Projects", account()).getId();
		assertTrue(screen.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		// The folder id is stored under default_folder in myPref and also set in the mail settings
		// in memory; 0 is only the default used when reading.
		assertEquals(id, RuntimeEnvironment.getApplication().getSharedPreferences("myPref", Context.MODE_PRIVATE)
				.getLong("default_folder", 0));
		assertEquals(id, ((DubuApplication) RuntimeEnvironment.getApplication()).getMailSettings().getDefaultFolder());
	}
}
