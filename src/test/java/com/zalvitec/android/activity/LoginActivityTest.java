/*
 * Each test starts with the server prepared and the application signed out. It builds
 * LoginActivity either as the launcher starts it or with a given intent, fills in the form and
 * waits for the asynchronous sign-in through TestServers helpers. Results are read from the
 * DubuApplication account, from the "myPref" preferences the activity writes and from the
 * activities it starts. Some tests seed the preferences first to drive the saved-login and
 * auto-login paths, point ServerConfig at a closed port or remove the active network.
 */
package com.zalvitec.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.concurrent.ThreadPoolExecutor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.zalvitec.android.DubuApplication;
import com.zalvitec.android.TestServers;
import com.zalvitec.android.activity.mail.MailManagerActivity;
import com.zalvitec.android.config.ServerConfig;
import com.zalvitec.android.messenger.R;

/**
 * Sign-in from the launcher's login form, the saved-login path on the next start and the RUN
 * intent of a sibling app, against the mail server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

	private Application app;

	@Before
	public void setUp() throws Exception {
		// The server is prepared before the first activity is built, and setAccount(null) makes
		// every test start signed out.
		TestServers.mail();
		app = RuntimeEnvironment.getApplication();
		((DubuApplication) app).setAccount(null);
	}

	/**
	 * setup runs create, start and resume, so the form is live and its listeners are set when this
	 * returns.
	 */
	private LoginActivity launch(Intent intent) {
		return Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
	}

	private LoginActivity launcher() {
		return launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClass(app, LoginActivity.class));
	}

	/** Types the credentials into the form and clicks the login button. */
	private static void signIn(LoginActivity activity, String user, String password) {
		((EditText) activity.findViewById(R.id.editText_user)).setText(user);
		((EditText) activity.findViewById(R.id.editText_password)).setText(password);
		// The click handler runs synchronously, so checks made on the device show at once, while
		// answers from the server need a wait.
		activity.findViewById(R.id.button_Login).performClick();
	}

	private SharedPreferences prefs() {
		return app.getSharedPreferences("myPref", Context.MODE_PRIVATE);
	}

	@Test
	public void goodCredentialsOpenTheMainScreen() throws Exception {
		LoginActivity activity = launcher();
		signIn(activity, "alice@mail.example", "alice-secret");
		TestServers.waitForActivity(MailManagerActivity.class);

		assertEquals("alice@mail.example", ((DubuApplication) app).getAccount().getUserName());
		assertNotNull(((DubuApplication) app).getAccount().getSessionId());
		// A success leaves the error label hidden.
		assertEquals(View.GONE, activity.findViewById(R.id.textView_LoginError).getVisibility());
	}

	@Test
	public void passwordIsNotKeptWithoutRememberOrAutoLogin() throws Exception {
		LoginActivity activity = launcher();
		((CheckBox) activity.findViewById(R.id.checkbox_AutoLogin)).setChecked(false);
		signIn(activity, "alice@mail.example", "alice-secret");
		TestServers.waitForActivity(MailManagerActivity.class);

		assertEquals("alice@mail.example", prefs().getString("login_account", null));
		assertNull(prefs().getString("login_password", null));
	}

	@Test
	public void eachFailureShowsItsOwnMessage() throws Exception {
		LoginActivity activity = launcher();
		TextView error = (TextView) activity.findViewById(R.id.textView_LoginError);

		// An empty password and a malformed address are refused on the device, so their messages
		// are checked with no wait. The next two attempts need the server's answer.
		signIn(activity, "alice@mail.example", "");
		assertEquals(activity.getString(R.string.login_activity_text_empty), error.getText().toString());
		signIn(activity, "alice.mail.example", "alice-secret");
		assertEquals(activity.getString(R.string.login_activity_text_invalid_email), error.getText().toString());
		signIn(activity, "nobody@mail.example", "secret");
		TestServers.waitUntil(() -> error.getText().toString()
				.equals(activity.getString(R.string.login_activity_text_unregistered)));
		signIn(activity, "alice@mail.example", "wrong");
		TestServers.waitUntil(() -> error.getText().toString()
				.equals(activity.getString(R.string.login_activity_text_id_or_password_not_match)));

		assertEquals(View.VISIBLE, error.getVisibility());
		// None of the four failures started the main screen.
		assertNull(TestServers.startedActivity(MailManagerActivity.class));
	}

	@Test
	public void rememberedLoginFillsTheFormAndAutoLoginSignsInByItself() throws Exception {
		// First run: user and password remembered, no auto-login, so the next launch fills in the
		// form but waits for a click.
		LoginActivity first = launcher();
		((CheckBox) first.findViewById(R.id.checkbox_remember_username)).setChecked(true);
		((CheckBox) first.findViewById(R.id.checkbox_remember_password)).setChecked(true);
		((CheckBox) first.findViewById(R.id.checkbox_AutoLogin)).setChecked(false);
		signIn(first, "bob@mail.example", "bob-secret");
		TestServers.waitForActivity(MailManagerActivity.class);

		LoginActivity second = launcher();
		EditText user = (EditText) second.findViewById(R.id.editText_user);
		EditText password = (EditText) second.findViewById(R.id.editText_password);
		assertEquals("bob@mail.example", user.getText().toString());
		assertEquals("bob-secret", password.getText().toString());
		((CheckBox) second.findViewById(R.id.checkbox_AutoLogin)).setChecked(true);
		second.findViewById(R.id.button_Login).performClick();
		TestServers.waitForActivity(MailManagerActivity.class);

		((DubuApplication) app).setAccount(null);
		LoginActivity third = launcher();
		assertNull(third.findViewById(R.id.button_Login));
		Intent main = TestServers.startedActivity(MailManagerActivity.class);
		assertTrue(main.getBooleanExtra("autoLogin", false));
		assertEquals("bob@mail.example", ((DubuApplication) app).getAccount().getUserName());
	}

	@Test
	public void savedLoginTheServerRefusesLogsOut() throws Exception {
		// A refused password, an expired session and auto-login together send the launch down the
		// saved-login path to the server.
		prefs().edit().putString("login_account", "alice@mail.example")
				.putString("login_password", "an-old-secret").putString("sessionId", "expired")
				.putBoolean("autoLogin", true).commit();

		launcher();
		// The removal of the account key marks that the logout has finished.
		TestServers.waitUntil(() -> prefs().getString("login_account", null) == null);

		assertNotNull(TestServers.startedActivity(LoginActivity.class));
		assertNull(prefs().getString("sessionId", null));
		assertNull(((DubuApplication) app).getAccount().getSessionId());
	}

	/** Saves a login that auto-login takes, with the user and password remembered. */
	private void saveLogin() {
		// The sessionId "kept" is a marker: it is still there afterwards only if no logout
		// happened.
		prefs().edit().putString("login_account", "alice@mail.example").putString("login_password", "alice-secret")
				.putString("sessionId", "kept").putBoolean("rememberUser", true).commit();
	}

	@Test
	public void offlineStartShowsTheFormAndKeepsTheSavedLogin() throws Exception {
		saveLogin();
		// No active network info stands for no connection, so no request is made.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

		LoginActivity activity = launcher();

		assertEquals("alice@mail.example",
				((EditText) activity.findViewById(R.id.editText_user)).getText().toString());
		// The saved password is left in place while offline.
		assertEquals("alice-secret", prefs().getString("login_password", null));
	}

	@Test
	public void savedLoginIsKeptWhenTheServerCannotBeReached() throws Exception {
		saveLogin();
		try (java.net.ServerSocket socket = new java.net.ServerSocket(0)) {
			ServerConfig.configure("http://127.0.0.1:" + socket.getLocalPort() + "/");
		}
		// An unreachable server leaves nothing on screen to wait for. Instead the wait watches the
		// AsyncTask pool until its completed count rises above the baseline and nothing is
		// running, then idles the main looper so any result posted back is handled.
		ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		long done = tasks.getCompletedTaskCount();

		launcher();
		TestServers.waitUntil(() -> tasks.getCompletedTaskCount() > done && tasks.getActiveCount() == 0);
		shadowOf(Looper.getMainLooper()).idle();

		// The session marker is still there and no new login screen was started, so a connection
		// failure is not taken for a refusal.
		assertEquals("kept", prefs().getString("sessionId", null));
		assertNull(TestServers.startedActivity(LoginActivity.class));
	}

	@Test
	public void runIntentOfAnotherAppSignsIn() throws Exception {
		// Another app's RUN intent carries the login as userName and pwd extras, so no form is
		// filled in.
		LoginActivity activity = launch(new Intent("com.zalvitec.android.messenger.RUN")
				.setClass(app, LoginActivity.class)
				.putExtra("userName", "carol@mail.example").putExtra("pwd", "carol-secret"));

		TestServers.waitForActivity(MailManagerActivity.class);
		assertEquals("carol@mail.example", ((DubuApplication) app).getAccount().getUserName());
		// The lower part of the form stays hidden on this path.
		assertEquals(View.GONE, activity.findViewById(R.id.login_part_two).getVisibility());
	}
}
