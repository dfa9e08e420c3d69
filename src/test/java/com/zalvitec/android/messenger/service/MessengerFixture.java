/*
 * Holds one messenger service instance per test and the helpers that drive it as the system would.
 * start signs in with a stored account and waits for the roster, create builds the service and
 * registers its binder for binds, and bind returns a screen's chat binder. stop destroys the
 * service, and the alarm helpers find scheduled alarms by intent action. create must run before
 * bind, stop's effect or any read of controller and service, since it sets them; start calls it
 * itself.
 */
package com.zalvitec.android.messenger.service;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.zalvitec.android.TestServers;
import com.zalvitec.android.bizbean.mail.AccountInfo;
import com.zalvitec.android.messenger.DubuMessengerApplication;
import com.zalvitec.android.messenger.data.ChatProvider;
import com.zalvitec.android.messenger.data.RosterProvider;

import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * The messenger service signed in on the XMPP stand-in (stubs/prosody, at ServerConfig's address)
 * as alice, the way the login leaves it: the account in the application, the service started
 * with action "reconnect".
 */
final class MessengerFixture {
	static final String ALICE = "alice@mail.example";
	static final String BOB = "bob@mail.example";

	final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Null before create and after stop.
	 */
	ServiceController<DubuMessengerService> controller;
	DubuMessengerService service;

	/** Signs alice in through the service and waits until the roster is loaded. */
	MessengerFixture start() throws Exception {
		// The account is set on the messenger application before create, so it is in place when
		// the start command runs.
		AccountInfo account = new AccountInfo();
		account.setUserName(ALICE);
		account.setPassword("alice-secret");
		DubuMessengerApplication.getMessengerInstance().setAccount(account);
		create();
		// Delivers the start command with flags 0 and start id 1, carrying the reconnect action
		// set in create.
		controller.startCommand(0, 1);
		// Returns only once the service is connected and has loaded the roster.
		TestServers.waitUntil(() -> service.connected.get() && service.smackable.rosterLoaded);
		return this;
	}

	/**
	 * Creates the service as the system does for the first start or bind, and hands its binder to
	 * the screens' binds.
	 */
	MessengerFixture create() {
		// The system makes the manifest's providers on the main thread when the process starts.
		count(RosterProvider.rosterUri, null);
		count(ChatProvider.chatUri, null);
		controller = Robolectric.buildService(DubuMessengerService.class,
				new Intent(app, DubuMessengerService.class).setAction("reconnect"));
		service = controller.create().get();
		// From here, bindService for the service component gets this binder, as the main screen's
		// bind does.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DubuMessengerService.class),
				service.onBind(new Intent("com.zalvitec.android.messenger.XMPPSERVICE")));
		return this;
	}

	/** The chat binder as a screen's bind for the given chat (null: none) gets it. */
	IXMPPChatService bind(String chat) {
		Intent intent = new Intent("com.zalvitec.android.messenger.XMPPSERVICE");
		if (chat != null) {
			// The chat's address becomes the intent data, which selects the chat the binder is
			// for.
			intent.setData(Uri.parse(chat));
		}
		return XMPPChatServiceStub.asInterface(service.onBind(intent));
	}

	/** Signs the service out as the logout does (stopService). */
	void stop() {
		if (controller != null) {
			controller.destroy();
			// Cleared so that tearDown's call after a test's own stop does nothing.
			controller = null;
		}
	}

	/** Fires the alarm due next whose intent has the given action, as the alarm manager would. */
	boolean fireAlarm(String action) throws Exception {
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		// Takes the first matching alarm in the shadow's list and does not remove it. Alarms
		// without a PendingIntent operation are skipped.
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
			if (alarm.operation != null && action.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
				// Sending the PendingIntent delivers its saved intent as the alarm would.
				alarm.operation.send();
				return true;
			}
		}
		// False means no alarm with that action is scheduled.
		return false;
	}

	/**
	 * Matches the same way as fireAlarm but only reports whether such an alarm is scheduled.
	 */
	boolean hasAlarm(String action) {
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
			if (alarm.operation != null && action.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Static so tests can import it along with the names; it delegates to the shared polling wait.
	 */
	static void waitUntil(Callable<Boolean> condition) throws Exception {
		TestServers.waitUntil(condition);
	}

	/** Number of rows the query gives. */
	int count(Uri uri, String where, String... args) {
		// Queries with no projection and no sort order. The cursor is closed before returning, so
		// repeated polling leaves no cursor open.
		Cursor c = app.getContentResolver().query(uri, null, where, args, null);
		int n = c.getCount();
		c.close();
		return n;
	}
}
