/*
 * Signs bob in through a RUN intent and waits for the mail screen that the login starts. It then
 * binds the messenger service by hand and installs sibling packages into the shadow package
 * manager before clicking rows of the popup. The app's own signature is set equal to the disk
 * package's and unlike the sns package's, so only the disk launch may carry the password. No
 * package answers the calendar row, so its dialog leads to a market search.
 */
package com.zalvitec.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.Signature;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;

import com.zalvitec.android.TestServers;
import com.zalvitec.android.activity.mail.MailManagerActivity;
import com.zalvitec.android.messenger.R;
import com.zalvitec.android.messenger.service.DubuMessengerService;

/**
 * The app-switcher popup of the main screen's action bar: an installed sibling app is started
 * with its RUN action and the login (the password only when it is signed with the app's key), a
 * missing one is offered in the store's search.
 */
@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest {

	/**
	 * One application instance is used for the shadows, the package manager and the
	 * started-activity queue, so every step reads the same state.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	/** Lets an app of the package, signed with the key, answer the intent filter. */
	private void install(String packageName, IntentFilter filter, String key) throws Exception {
		// Registers a Main activity for the package if it is absent, attaches the filter to it and
		// then overwrites the package's signatures.
		ShadowPackageManager packages = shadowOf(app.getPackageManager());
		ComponentName component = new ComponentName(packageName, packageName + ".Main");
		packages.addActivityIfNotPresent(component);
		// Implicit activity starts resolve only filters with CATEGORY_DEFAULT, so without it the
		// installed app would look missing.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		packages.addIntentFilterForActivity(component, filter);
		// Equal key strings give equal signatures, and the popup code can compare this package's
		// signatures with the app's own.
		packages.getInternalMutablePackageInfo(packageName).signatures = new Signature[] { new Signature(key) };
	}

	@Test
	public void popupRunsAnInstalledAppElseOffersTheStoreSearch() throws Exception {
		// Prepared before the login so that the sign-in request is answered.
		TestServers.mail();
		Robolectric.buildActivity(LoginActivity.class, new Intent("com.zalvitec.android.messenger.RUN")
				.setClass(app, LoginActivity.class).putExtra("userName", "bob@mail.example")
				.putExtra("pwd", "bob-secret")).setup();
		// A one-slot array lets the lambda below hand out the intent, because a lambda may only
		// capture effectively final locals.
		Intent[] main = new Intent[1];
		// Sign-in ends asynchronously, so started activities are polled off the queue until one
		// targets MailManagerActivity; any other started activity is dropped.
		TestServers.waitUntil(() -> (main[0] = shadowOf(app).getNextStartedActivity()) != null
				&& main[0].getComponent().getClassName().equals(MailManagerActivity.class.getName()));
		// Robolectric does not create services on bindService, so the screen's bind is answered
		// with the binder of a service built here.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DubuMessengerService.class),
				Robolectric.buildService(DubuMessengerService.class).create().get()
						.onBind(new Intent(app, DubuMessengerService.class)));
		MailManagerActivity screen = Robolectric.buildActivity(MailManagerActivity.class, main[0]).setup().get();
		TestServers.waitUntil(() -> screen.findViewById(R.id.activity_mail_manager) != null);
		// The app's own signature must be set before the siblings are installed and compared
		// against it.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
				new Signature[] { new Signature("0a0b") };
		install("com.zalvitec.android.disk", new IntentFilter("com.zalvitec.android.disk.RUN"), "0a0b");
		install("com.zalvitec.android.sns", new IntentFilter("com.zalvitec.android.sns.RUN"), "0c0d");
		IntentFilter store = new IntentFilter(Intent.ACTION_VIEW);
		store.addDataScheme("market");
		install("com.android.vending", store, "0e0f");
		// From here on, startActivity throws ActivityNotFoundException for an intent that nothing
		// resolves, which is how a missing app shows up.
		shadowOf(app).checkActivities(true);

		screen.findViewById(R.id.menubar_right_layout).performClick();
		LinearLayout popup = (LinearLayout) screen.findViewById(R.id.popup_menubar);
		assertEquals(View.VISIBLE, popup.getVisibility());

		// Row 1 starts the disk app; its signature matches, so both the login and the password are
		// passed on.
		popup.getChildAt(1).performClick();
		Intent disk = shadowOf(screen).getNextStartedActivity();
		assertEquals("com.zalvitec.android.disk.RUN", disk.getAction());
		assertEquals("bob@mail.example", disk.getStringExtra("userName"));
		assertEquals("bob-secret", disk.getStringExtra("pwd"));
		// Row 4 starts the sns app, which is signed with another key, so the user name may go but
		// the password is left out.
		popup.getChildAt(4).performClick();
		Intent sns = shadowOf(screen).getNextStartedActivity();
		assertEquals("com.zalvitec.android.sns.RUN", sns.getAction());
		assertNull(sns.getStringExtra("pwd"));

		// Row 2 has no installed package, so a dialog offers the store. The main looper is idled
		// so that the start posted by the positive button runs.
		popup.getChildAt(2).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("market://search?q=pname:com.zalvitec.android.calendar",
				shadowOf(screen).getNextStartedActivity().getDataString());
	}
}
