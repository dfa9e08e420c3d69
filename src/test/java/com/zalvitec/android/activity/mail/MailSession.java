/*
 * Drives the app as a user and the system would, for the mail screen tests. signIn fills the login
 * form, openMainScreen builds the main screen that the sign-in started and binds the messenger
 * service to it, and syncFolder fills the local store. The row, button and dialog helpers tap what
 * a test names by its text. The app keeps process-wide state in static fields across tests, so
 * freshProcess clears it and stopBackgroundSync ends the threads, task and service a test left;
 * the messenger field links openMainScreen to stopBackgroundSync.
 */
package com.zalvitec.android.activity.mail;

import static org.robolectric.Shadows.shadowOf;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.zalvitec.android.TestServers;
import com.zalvitec.android.activity.LoginActivity;
import com.zalvitec.android.messenger.R;

/**
 * What the mail screen tests share: a sign-in through the app's own login form against the mail
 * stand-in, and the taps a user makes on lists and dialogs.
 */
public final class MailSession {

	/** The messenger service of the last main screen, signed in as its user until stopBackgroundSync. */
	private static org.robolectric.android.controller.ServiceController<com.zalvitec.android.messenger.service.DubuMessengerService> messenger;

	private MailSession() {
	}

	/** Signs in on the launcher's login form and waits until the main screen is opened. */
	public static void signIn(String user, String password) throws Exception {
		signIn(user, password, false);
	}

	/** The same, with "log in automatically" ticked: the session is kept for the services. */
	public static void signIn(String user, String password, boolean autoLogin) throws Exception {
		TestServers.mail();
		// A launcher intent, as the home screen sends it, so the login screen starts as on a cold
		// start.
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClass(RuntimeEnvironment.getApplication(), LoginActivity.class);
		final LoginActivity login = Robolectric.buildActivity(LoginActivity.class, main).setup().get();
		((EditText) login.findViewById(R.id.editText_user)).setText(user);
		((EditText) login.findViewById(R.id.editText_password)).setText(password);
		((CheckBox) login.findViewById(R.id.checkbox_AutoLogin)).setChecked(autoLogin);
		// The click only starts the login; the main screen's intent appears later, so the wait
		// polls for it rather than checking once.
		login.findViewById(R.id.button_Login).performClick();
		TestServers.waitUntil(() -> {
			// peekNextStartedActivity leaves the intent queued, so openMainScreen can still take
			// it afterwards.
			Intent next = shadowOf(login).peekNextStartedActivity();
			return next != null && next.getComponent() != null
					&& next.getComponent().getClassName().equals(MailManagerActivity.class.getName());
		});
	}

	/**
	 * Opens the main screen the sign-in started, with the messenger service it binds created as
	 * the system would, and waits until its layout is set up.
	 */
	public static MailManagerActivity openMainScreen() throws Exception {
		android.app.Application app = RuntimeEnvironment.getApplication();
		// Cleared before the service is created, so it cannot reuse a client or list kept from an
		// earlier test's application.
		freshProcess();
		// Kept in the static field so stopBackgroundSync can destroy it; a second call replaces
		// the reference without destroying the service held before.
		messenger = Robolectric.buildService(com.zalvitec.android.messenger.service.DubuMessengerService.class).create();
		// Robolectric hands this binder to any bindService for the service's component, so the
		// screen's bind reaches the service created above.
		shadowOf(app).setComponentNameAndServiceForBindService(new android.content.ComponentName(app,
				com.zalvitec.android.messenger.service.DubuMessengerService.class), messenger.get().onBind(new Intent()));
		Intent main = shadowOf(app).getNextStartedActivity();
		// Skips other started activities, such as ones started during login, and removes each one
		// taken from the queue. If the main screen was never started, the queue runs out to null
		// and the test fails here.
		while (!MailManagerActivity.class.getName().equals(main.getComponent().getClassName())) {
			main = shadowOf(app).getNextStartedActivity();
		}
		final MailManagerActivity screen = Robolectric.buildActivity(MailManagerActivity.class, main).setup().get();
		// setup only runs the lifecycle; the screen sets initialized on its own later, so the wait
		// keeps tests off a layout not yet built.
		TestServers.waitUntil(() -> screen.initialized);
		return screen;
	}

