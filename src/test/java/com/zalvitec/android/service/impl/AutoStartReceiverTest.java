/*
 * Signs carol in, then clears the started-service record and the application's account so that
 * only the stored login is left, as after a restart. It then sends ACTION_BOOT_COMPLETED and reads
 * Robolectric's queue of started services in order. The order of the getNextStartedService calls
 * matters: the main service must come first and the messenger's reconnect second. Only after that
 * does creating the main service add the sync service.
 */
package com.zalvitec.android.service.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.zalvitec.android.DubuApplication;
import com.zalvitec.android.ZalviTecService;
import com.zalvitec.android.activity.mail.MailSession;
import com.zalvitec.android.messenger.service.DubuMessengerService;

/**
 * Start-up on boot: the receiver starts the app's main service and the messenger's reconnect for
 * the stored login, and the main service starts the periodic mail sync.
 */
@RunWith(RobolectricTestRunner.class)
public class AutoStartReceiverTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void bootStartsTheMainServiceTheReconnectAndTheMailSync() throws Exception {
		MailSession.signIn("carol@mail.example", "carol-secret", true);
		// the device restarts: nothing of the app runs, the login is stored
		shadowOf(app).clearStartedServices();
		((DubuApplication) app).setAccount(null);

		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		// Idling the main looper delivers the broadcast; before this, no service has been started.
		shadowOf(Looper.getMainLooper()).idle();

		Intent main = shadowOf(app).getNextStartedService();
		assertEquals(ZalviTecService.class.getName(), main.getComponent().getClassName());
		Intent reconnect = shadowOf(app).getNextStartedService();
		assertEquals(DubuMessengerService.class.getName(), reconnect.getComponent().getClassName());
		assertEquals("reconnect", reconnect.getAction());

		Robolectric.buildService(ZalviTecService.class, main).create().startCommand(0, 1);
		Intent sync = shadowOf(app).getNextStartedService();
		assertEquals(TimelySyncMailService.class.getName(), sync.getComponent().getClassName());
		assertTrue(((DubuApplication) app).isServiceRunning(TimelySyncMailService.class.getName()));
	}
}
