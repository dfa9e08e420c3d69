/*
 * Checks the settings screen reached from the main screen's menu and from the chat screen's
 * sliding menu. openSettings builds the screen from the intent its caller started, choose answers
 * a drop-down by the text of an entry, and text reads a label. Each test signs in and opens the
 * main screen first, so the account and the mail settings are loaded. The assertions read each
 * choice back from where other code reads it: the settings store, the application object, shared
 * preferences and static fields of the messenger application.
 */
package com.zalvitec.android.activity.mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.zalvitec.android.DubuApplication;
import com.zalvitec.android.TestServers;
import com.zalvitec.android.bizbean.mail.MailSettingsInfo;
import com.zalvitec.android.messenger.DubuMessengerApplication;
import com.zalvitec.android.messenger.MessengerManagerActivity;
import com.zalvitec.android.messenger.R;
import com.zalvitec.android.service.impl.mail.MailSettingsService;

/**
 * The settings screen, opened from the main screen's menu and from the chat screen's sliding menu:
 * the server's signatures and used storage, each choice stored and read back by the code that uses
 * it, the chat notification options, the cache, and the screens it leads to.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

	private final Application app = RuntimeEnvironment.getApplication();

	static SettingsActivity openSettings(Activity from) {
		// Takes the next started activity, so it must run right after the tap that opens settings.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
	}

	private static String text(SettingsActivity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/** Taps the drop-down row and picks the entry of its list. */
	private static void choose(SettingsActivity screen, int row, String entry) {
		screen.findViewById(row).performClick();
		// The drop-down is an AlertDialog with a list; the latest dialog is taken, so the row tap
		// must open one.
		ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		for (int i = 0; i < list.getCount(); i++) {
			// Entries are matched by toString, so an entry is found only if it prints as its shown
			// text.
			if (entry.equals(list.getItemAtPosition(i).toString())) {
				list.performItemClick(list.getChildAt(i), i, list.getItemIdAtPosition(i));
				return;
			}
		}
		throw new AssertionError("no entry " + entry);
	}

	@Test
	public void mainScreenMenuOpensSettingsThatLoadAndStoreSignatureAndSync() throws Exception {
		MailSession.signIn("alice@mail.example", "alice-secret");
		MailManagerActivity main = MailSession.openMainScreen();
		shadowOf(main).clickMenuItem(R.id.mail_list_menu_settings);
		SettingsActivity screen = openSettings(main);

		// the server's signature list and used storage are fetched and shown
		TestServers.waitUntil(() -> text(screen, R.id.setting_signature_txt).equals("Work"));
		assertFalse(text(screen, R.id.setting_used_storage_txt).startsWith("0"));

		// Picking a signature writes it to the store, the application object and the preferences,
		// each read back below.
		choose(screen, R.id.drop_down_signature_btn, "Private");
		MailSettingsInfo stored = new MailSettingsService(app, null, "zalvitec.db")
				.getMailSettings(((DubuApplication) app).getAccount());
		assertEquals("Alice", stored.getDefaultSignatureContent());
		assertEquals("Alice", ((DubuApplication) app).getMailSettings().getDefaultSignatureContent());
		// The preference holds the same signature value as the store.
		assertEquals(stored.getSignature(), app.getSharedPreferences("myPref", 0).getInt("signature", 0));
		assertEquals("Private", text(screen, R.id.setting_signature_txt));

		String[] syncNames = app.getResources().getStringArray(R.array.setting_sync_mail_box_names);
		// The third sync entry, whose stored value the next assertions expect to be 15.
		choose(screen, R.id.drop_down_sync_btn, syncNames[2]);
		// stored in minutes, as the sync service reads it
		assertEquals(15, ((DubuApplication) app).getMailSettings().getSyncMailBox());
		assertEquals(15, app.getSharedPreferences("myPref", 0).getInt("sync_mail_box", 0));
		assertEquals(syncNames[2], text(screen, R.id.setting_sync_txt));

		screen.findViewById(R.id.mail_setting_prev_btn).performClick();
		assertTrue(screen.isFinishing());
	}

	@Test
	public void chatScreenOpensSettingsWhoseRowsLeadToTheirScreens() throws Exception {
		MailSession.signIn("bob@mail.example", "bob-secret");
		MailSession.openMainScreen();
		MessengerManagerActivity chat = Robolectric.buildActivity(
				MessengerManagerActivity.class,
				new Intent(app, MessengerManagerActivity.class)
						.putExtra("jid", "alice@mail.example")).setup().get();
		// The sliding menu is set up after setup returns, so the test waits for it.
		TestServers.waitUntil(() -> chat.getSlidingMenu() != null);
		chat.getSlidingMenu().findViewById(R.id.mail_box_settings).performClick();
		SettingsActivity screen = openSettings(chat);

		screen.findViewById(R.id.menu_general_default_folder).performClick();
		// The default folder screen is started for a result and the others with plain starts, so
		// each is taken from its own queue.
		assertEquals(MailBoxDefaultActivity.class.getName(), shadowOf(screen)
				.getNextStartedActivityForResult().intent.getComponent().getClassName());
		screen.findViewById(R.id.menu_general_edit_folder).performClick();
		assertEquals(MailBoxEditActivity.class.getName(),
				shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		screen.findViewById(R.id.menu_login_info).performClick();
		Intent info = shadowOf(screen).getNextStartedActivity();
		assertEquals(LoginInformationActivity.class.getName(), info.getComponent().getClassName());
		// Login info and version open the same screen, told apart by cmd: 1 for login info and 2
		// for version.
		assertEquals(1, info.getIntExtra("cmd", 0));
		screen.findViewById(R.id.menu_information_version).performClick();
		assertEquals(2, shadowOf(screen).getNextStartedActivity().getIntExtra("cmd", 0));
		screen.findViewById(R.id.mail_setting_add_accounts_btn).performClick();
		assertEquals(AddAccountActivity.class.getName(),
				shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		// The add-accounts button also closes the settings screen.
		assertTrue(screen.isFinishing());
	}

	@Test
	public void chatNotificationOptionsSoundAndCacheAreKeptWhereTheMessengerReadsThem() throws Exception {
		MailSession.signIn("carol@mail.example", "carol-secret");
		MailManagerActivity main = MailSession.openMainScreen();
		shadowOf(main).clickMenuItem(R.id.mail_list_menu_settings);
		SettingsActivity screen = openSettings(main);
		SharedPreferences prefs = app.getSharedPreferences("dubuSettingGeneralNotification",
				Context.MODE_PRIVATE);

		int[] rows = { R.id.menu_general_notification, R.id.menu_general_preview,
				R.id.menu_general_notification_sound, R.id.menu_general_notification_except_pc };
		String[] keys = { "message", "vibration", "sound", "exceptionPC" };
		for (int i = 0; i < rows.length; i++) {
			// Each check box is looked up inside its row, and the row, not the box, is tapped.
			CheckBox check = (CheckBox) screen.findViewById(rows[i]).findViewById(R.id.setting_option_check);
			assertTrue(check.isChecked());
			screen.findViewById(rows[i]).performClick();
			assertFalse(check.isChecked());
			// With 1 as the default, reading 0 shows that the tap stored 0.
			assertEquals(0, prefs.getInt(keys[i], 1));
		}
		// the messenger takes them as LoginActivity and GenericService load them
		assertEquals(0, DubuMessengerApplication.defaultFontSize);
		assertEquals(0, DubuMessengerApplication.defaultSyncMailBox);
		screen.findViewById(R.id.menu_general_notification).performClick();
		// A second tap turns the option back on and stores 1.
		assertEquals(1, prefs.getInt("message", 0));

		// the sound is picked with the system's ringtone picker
		screen.findViewById(R.id.menu_general_notification_sound_select_string).performClick();
		ShadowActivity.IntentForResult picker = shadowOf(screen)
				.getNextStartedActivityForResult();
		assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.intent.getAction());
		Uri chime = Uri.parse("content://media/internal/audio/media/7");
		// The picker is answered directly with the chosen URI, as the system would return it.
		shadowOf(screen).receiveResult(picker.intent, Activity.RESULT_OK, new Intent()
				.putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, chime));
		// The picked URI goes to the preferences and to the messenger application's field, and the
		// name label shows the stored name.
		assertEquals(chime.toString(), prefs.getString("selectSound", null));
		assertEquals(chime.toString(), DubuMessengerApplication.ringtoneUri);
		assertEquals(prefs.getString("nameSound", null), text(screen, R.id.setting_sound_name_txt));

		File cached = new File(app.getCacheDir(), "thumb.jpg");
		// A 2048-byte file, so the cache is not empty before it is cleared.
		Files.write(cached.toPath(), new byte[2048]);
		screen.findViewById(R.id.menu_cache_0).performClick();
		assertFalse(cached.exists());
		// Once the cache is cleared, the size label starts with 0.
		assertTrue(text(screen, R.id.setting_cache_size_txt).startsWith("0"));
	}
}
