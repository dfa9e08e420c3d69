/*
 * Shared fixtures for Robolectric tests against a local test mail server and an XMPP server. mail
 * and freshMail keep one MailServer per JVM and point ServerConfig at it. The helper methods drive
 * that server over plain HTTP GETs of its mobile pages, signing in anew for each action. Started
 * screens are read from Robolectric's queue, and the messenger helpers start the real service,
 * hand its binder to binds and wait for its roster or sign-off. Every wait runs the main looper in
 * a polling loop with a deadline.
 */
package com.zalvitec.android;

import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.util.concurrent.Callable;

import android.os.Looper;

import com.zalvitec.android.config.ServerConfig;

import mailserver.MailServer;

/**
 * What the tests share: the mail server stand-in, started once in the test JVM on a free port of
 * this machine with the app's ServerConfig pointed at it, and a wait that runs the main looper
 * while the app's background tasks finish.
 */
public final class TestServers {

	/**
	 * One server for the whole JVM, changed only under the class lock in mail and freshMail.
	 */
	private static MailServer mailServer;

	private TestServers() {
	}

	/** Starts the mail stand-in (once) from stubs/mailserver/users.txt and points the app at it. */
	public static synchronized MailServer mail() throws Exception {
		if (mailServer == null) {
			mailServer = new MailServer(new File("stubs/mailserver/users.txt"));
			// Port 0 asks for a free port, which getPort reads back below.
			mailServer.start(0);
		}
		// Runs on every call, not only at first start, so a test that pointed ServerConfig
		// elsewhere is pointed back.
		ServerConfig.configure("http://127.0.0.1:" + mailServer.getPort() + "/");
		return mailServer;
	}

	/** Starts the mail stand-in afresh from users.txt, for a test that relies on the seeded mail. */
	public static synchronized MailServer freshMail() throws Exception {
		if (mailServer != null) {
			// Stopping discards whatever earlier tests sent, deleted or marked, so mail() reloads
			// the seeded users.
			mailServer.stop();
			mailServer = null;
		}
		return mail();
	}

	/** Whether the mail stand-in still knows the user's session (mobileMailBox.html answers). */
	public static boolean sessionAlive(String userName, String sessionId) throws Exception {
		// A reply whose result is 2 is read as an unknown session; any other result counts as
		// alive.
		return new org.json.JSONObject(get("mobileMailBox.html?userName=" + encode(userName) + "&sessionId="
				+ encode(sessionId))).getInt("result") != 2;
	}

	/** Signs the user in on the mail stand-in (its mobileLog.html); returns the session id. */
	private static String login(String userName, String password) throws Exception {
		// Called by each helper below, so every action runs with a session id of its own.
		return new org.json.JSONObject(get("mobileLog.html?action=login&userName=" + encode(userName) + "&password="
				+ encode(password))).getString("sessionId");
	}

	/** The mails of a user's folder on the mail stand-in (its mobileMailList.html reply), read as that user. */
	public static org.json.JSONArray mailsOf(String userName, String password, String folderName) throws Exception {
		return new org.json.JSONObject(get("mobileMailList.html?action=getMailList&pagingOption=0&userName="
				+ encode(userName) + "&sessionId=" + login(userName, password) + "&folderName=" + encode(folderName)))
				.getJSONArray("mailList");
	}

	/** The user's mail with this subject in the folder on the mail stand-in, as the user sees it there; or null. */
	public static org.json.JSONObject mailOf(String userName, String password, String folderName, String subject)
			throws Exception {
		org.json.JSONArray mails = mailsOf(userName, password, folderName);
		for (int i = 0; i < mails.length(); i++) {
			// Subjects are compared exactly and the first match wins when subjects repeat.
			if (subject.equals(mails.getJSONObject(i).getString("subject"))) {
				return mails.getJSONObject(i);
			}
		}
		return null;
	}

	/** Sends a mail on the mail stand-in as the user (its mobileCompMsg.html), e.g. to fill another user's inbox. */
	public static void sendMail(String userName, String password, String to, String subject) throws Exception {
		get("mobileCompMsg.html?userName=" + encode(userName) + "&sessionId=" + login(userName, password)
				+ "&toAddress=" + encode(to) + "&subject=" + encode(subject) + "&plainText=" + encode(subject));
	}

	/** Deletes the user's mail with this subject from the folder on the mail stand-in. */
	public static void deleteMail(String userName, String password, String folderName, String subject) throws Exception {
		// operate first looks up the mail's uid by subject, through a fresh sign-in.
		operate(userName, password, folderName, subject, "delmsg");
	}

	/** Gives the user's mail with this subject the star rank and the read flag on the mail stand-in. */
	public static void markMail(String userName, String password, String folderName, String subject, int rank,
			boolean read) throws Exception {
		// The read flag is sent as 1 or 0.
		operate(userName, password, folderName, subject, "updateAttribute&rank=" + rank + "&read=" + (read ? 1 : 0));
	}

	/** Runs the action of the mail stand-in's mobileMsgOperator.html on the user's mail with this subject. */
	private static void operate(String userName, String password, String folderName, String subject, String action)
			throws Exception {
		get("mobileMsgOperator.html?action=" + action + "&userName=" + encode(userName) + "&sessionId="
				+ login(userName, password) + "&idList=" + mailOf(userName, password, folderName, subject).getLong("uid")
				+ "&folderName=" + encode(folderName));
	}

	private static String encode(String text) throws Exception {
		// Encodes for query strings, so a space becomes '+'.
		return java.net.URLEncoder.encode(text, "UTF-8");
	}

