/*
 * Tests account handling on LoginInformationActivity, opened with the cmd extra set to 1 for the
 * account list or 2 for version information. Each test clears the application's account and signs
 * the first user in with auto-login on. addBob adds a second account through AddAccountActivity,
 * then reopens the list so later steps see the stored accounts. Clicking that account's row
 * switches to it. The tests then check the main screen start, a reconnect request to
 * DubuMessengerService, a live session and what is written to the myPref and contactPref
 * preferences.
 */
package com.zalvitec.android.activity.mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalvitec.android.DubuApplication;
import com.zalvitec.android.TestServers;
import com.zalvitec.android.dao.impl.DatabaseStoreImpl;
import com.zalvitec.android.messenger.R;
import com.zalvitec.android.messenger.service.DubuMessengerService;

/**
 * The login-information screen as the settings screen opens it: adding a second account
 * (AddAccountActivity), switching to it, and the version information (cmd 2).
 */
@RunWith(RobolectricTestRunner.class)
public class LoginInformationActivityTest {

	private Application app;

	@Before
	public void setUp() throws Exception {
		TestServers.mail();
		app = RuntimeEnvironment.getApplication();
		((DubuApplication) app).setAccount(null);
		// Auto-login is on here, so the switch tests start from a stored sign-in and change it to
		// the second account.
		LogoutTest.signIn("alice@mail.example", "alice-secret", true);
	}

	/**
	 * Each call builds a new screen instance, so a list taken after a change shows the stored
	 * accounts, not an earlier view.
	 */
	private LoginInformationActivity information(int cmd) {
		return Robolectric.buildActivity(LoginInformationActivity.class,
				new Intent(app, LoginInformationActivity.class).putExtra("cmd", cmd)).setup().get();
	}

	/** Adds bob's account on the add-account screen; returns the account list shown again. */
	private LoginInformationActivity addBob() throws Exception {
		information(1).findViewById(R.id.mail_setting_add_accounts_btn).performClick();
		// waitForActivity returns the intent the add button started, so the add screen is built
		// from what the list screen actually sent.
		AddAccountActivity add = Robolectric.buildActivity(AddAccountActivity.class,
				TestServers.waitForActivity(AddAccountActivity.class)).setup().get();
		((EditText) add.findViewById(R.id.editText_user)).setText("bob@mail.example");
		((EditText) add.findViewById(R.id.editText_password)).setText("bob-secret");
		add.findViewById(R.id.add_account_save_btn).performClick();
		// Saving goes back to the list screen; the test waits for that start before rebuilding the
		// list.
		TestServers.waitForActivity(LoginInformationActivity.class);
		return information(1);
	}

	@Test
	public void secondAccountIsAddedAndSwitchedTo() throws Exception {
		LoginInformationActivity accounts = addBob();
		assertEquals(2, ((LinearLayout) accounts.findViewById(R.id.account_list)).getChildCount());

		LogoutTest.row(accounts, "bob@mail.example").performClick();

		assertNotNull(TestServers.startedActivity(MailManagerActivity.class));
		Intent service;
		// Other services may have started first, so the queue is drained up to the one whose
		// action is reconnect; if none is found, the loop ends on null and the next assertion
		// fails.
		do {
			service = shadowOf(app).getNextStartedService();
		} while (service != null && !"reconnect".equals(service.getAction()));
		assertEquals(DubuMessengerService.class.getName(), service.getComponent().getClassName());
		assertEquals("bob@mail.example", ((DubuApplication) app).getAccount().getUserName());
		assertTrue(TestServers.sessionAlive("bob@mail.example",
				((DubuApplication) app).getAccount().getSessionId()));
		// The first account stays listed after the switch.
		assertNotNull(LogoutTest.row(information(1), "alice@mail.example"));
	}

	@Test
	public void switchToAnAccountWithoutStoredSettingsStillStoresItsSignIn() throws Exception {
		LoginInformationActivity accounts = addBob();
		// Deleting the second user's stored settings row checks that a switch still saves its
		// sign-in when no settings exist for that account.
		DatabaseStoreImpl.open(app, "zalvitec.db").delete("settings", "user_name = ?", new String[] { "bob@mail.example" });

		LogoutTest.row(accounts, "bob@mail.example").performClick();

		SharedPreferences prefs = app.getSharedPreferences("myPref", 0);
		assertEquals("bob@mail.example", prefs.getString("login_account", null));
		assertEquals(((DubuApplication) app).getAccount().getSessionId(), prefs.getString("sessionId", null));
		assertEquals("bob@mail.example", app.getSharedPreferences("contactPref", 0).getString("lastEmail", null));
	}

	@Test
	public void switchWithoutAutoLoginOrRememberedPasswordKeepsNoPassword() throws Exception {
		LoginInformationActivity accounts = addBob();
		app.getSharedPreferences("myPref", 0).edit().putBoolean("autoLogin", false).commit();

		LogoutTest.row(accounts, "bob@mail.example").performClick();

		// The preferences are written after the click returns, so the test polls until
		// login_account names the new user before it checks that no password was kept.
		TestServers.waitUntil(() -> "bob@mail.example".equals(app.getSharedPreferences("myPref", 0).getString("login_account", null)));
		assertNull(app.getSharedPreferences("myPref", 0).getString("login_password", null));
	}

	@Test
	public void versionScreenShowsTheInstalledVersion() throws Exception {
		LoginInformationActivity activity = information(2);

		TextView current = (TextView) activity.findViewById(R.id.current_verion_name);
		assertTrue(current.isShown());
		assertEquals(activity.getString(R.string.setting_version, "1.0"), current.getText().toString());
		// With cmd 2 the version line is shown and the account list stays hidden.
		assertFalse(activity.findViewById(R.id.account_list).isShown());
	}
}
