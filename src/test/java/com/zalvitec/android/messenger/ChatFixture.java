/*
 * Sets up a messenger service that is signed in as carol for the chat-screen tests, and gives
 * those tests small helpers around it. start() signs in, brings up the roster and chat providers,
 * and starts the service with action "reconnect". It returns only after the service's roster
 * binder reports state 2 and the roster table has rows. serve() then registers the service's own
 * binder for a given bind intent, so that open() and chat() can build a MessengerManagerActivity
 * whose binds get an answer. stop() must run after every test; it ends the screen, bob's
 * connection and the service, in that order.
 */
package com.zalvitec.android.messenger;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.zalvitec.android.TestServers;
import com.zalvitec.android.activity.mail.MailSession;
import com.zalvitec.android.messenger.data.ChatProvider;
import com.zalvitec.android.messenger.data.RosterProvider;
import com.zalvitec.android.messenger.service.DubuMessengerService;
import com.zalvitec.android.messenger.service.IXMPPRosterService;
import com.zalvitec.android.messenger.service.XMPPRosterServiceStub;

import java.util.concurrent.Callable;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/**
 * Carol signed in on the XMPP stand-in (stubs/prosody) through the messenger service, as the
 * login leaves her; the system's part of bindService (Robolectric starts no service on a bind)
 * is played by handing each chat screen's bind the service's own binder for that intent.
 */
final class ChatFixture {
	/**
	 * Bare Jabber ids. CAROL is the signed-in account and the other two are peers. Tests pass them
	 * both as jids and as the data of bind intents.
	 */
	static final String CAROL = "carol@mail.example";
	static final String BOB = "bob@mail.example";
	static final String ALICE = "alice@mail.example";

	final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Kept so that stop() can destroy the service; it stays null if start() was never called.
	 */
	ServiceController<DubuMessengerService> controller;
	DubuMessengerService service;
	/**
	 * Null until bob() is called; stop() checks this before disconnecting.
	 */
	XMPPConnection bob;
	/** The screens on show. */
	final java.util.List<android.app.Activity> resumed = new java.util.ArrayList<android.app.Activity>();
	/** The chat screen open() opened. */
	ActivityController<MessengerManagerActivity> screen;
	/** The screen a chat is opened from (the address book, the main screen's menu). */
	android.app.Activity caller;

	ChatFixture start() throws Exception {
		org.robolectric.shadows.ShadowLog.stream = System.out;
		// An activity is added on resume and removed on pause, so the list holds exactly the
		// screens that background() still has to pause. The other callbacks are deliberately
		// empty.
		app.registerActivityLifecycleCallbacks(new android.app.Application.ActivityLifecycleCallbacks() {
			public void onActivityResumed(android.app.Activity activity) {
				resumed.add(activity);
			}

			public void onActivityPaused(android.app.Activity activity) {
				resumed.remove(activity);
			}

			public void onActivityCreated(android.app.Activity activity, android.os.Bundle state) {
			}

			public void onActivityStarted(android.app.Activity activity) {
			}

			public void onActivityStopped(android.app.Activity activity) {
			}

			public void onActivitySaveInstanceState(android.app.Activity activity, android.os.Bundle state) {
			}

			public void onActivityDestroyed(android.app.Activity activity) {
			}
		});
		// Signed in on the login form with "log in automatically", as the notification path needs.
		MailSession.signIn(CAROL, "carol-secret", true);
		// Empties the started-activity queue filled by the sign-in, so later
		// getNextStartedActivity() calls see only what the test itself starts.
		shadowOf(app).clearNextStartedActivities();
		// The system makes the manifest's providers when the process starts.
		app.getContentResolver().query(RosterProvider.rosterUri, null, null, null, null).close();
		app.getContentResolver().query(ChatProvider.chatUri, null, null, null, null).close();
		controller = Robolectric.buildService(DubuMessengerService.class,
				new Intent(app, DubuMessengerService.class).setAction("reconnect"));
		// startCommand(0, 1) delivers the "reconnect" intent with start id 1; get() returns the
		// instance whose onBind() serve() uses later.
		service = controller.create().startCommand(0, 1).get();
		// This bind intent carries no data, and its binder is read through the AIDL stub only to
		// poll the connection state.
		IXMPPRosterService roster = XMPPRosterServiceStub.asInterface(service.onBind(
				new Intent("com.zalvitec.android.messenger.XMPPSERVICE")));
		// Both conditions must hold together, so start() cannot return while the roster is still
		// empty.
		waitUntil(() -> roster.getConnectionState() == 2 && rows(RosterProvider.rosterUri) > 0);
		// Also answers binds that carry no chat data, for screens that bind before any chat is
		// chosen.
		serve(null);
		return this;
	}

	/** The user leaves the app (Home): the screens on show are paused and stopped. */
	void background() {
		android.app.Instrumentation system = org.robolectric.shadows.ShadowInstrumentation.getInstrumentation();
		// Iterates over a copy, because callActivityOnPause fires onActivityPaused, which removes
		// the activity from resumed while the loop runs.
		for (android.app.Activity shown : new java.util.ArrayList<android.app.Activity>(resumed)) {
			system.callActivityOnPause(shown);
			system.callActivityOnStop(shown);
		}
	}