	/**
	 * Ends what a test's mail screens left running in the process: the background sync thread of
	 * the sync service (as an interval of 0 and a wake-up end it), the list's sync task and the
	 * main screen's messenger service, so that its XMPP session is not taken over by the next
	 * test's sign-in of the same user; then freshProcess.
	 */
	public static void stopBackgroundSync(com.zalvitec.android.service.impl.mail.DubuSyncMailService service)
			throws Exception {
		if (service != null) {
			// Reads private fields by name, so renaming them in the service makes this throw
			// NoSuchFieldException.
			java.lang.reflect.Field interval = service.getClass().getDeclaredField("syncIntervalMillis");
			interval.setAccessible(true);
			// Set before the interrupt, so the thread sees the zero interval once it wakes.
			interval.setLong(service, 0);
			java.lang.reflect.Field field = service.getClass().getDeclaredField("syncThread");
			field.setAccessible(true);
			final Thread thread = (Thread) field.get(service);
			if (thread != null) {
				thread.interrupt();
				// Waits until the thread has ended, so no sync started in this test runs into the
				// next.
				TestServers.waitUntil(() -> !thread.isAlive());
			}
		}
		java.lang.reflect.Field task = com.zalvitec.android.service.impl.mail.LoadMoreTask.class.getDeclaredField("currentTask");
		task.setAccessible(true);
		// A static field, read with null as the target; it is null when no list sync was started.
		final android.os.AsyncTask listSync = (android.os.AsyncTask) task.get(null);
		if (listSync != null) {
			// cancel(false) lets a running background step finish rather than interrupting it.
			// Both a cancelled task and a finished one reach FINISHED, so the wait covers both.
			listSync.cancel(false);
			TestServers.waitUntil(() -> listSync.getStatus() == android.os.AsyncTask.Status.FINISHED);
		}
		if (messenger != null) {
			// The field is cleared after the destroy, so a second call leaves the service alone.
			messenger.destroy();
			messenger = null;
		}
		// Runs last, after every thread has stopped, so none of them can put state back
		// afterwards.
		freshProcess();
	}

