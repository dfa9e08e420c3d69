/*
 * Each test saves a login under fixed preference keys and builds the loading screen with create()
 * only. It records every text of the R.id.test label through a TextWatcher until the label shows
 * "1", then checks what became of the saved login. An accepted password is kept and nothing is
 * started; a refused one clears the account and starts LoginActivity; an unreachable server also
 * starts LoginActivity but keeps the password.
 */
package com.zalvitec.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;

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
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

import com.zalvitec.android.TestServers;
import com.zalvitec.android.config.ServerConfig;
import com.zalvitec.android.messenger.R;

/**
 * The countdown screen: it counts 11 down to 1, then checks the saved login against
 * logMobile.html on the mail stand-in and goes on to the login screen when the server refuses it.
 */
@RunWith(RobolectricTestRunner.class)
public class LoadingActivityTest {

	/**
	 * Set by countdown so the tests can inspect the preferences and the started activities
	 * afterwards.
	 */
	private Application app;
	private SharedPreferences prefs;

	@Before
	public void setUp() throws Exception {
		// Prepared before each test so the check against the server gets an answer.
		TestServers.mail();
	}

	private List<String> countdown(String password) throws Exception {
		return countdown("alice@mail.example", password);
	}

	/** Starts the screen with the saved login and returns the labels it showed until the check. */
	private List<String> countdown(String account, String password) throws Exception {
		app = RuntimeEnvironment.getApplication();
		// Uses the same preference file and keys that the screen reads its saved login from.
		prefs = app.getSharedPreferences("myPref", Context.MODE_PRIVATE);
		// commit writes synchronously, so the values are in place before the screen is created.
		prefs.edit().putString("login_account", account)
				.putString("login_password", password).commit();

		List<String> shown = new ArrayList<String>();
		// Only create() is run; the watcher is attached right after, so it records every change
		// the countdown makes from then on.
		LoadingActivity activity = Robolectric.buildActivity(LoadingActivity.class,
				new Intent(app, LoadingActivity.class)).create().get();
		((TextView) activity.findViewById(R.id.test)).addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void afterTextChanged(Editable s) {
				shown.add(s.toString());
			}
		});
		// The countdown takes several ticks, so a longer limit of 30 is passed than the other
		// waits use.
		TestServers.waitUntil(30, () -> shown.contains("1"));
		return shown;
	}

	@Test
	public void countsDownThenChecksTheSavedLoginWithTheServer() throws Exception {
		List<String> shown = countdown("alice-secret");

		assertEquals("1", shown.get(shown.size() - 1));
		// The first recorded label equals the number of labels, so no step was skipped: with 11
		// labels, the first is "11" and the last is "1".
		assertEquals(String.valueOf(shown.size()), shown.get(0));
		assertEquals("alice-secret", prefs.getString("login_password", null));
		// With the login accepted, the screen starts nothing of its own.
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void savedPasswordWithReservedCharactersIsAccepted() throws Exception {
		// Plus and ampersand must reach the server unchanged for it to accept this password.
		countdown("dave@mail.example", "dave+secret&1");

		assertEquals("dave+secret&1", prefs.getString("login_password", null));
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void unreachableServerKeepsTheSavedLogin() throws Exception {
		// Binding port 0 gets a free port, and closing the socket at once leaves a port that
		// nothing listens on.
		int closed;
		try (java.net.ServerSocket socket = new java.net.ServerSocket(0)) {
			closed = socket.getLocalPort();
		}
		ServerConfig.configure("http://127.0.0.1:" + closed + "/");
		countdown("alice-secret");

		Intent next = shadowOf(app).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("alice-secret", prefs.getString("login_password", null));
	}

	@Test
	public void refusedSavedLoginIsDroppedAndTheLoginScreenFollows() throws Exception {
		countdown("an-old-secret");

		Intent next = shadowOf(app).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
		assertNull(prefs.getString("login_account", null));
	}
}