	private static String get(String page) throws Exception {
		// Reads the whole reply as UTF-8 and closes the stream; the URL starts from the configured
		// base, so mail() must have run first.
		try (java.io.InputStream in = new java.net.URL(ServerConfig.BASE_URL + page).openStream()) {
			return new String(in.readAllBytes(), "UTF-8");
		}
	}

	/** The next screen of this class the app started, dropping others started before it; or null. */
	public static android.content.Intent startedActivity(Class<?> screen) {
		android.content.Intent next;
		// Robolectric queues every started activity; this drains the queue, so intents for other
		// screens are consumed and lost.
		while ((next = shadowOf(org.robolectric.RuntimeEnvironment.getApplication())
				.getNextStartedActivity()) != null) {
			// Intents without an explicit component never match.
			if (next.getComponent() != null && next.getComponent().getClassName().equals(screen.getName())) {
				return next;
			}
		}
		return null;
	}

	/** Runs the main looper until the app starts a screen of this class; returns its intent. */
	public static android.content.Intent waitForActivity(Class<?> screen) throws Exception {
		// A one-element array lets the lambda hand back the intent it found, since a lambda cannot
		// assign a local variable.
		android.content.Intent[] found = new android.content.Intent[1];
		waitUntil(() -> (found[0] = startedActivity(screen)) != null);
		return found[0];
	}

	/**
	 * The messenger service of the signed-in account, started as the login leaves it (action
	 * "reconnect") on the XMPP stand-in (stubs/prosody, started if it does not answer), and handed
	 * to the screens' binds; returns once the account's roster is stored.
	 */
	public static com.zalvitec.android.messenger.service.DubuMessengerService messenger() throws Exception {
		// A plain socket connect probes the XMPP port; if it fails, the start script is run and
		// waited for before going on.
		try (java.net.Socket probe = new java.net.Socket(ServerConfig.xmppHost, ServerConfig.xmppPort)) {
			// the stand-in answers
		} catch (java.io.IOException down) {
			new ProcessBuilder("bash", "stubs/prosody/start.sh").inheritIO().start().waitFor();
		}
		android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
		com.zalvitec.android.messenger.service.DubuMessengerService service = org.robolectric.Robolectric
				.buildService(com.zalvitec.android.messenger.service.DubuMessengerService.class,
						new android.content.Intent("reconnect")).create().startCommand(0, 1).get();
		// Any bindService to the service's component now gets this binder, so screens bind to the
		// same instance the test holds.
		shadowOf(app).setComponentNameAndServiceForBindService(new android.content.ComponentName(app,
				com.zalvitec.android.messenger.service.DubuMessengerService.class),
				service.onBind(new android.content.Intent("com.zalvitec.android.messenger.XMPPSERVICE")));
		// getAccount must already hold the signed-in account here, so a login runs before this
		// helper.
		String user = ((com.zalvitec.android.DubuApplication) app).getAccount().getUserName();
		// Stored roster rows for the user show that the connection is complete; twenty seconds are
		// allowed for sign-in and roster fetch.
		waitUntil(20, () -> {
			android.database.Cursor c = app.getContentResolver().query(
					com.zalvitec.android.messenger.data.RosterProvider.rosterUri, null, "user = ?",
					new String[] { user }, null);
			try {
				return c.getCount() > 0;
			} finally {
				c.close();
			}
		});
		return service;
	}

	/** Ends the messenger service as the system does (onDestroy) and waits until it has signed off. */
	public static void stopMessenger(com.zalvitec.android.messenger.service.DubuMessengerService service) throws Exception {
		service.onDestroy();
		// Reads the service's private fields smackable and connection by reflection, so renaming
		// either breaks this helper.
		java.lang.reflect.Field smackable = service.getClass().getDeclaredField("smackable");
		smackable.setAccessible(true);
		Object connector = smackable.get(service);
		java.lang.reflect.Field connection = connector.getClass().getDeclaredField("connection");
		connection.setAccessible(true);
		// Done when the connection is gone or reports itself disconnected.
		waitUntil(() -> connection.get(connector) == null
				|| !((org.jivesoftware.smack.XMPPConnection) connection.get(connector)).isConnected());
	}

	/** Another user signed in on the XMPP stand-in as a plain Smack client, under the resource. */
	public static org.jivesoftware.smack.XMPPConnection xmppPeer(String user, String resource) throws Exception {
		org.jivesoftware.smack.ConnectionConfiguration config = new org.jivesoftware.smack.ConnectionConfiguration(
				ServerConfig.xmppHost, ServerConfig.xmppPort, "mail.example");
		// No TLS and no automatic reconnect, so a peer a test disconnects stays offline.
		config.setSecurityMode(org.jivesoftware.smack.ConnectionConfiguration.SecurityMode.disabled);
		config.setReconnectionAllowed(false);
		org.jivesoftware.smack.XMPPConnection connection = new org.jivesoftware.smack.XMPPConnection(config);
		connection.connect();
		// Signs in with a password built from the user name, under the given resource.
		connection.login(user, user + "-secret", resource);
		return connection;
	}

	/** Runs the main looper until the condition holds; fails after ten seconds. */
	public static void waitUntil(Callable<Boolean> condition) throws Exception {
		waitUntil(10, condition);
	}

	/** Runs the main looper until the condition holds; fails after the given seconds. */
	public static void waitUntil(int seconds, Callable<Boolean> condition) throws Exception {
		// Long arithmetic keeps large second counts from overflowing.
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (true) {
			// Idling the main looper first runs posted work, such as results handed back by
			// background tasks, before the check.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			// The deadline is checked after the condition, so even a zero timeout gets one try.
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("condition not reached in " + seconds + " s");
			}
			// A short pause gives background threads time to progress between checks.
			Thread.sleep(20);
		}
	}
}