	/** The sync service, created as the system creates it for the app's binds. */
	public static com.zalvitec.android.service.impl.mail.DubuSyncMailService bindSyncService() {
		android.app.Application app = RuntimeEnvironment.getApplication();
		// The same intent serves for building the service and for the bind mapping, so only a bind
		// with an equal intent gets this service's binder.
		Intent bind = new Intent(app, com.zalvitec.android.service.impl.mail.DubuSyncMailService.class);
		com.zalvitec.android.service.impl.mail.DubuSyncMailService service = Robolectric
				.buildService(com.zalvitec.android.service.impl.mail.DubuSyncMailService.class, bind).create().get();
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new android.content.ComponentName(app,
				com.zalvitec.android.service.impl.mail.DubuSyncMailService.class), service.onBind(bind));
		return service;
	}

	/** Runs the service of this class that the app started next, as the system would. */
	public static void runStartedService(Class<? extends android.app.Service> expected) throws Exception {
		android.app.Application app = RuntimeEnvironment.getApplication();
		Intent intent;
		do {
			// Each pass waits for a started service and takes it off the queue; services of other
			// classes are dropped, so a later call cannot see them.
			TestServers.waitUntil(() -> shadowOf(app).peekNextStartedService() != null);
			intent = shadowOf(app).getNextStartedService();
		} while (!expected.getName().equals(intent.getComponent().getClassName()));
		// startCommand with no flags and start id 1, as for a first start.
		Robolectric.buildService(expected, intent).create().startCommand(0, 1);
	}

	/** The system tells the app that the network is back; the mail services it starts run. */
	public static void networkRegained() throws Exception {
		android.net.NetworkInfo connected = org.robolectric.shadows.ShadowNetworkInfo.newInstance(
				android.net.NetworkInfo.DetailedState.CONNECTED, android.net.ConnectivityManager.TYPE_WIFI, 0, true,
				android.net.NetworkInfo.State.CONNECTED);
		// Calls the receiver directly with a connectivity broadcast that carries a connected Wi-Fi
		// network, so only this receiver reacts.
		new com.zalvitec.android.service.impl.NetworkChangeReceiver().onReceive(RuntimeEnvironment.getApplication(),
				new Intent(android.net.ConnectivityManager.CONNECTIVITY_ACTION)
						.putExtra(android.net.ConnectivityManager.EXTRA_NETWORK_INFO, connected));
		// The receiver only starts the services; they run here in this order, and each call takes
		// the next started service of its class.
		runStartedService(com.zalvitec.android.service.impl.DubuMailService.class);
		runStartedService(com.zalvitec.android.service.impl.TimelySyncMailService.class);
	}

	/**
	 * The app's process-wide state as a new process has it: no sync client (it belongs to an
	 * earlier test's application), no list kept by a main screen, no current folder.
	 */
	public static void freshProcess() throws Exception {
		java.lang.reflect.Field client = com.zalvitec.android.common.task.TimelySyncMailClient.class.getDeclaredField("instance");
		client.setAccessible(true);
		// A static field: the first null is the missing target instance and the second is the new
		// value.
		client.set(null, null);
		MailListController.allMessages = null;
		// An empty FolderInfo replaces any folder a previous test made current.
		com.zalvitec.android.folder.FolderManager.getInstance(RuntimeEnvironment.getApplication())
				.setCurrentFolder(new com.zalvitec.android.bizbean.mail.FolderInfo());
	}

	/** The position of the list row whose item prints as the text, or -1. */
	static int rowOf(ListView list, String text) {
		for (int i = 0; i < list.getCount(); i++) {
			// Builds each row anew from the adapter, so rows off screen are found too. Only rows
			// that are a TextView themselves can match, because textOf gives null for any other
			// view.
			View row = list.getAdapter().getView(i, null, list);
			if (text.equals(textOf(row))) {
				return i;
			}
		}
		// For example, with three rows of which none shows the text, the loop ends and -1 is
		// returned.
		return -1;
	}

	private static String textOf(View row) {
		return row instanceof android.widget.TextView ? ((android.widget.TextView) row).getText().toString() : null;
	}

	/** Taps the row showing the text. */
	static void tapRow(ListView list, String text) {
		int position = rowOf(list, text);
		if (position < 0) {
			throw new AssertionError("no row " + text);
		}
		// Calls the list's item click listener with a row built by the adapter, not the view shown
		// on screen.
		list.performItemClick(list.getAdapter().getView(position, null, list), position,
				list.getAdapter().getItemId(position));
	}

	/** Long-presses the row showing the text. */
	static void longPressRow(ListView list, String text) {
		int position = rowOf(list, text);
		// Calls the long-click listener directly, so no touch or press timing is involved.
		list.getOnItemLongClickListener().onItemLongClick(list,
				list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
	}

	/** Presses the button of the dialog that shows the text. */
	static void press(Dialog dialog, String text) {
		// Searches the whole decor view, so buttons of custom layouts are found as well as the
		// dialog's own buttons.
		Button button = findButton(dialog.getWindow().getDecorView(), text);
		if (button == null) {
			throw new AssertionError("no button " + text);
		}
		button.performClick();
	}

	private static Button findButton(View view, String text) {
		// Depth-first in child order: the first button whose text equals the given text is
		// returned, even when a later one also matches.
		if (view instanceof Button && text.equals(((Button) view).getText().toString())) {
			return (Button) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				Button found = findButton(((ViewGroup) view).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Opens the screen that the activity asked for with startActivityForResult. */
	static <T extends Activity> T openRequested(Activity from, Class<T> screen) {
		// peek leaves the request queued, so a later assertion can still see it.
		Intent intent = shadowOf(from).peekNextStartedActivityForResult().intent;
		if (!screen.getName().equals(intent.getComponent().getClassName())) {
			throw new AssertionError("opened " + intent.getComponent());
		}
		// setup runs create, start and resume, so the returned screen is resumed.
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	/**
	 * Syncs the folder tree (as the move-to screen does) and the mail list of the folder of the type
	 * (as the list's LoadMoreTask does) into the local store; returns the local folder.
	 */
	static com.zalvitec.android.bizbean.mail.FolderInfo syncFolder(int type) throws Exception {
		android.app.Application app = RuntimeEnvironment.getApplication();
		// The move-to screen is built only for its folder sync. The wait on the Inbox row shows
		// that the folder tree is stored before it is read below.
		MailBoxMoveToActivity folders = Robolectric.buildActivity(MailBoxMoveToActivity.class).setup().get();
		ListView list = (ListView) folders.findViewById(R.id.mail_box_move_to_folder_list);
		TestServers.waitUntil(() -> rowOf(list, "Inbox") >= 0);
		com.zalvitec.android.bizbean.mail.AccountInfo account = ((com.zalvitec.android.DubuApplication) app).getAccount();
		com.zalvitec.android.service.impl.mail.MailFolderHelper folderHelper =
				new com.zalvitec.android.service.impl.mail.MailFolderHelper(app, null, "zalvitec.db");
		com.zalvitec.android.service.impl.mail.MailListService mails =
				new com.zalvitec.android.service.impl.mail.MailListService(app, null, "zalvitec.db");
		// The task syncs the current folder, so the folder of the type is made current first.
		com.zalvitec.android.folder.FolderManager.getInstance(app).setCurrentFolder(folderHelper.getFolderByType(type, account));
		com.zalvitec.android.service.impl.mail.LoadMoreTask task =
				com.zalvitec.android.service.impl.mail.LoadMoreTask.getInstance(app);
		task.setAccountInfo(account);
		task.setMessageDao(mails);
		task.setFolderDao(folderHelper);
		task.executeCompat((Object[]) new String[] { "0", "1" });
		// The task runs in the background; waiting for FINISHED ensures the mail list is stored
		// before the folder is read back.
		TestServers.waitUntil(() -> task.getStatus() == android.os.AsyncTask.Status.FINISHED);
		// Read again after the sync, so the returned folder carries what the sync stored for it.
		return folderHelper.getFolderByType(type, account);
	}
}
