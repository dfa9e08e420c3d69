/*
 * Runs the whole chain against the mail server and the local zalvitec.db, which MailListService
 * and MailFolderHelper read here and the sync writes. It reads DubuSyncMailService's private
 * syncThread field by reflection to see whether the thread is alive and when it sleeps. Each
 * change to the server or the settings is made only after the thread is back in TIMED_WAITING,
 * which the test takes as the end of a pass. Each change is then followed by a network-regained
 * event.
 */
package com.zalvitec.android.service.impl.mail;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.app.Application;
import android.content.Context;

import com.zalvitec.android.DubuApplication;
import com.zalvitec.android.TestServers;
import com.zalvitec.android.bizbean.mail.FolderInfo;
import com.zalvitec.android.activity.mail.MailSession;
import com.zalvitec.android.service.impl.TimelySyncMailService;

/**
 * Background sync as the system runs it: the login starts the app's service, which starts
 * TimelySyncMailService; that binds DubuSyncMailService, whose SyncThread keeps syncing the
 * folders and the default folder's mails; a regained network starts the mail service, which makes
 * the thread sync at once. An interval of 0 ends the thread, a later one starts a new one.
 */
@RunWith(RobolectricTestRunner.class)
public class DubuSyncMailServiceTest {

	private final Application app = RuntimeEnvironment.getApplication();

	/** The service's sync thread (null before the first sync request). */
	private static Thread syncThread(DubuSyncMailService service) throws Exception {
		// Reflection is needed because the field is private; renaming the field makes this fail
		// with NoSuchFieldException.
		java.lang.reflect.Field thread = DubuSyncMailService.class.getDeclaredField("syncThread");
		thread.setAccessible(true);
		return (Thread) thread.get(service);
	}

	private static java.util.List<String> subjects(com.zalvitec.android.bizbean.mail.MessageInfo[] messages) {
		java.util.List<String> subjects = new java.util.ArrayList<String>();
		for (com.zalvitec.android.bizbean.mail.MessageInfo message : messages) {
			subjects.add(message.getSubject());
		}
		return subjects;
	}

	@Test
	public void loginStartsTheSyncAndARegainedNetworkSyncsAtOnce() throws Exception {
		MailSession.freshProcess();
		// the seeded stand-in, so that a rerun does not find the mails an earlier run sent
		TestServers.freshMail();
		TestServers.sendMail("bob@mail.example", "bob-secret", "carol@mail.example", "Background sync");
		MailSession.signIn("carol@mail.example", "carol-secret", true);
		// "sync mail box" as the settings screen stores it
		app.getSharedPreferences("myPref", Context.MODE_PRIVATE).edit().putInt("sync_mail_box", 1).commit();
		// Bound before the services start, so the test holds the very instance whose thread it
		// inspects.
		DubuSyncMailService syncService = MailSession.bindSyncService();

		MailSession.runStartedService(com.zalvitec.android.ZalviTecService.class);
		MailSession.runStartedService(TimelySyncMailService.class);
		assertTrue(((DubuApplication) app).isServiceRunning(TimelySyncMailService.class.getName()));
		// Checks for null first, because the field is null until the first sync request.
		TestServers.waitUntil(() -> syncThread(syncService) != null && syncThread(syncService).isAlive());

		// a pass syncs the folder tree and the default folder's mails
		long inbox = app.getSharedPreferences("myPref", Context.MODE_PRIVATE).getLong("default_folder", 0);
		MailListService mails = new MailListService(app, null, "zalvitec.db");
		MailFolderHelper folders = new MailFolderHelper(app, null, "zalvitec.db");
		TestServers.waitUntil(() -> subjects(mails.loadMessages(inbox, 0, 100, 1)).contains("Background sync"));
		FolderInfo spam = folders.getFolderByName("Spam", null);
		assertNotNull(spam);

		// the local copy of a folder is lost; when the network is back the sync runs at once
		folders.deleteFolder(spam, null);
		MailSession.networkRegained();
		TestServers.waitUntil(() -> folders.getFolderByName("Spam", null) != null);
		// the thread goes on: it sleeps until the next pass
		TestServers.waitUntil(() -> syncThread(syncService).getState() == Thread.State.TIMED_WAITING);
		// that pass fetched the mails it had stored again and kept them
		assertTrue(subjects(mails.loadMessages(inbox, 0, 100, 1)).contains("Background sync"));

		// with no mail screen in front, a mail deleted on the server goes from the store
		TestServers.deleteMail("carol@mail.example", "carol-secret", "Inbox", "Background sync");
		MailSession.networkRegained();
		// The mail leaves the local store only after a pass sees on the server that it is gone.
		TestServers.waitUntil(() -> !subjects(mails.loadMessages(inbox, 0, 100, 1)).contains("Background sync"));
		// Waits for the sleep again, so that removing default_folder does not race with a pass
		// that is still running.
		TestServers.waitUntil(() -> syncThread(syncService).getState() == Thread.State.TIMED_WAITING);
		// with no default folder stored, the next pass syncs the current folder
		app.getSharedPreferences("myPref", Context.MODE_PRIVATE).edit().remove("default_folder").commit();
		TestServers.sendMail("bob@mail.example", "bob-secret", "carol@mail.example", "No default folder");
		MailSession.networkRegained();
		// The check still uses the inbox id read earlier, so the current folder synced here is
		// expected to be that same inbox.
		TestServers.waitUntil(() -> subjects(mails.loadMessages(inbox, 0, 100, 1)).contains("No default folder"));

		// "manually": the next request ends the thread
		app.getSharedPreferences("myPref", Context.MODE_PRIVATE).edit().putInt("sync_mail_box", 0).commit();
		// Each request builds a new TimelySyncMailService, while the test keeps watching the
		// thread of the same bound sync service.
		Robolectric.buildService(TimelySyncMailService.class).create().startCommand(0, 2);
		TestServers.waitUntil(() -> !syncThread(syncService).isAlive());
		// an interval set again later starts the sync again
		app.getSharedPreferences("myPref", Context.MODE_PRIVATE).edit().putInt("sync_mail_box", 1).commit();
		Robolectric.buildService(TimelySyncMailService.class).create().startCommand(0, 3);
		TestServers.waitUntil(() -> syncThread(syncService).isAlive());
		// Ends the thread, so that no sync keeps running after the test.
		MailSession.stopBackgroundSync(syncService);
	}
}
