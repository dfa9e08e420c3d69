/*
 * Checks that logging out clears the stored sign-in and ends the session on the server. The
 * helpers signIn and row are package-level so other mail screen tests can reuse them. signIn goes
 * through MailSession and returns the intent of the MailManagerActivity it started. row finds an
 * account row on a LoginInformationActivity by the mail text in that row. Each test reads the
 * session id right after signing in, then polls the server after logout until that session is no
 * longer alive.
 */
package com.zalvitec.android.activity.mail;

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
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalvitec.android.DubuApplication;
import com.zalvitec.android.TestServers;
import com.zalvitec.android.activity.LoginActivity;
import com.zalvitec.android.messenger.R;
import com.zalvitec.android.messenger.service.DubuMessengerService;

/**
 * Logging out from each place the app offers it: back twice on the main screen when auto-login is
 * off, and the current account's logout on the login-information screen.
 */
@RunWith(RobolectricTestRunner.class)
public class LogoutTest {

	private Application app;

	@Before
	public void setUp() throws Exception {
		TestServers.mail();
		app = RuntimeEnvironment.getApplication();
		((DubuApplication) app).setAccount(null);
	}

	/** Signs in on the launcher's form and returns the intent of the main screen it opens. */
	static Intent signIn(String user, String password, boolean autoLogin) throws Exception {
		MailSession.signIn(user, password, autoLogin);
		// Waiting for the main screen's start means sign-in has finished before callers read the
		// application's account.
		return TestServers.waitForActivity(MailManagerActivity.class);
	}

	/** The account row of the user on the login-information screen, or null. */
	static LinearLayout row(LoginInformationActivity activity, String user) {
		LinearLayout list = (LinearLayout) activity.findViewById(R.id.account_list);
		// Each child is cast to LinearLayout with a login_info_mail TextView; null comes back when
		// no row matches, which callers use to assert an account is missing.
		for (int i = 0; i < list.getChildCount(); i++) {
			LinearLayout row = (LinearLayout) list.getChildAt(i);
			if (user.equals(((TextView) row.findViewById(R.id.login_info_mail)).getText().toString())) {
				return row;
			}
		}
		return null;
	}

	private SharedPreferences prefs() {
		return app.getSharedPreferences("myPref", Context.MODE_PRIVATE);
	}

	private String session() {
		return ((DubuApplication) app).getAccount().getSessionId();
	}

	@Test
	public void backTwiceOnTheMainScreenLogsOutWithoutAutoLogin() throws Exception {
		Intent main = signIn("alice@mail.example", "alice-secret", false);
		// The id is kept in a local so the server side can still be checked after logout.
		String session = session();
		assertTrue(TestServers.sessionAlive("alice@mail.example", session));
		// the system creates the messenger service the screen binds and hands its binder on
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, DubuMessengerService.class),
				Robolectric.buildService(DubuMessengerService.class).create().get()
						.onBind(new Intent(app, DubuMessengerService.class)));
		// The screen is built only after the bind target is set, so its bind receives the
		// service's binder; the sign-in intent is reused with action noHistory.
		MailManagerActivity activity = Robolectric.buildActivity(MailManagerActivity.class,
				main.setAction("noHistory")).setup().get();

		// Two presses in a row, with auto-login off, are what lead to the logout here.
		activity.onBackPressed();
		activity.onBackPressed();

		// The login screen is started with exit set to true.
		assertTrue(TestServers.waitForActivity(LoginActivity.class).getBooleanExtra("exit", false));
		assertNull(prefs().getString("login_account", null));
		assertNull(prefs().getString("sessionId", null));
		// The session ends on the server after the screen has moved on, hence the poll.
		TestServers.waitUntil(() -> !TestServers.sessionAlive("alice@mail.example", session));
	}

	@Test
	public void logoutOnTheInformationScreenEndsTheSession() throws Exception {
		signIn("alice@mail.example", "alice-secret", true);
		String session = session();
		// opened as the settings screen's login information entry opens it (cmd 1)
		LoginInformationActivity activity = Robolectric.buildActivity(LoginInformationActivity.class,
				new Intent(app, LoginInformationActivity.class).putExtra("cmd", 1)).setup().get();

		// The logout button is taken from the current account's own row.
		row(activity, "alice@mail.example").findViewById(R.id.login_info_logout).performClick();

		TestServers.waitForActivity(LoginActivity.class);
		// The information screen finishes itself once it has started the login screen.
		assertTrue(activity.isFinishing());
		assertNull(prefs().getString("sessionId", null));
		TestServers.waitUntil(() -> !TestServers.sessionAlive("alice@mail.example", session));
	}
}