	/** Answers the screens' binds for the chat (a jid or room) as the system would. */
	void serve(String chat) {
		Intent intent = new Intent(app, DubuMessengerService.class)
				.setAction("com.zalvitec.android.messenger.XMPPSERVICE");
		// The registration is keyed on the whole intent. For example, serve(BOB) answers only
		// binds whose data is bob's jid, while serve(null) answers binds without data.
		if (chat != null) {
			intent.setData(Uri.parse(chat));
		}
		// onBind is called once for each intent, so each chat gets the binder that the service
		// returns for that exact intent.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
				new ComponentName(app, DubuMessengerService.class), service.onBind(intent));
	}

	/** Opens the chat screen with the intent the app built, its binds answered, and waits for it. */
	MessengerManagerActivity open(Intent intent, String chat) throws Exception {
		// Must come before setup(), which runs onCreate through onResume, where the screen binds.
		serve(chat);
		screen = Robolectric.buildActivity(MessengerManagerActivity.class, intent).setup();
		MessengerManagerActivity a = screen.get();
		// messageSender set means the bind was answered, and listLoaded means the first page of
		// history is in the adapter.
		waitUntil(() -> a.messageSender != null && a.listLoaded);
		return a;
	}

	/** Opens a 1:1 chat as the address book's contact click does (MessengerManagerActivity.startChat). */
	MessengerManagerActivity chat(String jid) throws Exception {
		// startChat records the intent on the caller, and getNextStartedActivity takes exactly
		// that intent from the caller's queue.
		MessengerManagerActivity.startChat(caller(), jid);
		return open(shadowOf(caller).getNextStartedActivity(), jid);
	}

	/**
	 * Built once and then reused. Its started-activity queue therefore collects the intents from
	 * every startChat, startNewRoom and startGroupMessage made on it.
	 */
	android.app.Activity caller() {
		if (caller == null) {
			caller = Robolectric.buildActivity(android.app.Activity.class).setup().get();
		}
		return caller;
	}

	/** All texts shown under the view, joined by "|". */
	static String texts(android.view.View v) {
		// Depth-first walk in which a TextView's own text comes before its children's. For
		// example, a row holding "Bob" and then "hi" gives "Bob|hi|".
		StringBuilder out = new StringBuilder();
		if (v instanceof android.widget.TextView) {
			out.append(((android.widget.TextView) v).getText()).append('|');
		}
		if (v instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
				out.append(texts(((android.view.ViewGroup) v).getChildAt(i)));
			}
		}
		return out.toString();
	}

	/** The list row on screen that shows the message, or null. */
	static android.view.View row(MessengerManagerActivity a, com.zalvitec.android.bizbean.messenger.MessageInfo m) {
		// Only laid-out children are searched, so call layout() first. The match is by identity,
		// so an equal but separate MessageInfo gives null.
		for (int i = 0; i < a.chatListView.getChildCount(); i++) {
			android.view.View v = a.chatListView.getChildAt(i);
			if (v.getTag() instanceof com.zalvitec.android.chat.MessageViewHolder
					&& a.chatAdapter.getMessage(((com.zalvitec.android.chat.MessageViewHolder) v.getTag()).position) == m) {
				return v;
			}
		}
		return null;
	}

	/** The newest message of the screen's list that is not a separator or notice. */
	static com.zalvitec.android.bizbean.messenger.MessageInfo last(MessengerManagerActivity a) {
		// Walks backwards from the end. It returns null when the list is empty or holds only
		// separators and notices, and it assumes every item is a MessageInfo.
		for (int i = a.chatAdapter.items.size() - 1; i >= 0; i--) {
			com.zalvitec.android.bizbean.messenger.MessageInfo m = (com.zalvitec.android.bizbean.messenger.MessageInfo) a.chatAdapter.items.get(i);
			if (!m.isSeparator() && !m.isNotifyGroup()) {
				return m;
			}
		}
		return null;
	}

	/** Lays the screen's list out again, as the next frame would. */
	static void layout(MessengerManagerActivity a) {
		// A fixed, exact 480×800 size lets the ListView create its row views without a real
		// window.
		a.chatListView.measure(android.view.View.MeasureSpec.makeMeasureSpec(480, android.view.View.MeasureSpec.EXACTLY),
				android.view.View.MeasureSpec.makeMeasureSpec(800, android.view.View.MeasureSpec.EXACTLY));
		a.chatListView.layout(0, 0, 480, 800);
	}

	void stop() {
		if (screen != null) {
			// Closing the screen stops its update loops, which would go on into the next test.
			// Broadcasts already sent reach it first (the system drops those that come after).
			shadowOf(android.os.Looper.getMainLooper()).idle();
			screen.pause().stop().destroy();
		}
		if (bob != null) {
			bob.disconnect();
		}
		if (controller != null) {
			controller.destroy();
		}
	}

	/** Bob on the stand-in as a plain Smack connection. */
	XMPPConnection bob() throws Exception {
		// Stored so that bobSays() can send on it and stop() can disconnect it.
		bob = TestServers.xmppPeer("bob", "chatpeer");
		return bob;
	}

	void bobSays(String text) {
		// A chat-type message to carol's bare jid. bob() must have been called first.
		Message message = new Message(CAROL, Message.Type.chat);
		message.setBody(text);
		bob.sendPacket(message);
	}

	int rows(Uri uri) {
		// Counts every row behind the URI, with no selection.
		Cursor c = app.getContentResolver().query(uri, null, null, null, null);
		int n = c.getCount();
		c.close();
		return n;
	}

	int count(String where, String... args) {
		// Counts chat-table rows for a SQL selection, for example count("jid = ? AND from_me = 0",
		// BOB) for bob's incoming messages.
		Cursor c = app.getContentResolver().query(ChatProvider.chatUri, null, where, args, null);
		int n = c.getCount();
		c.close();
		return n;
	}

	static void waitUntil(Callable<Boolean> condition) throws Exception {
		// Polls the condition through TestServers until it is true.
		TestServers.waitUntil(condition);
	}
}
