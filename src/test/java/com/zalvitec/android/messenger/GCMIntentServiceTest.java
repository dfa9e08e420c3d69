package com.zalvitec.android.messenger;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Base64;

import com.zalvitec.android.DubuApplication;
import com.zalvitec.android.TestServers;
import com.zalvitec.android.activity.mail.MailManagerActivity;
import com.zalvitec.android.activity.mail.MailSession;
import com.zalvitec.android.messenger.service.DubuMessengerService;
import com.zalvitec.android.utils.HashUtils;

import mailserver.MailServer;

/**
 * Push: the main screen registers with the GCM stand-in on start, the registration reaches the
 * mail server through GCMIntentService, and a pushed new-mail message shows the mail notice.
 */
@RunWith(RobolectricTestRunner.class)
public class GCMIntentServiceTest {

	private final Application app = RuntimeEnvironment.getApplication();

	/** The next intent the app started for the component (a screen or a service). */
	private Intent nextStarted(Class<?> component, boolean service) throws Exception {
		// A one-element array, because the lambda can only capture effectively final locals.
		Intent[] found = new Intent[1];
		TestServers.waitUntil(() -> {
			Intent next;
			// Each poll drains the queue and throws away intents for other components, so a later
			// call cannot find them again.
			while ((next = service ? shadowOf(app).getNextStartedService()
					: shadowOf(app).getNextStartedActivity()) != null) {
				if (next.getComponent() != null
						&& next.getComponent().getClassName().equals(component.getName())) {
					found[0] = next;
					return true;
				}
			}
			return false;
		});
		return found[0];
	}

	@Test
	public void mainScreenRegistersAndAPushShowsTheNewMailNotice() throws Exception {
		MailServer server = TestServers.mail();
		MailSession.signIn("bob@mail.example", "bob-secret", true);
		Intent main = nextStarted(MailManagerActivity.class, false);
		// Any bind to the messenger service gets the binder of a freshly created service instance.
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, DubuMessengerService.class),
				Robolectric.buildService(DubuMessengerService.class).create().get()
						.onBind(new Intent(app, DubuMessengerService.class)));
		Robolectric.buildActivity(MailManagerActivity.class, main).setup();

		// the GCM stand-in answers the registration through the app's GCMIntentService
		Intent registration = nextStarted(GCMIntentService.class, true);
		// Runs the registration intent as the service's command with start id 1, as the system
		// would deliver it.
		Robolectric.buildService(GCMIntentService.class, registration).create().startCommand(0, 1);
		String regId = registration.getStringExtra("registration_id");
		// Passes only once the server holds the same id under bob's address.
		TestServers.waitUntil(() -> regId.equals(server.getPushId("bob@mail.example")));

		// the push reaches an app whose memory lost the session (restarted, the messenger service
		// running again): the session is rebuilt from the stored login
		((DubuApplication) app).setAccount(null);
		((DubuApplication) app).setMailSettings(null);
		// The "id" extra is the hash of the account. The message is two Base64 fields joined by
		// ';', so base64("2") contributes "Mg==".
		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE")
				.putExtra("id", HashUtils.hash("bob@mail.example"))
				.putExtra("message", base64("carol@mail.example") + ";" + base64("2"));
		Robolectric.buildService(GCMIntentService.class, push).create().startCommand(0, 2);

		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The notice is posted asynchronously, so the test polls for id 12345 before reading its
		// text.
		TestServers.waitUntil(() -> shadowOf(manager).getNotification(12345) != null);
		assertEquals("bob@mail.example: 2",
				shadowOf(shadowOf(manager).getNotification(12345)).getContentText().toString());
	}

	private static String base64(String text) {
		// NO_WRAP keeps each field on one line, so no newline ends up inside the ';'-joined
		// message.
		return Base64.encodeToString(text.getBytes(), Base64.NO_WRAP);
	}
}
