/*
 * Runs the messenger service against a live XMPP server through the fixture, with a second client
 * connection acting as the peer. The tests drive the service the way the system would, by starting
 * or binding it and by firing its scheduled alarms by action. They then wait on its connected
 * flag, its Smack connection, the chat table and the shown notifications. Each test gets a new
 * fixture, and tearDown destroys the service and closes the peer so no session stays on the server
 * for the next test.
 */
package com.zalvitec.android.messenger.service;

import static com.zalvitec.android.TestServers.xmppPeer;
import static com.zalvitec.android.messenger.service.MessengerFixture.BOB;
import static com.zalvitec.android.messenger.service.MessengerFixture.ALICE;
import static com.zalvitec.android.messenger.service.MessengerFixture.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import com.zalvitec.android.TestServers;
import com.zalvitec.android.activity.mail.MailManagerActivity;
import com.zalvitec.android.activity.mail.MailSession;
import com.zalvitec.android.messenger.data.ChatProvider;
import com.zalvitec.android.messenger.data.ChatSoundSettings;
import com.zalvitec.android.messenger.dialogs.NotifyMessagePopup;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The messenger service on the XMPP stand-in: sign-in, reconnect and sign-out, 1:1 messages in
 * and out, and the keep-alive ping.
 */
@RunWith(RobolectricTestRunner.class)
public class DubuMessengerServiceTest {
	/**
	 * Alarm actions matched against the saved intents of scheduled alarms.
	 */
	private static final String PING = "com.zalvitec.android.messenger.PING_ALARM";
	private static final String PING_TIMEOUT = "com.zalvitec.android.messenger.PING_TIMEOUT";

	private final MessengerFixture f = new MessengerFixture();
	private XMPPConnection bob;

	@After
	public void tearDown() {
		f.stop();
		if (bob != null) {
			bob.disconnect();
		}
	}

	@Test
	public void connectsReconnectsByAlarmAndDisconnectsOnLogout() throws Exception {
		MailSession.signIn(ALICE, "alice-secret");
		Intent main = TestServers.waitForActivity(MailManagerActivity.class);
		// The main screen binds the messenger, which signs in.
		f.create();
		// Setting up the activity from the intent the sign-in produced makes its bind reach the
		// binder that create registered, so no start command is sent here.
		Robolectric.buildActivity(MailManagerActivity.class, main).setup();
		bob = xmppPeer("bob", "dubuWebIMC");
		// The peer sees the account available on resource dubuMobIMC only once the service has
		// signed in.
		waitUntil(() -> bob.getRoster().getPresenceResource(ALICE + "/dubuMobIMC").isAvailable());
		// The server drops the session: another sign-in under the same resource takes it over.
		XMPPConnection other = xmppPeer("alice", "dubuMobIMC");
		waitUntil(() -> !f.service.connected.get());
		// The session that took over is closed first, so the reconnect does not meet the same
		// conflict.
		other.disconnect();
		// The drop leaves a reconnect alarm scheduled, and firing it signs in again.
		assertTrue(f.fireAlarm("com.zalvitec.android.messenger.RECONNECT_ALARM"));
		waitUntil(() -> f.service.connected.get() && f.service.smackable.isAuthenticated());

		// Destroying the service signs out: the connection closes, the peer sees the account
		// offline, and no reconnect alarm is left to fire.
		f.stop();
		waitUntil(() -> !f.service.smackable.connection.isConnected());
		waitUntil(() -> !bob.getRoster().getPresence(ALICE).isAvailable());
		assertFalse(f.fireAlarm("com.zalvitec.android.messenger.RECONNECT_ALARM"));
	}

	@Test
	public void incomingMessageIsStoredAndNotifiedOutgoingReachesPeer() throws Exception {
		f.start();
		bob = xmppPeer("bob", "peer");
		// Written by Smack's listener thread and read by the test thread, hence the copy-on-write
		// list.
		final List<String> got = new CopyOnWriteArrayList<String>();
		bob.addPacketListener(new PacketListener() {
			public void processPacket(Packet packet) {
				got.add(((Message) packet).getBody());
			}
		}, new PacketTypeFilter(Message.class));
		Message message = new Message(ALICE, Message.Type.chat);
		message.setBody("Hello Alice");
		bob.sendPacket(message);
		// Exactly one incoming row with this text shows the message was stored once.
		waitUntil(() -> f.count(ChatProvider.chatUri, "jid = ? AND from_me = 0 AND message = ?", BOB,
				"Hello Alice") == 1);
		NotificationManager nm = (NotificationManager) f.app.getSystemService(Context.NOTIFICATION_SERVICE);
		// With the screen on, one message gives both notification 12345 and one toast, and by
		// default it rings and vibrates.
		waitUntil(() -> shadowOf(nm).getNotification(12345) != null && ShadowToast.shownToastCount() == 1);
		Notification n = shadowOf(nm).getNotification(12345);
		assertTrue(n.sound != null && (n.defaults & Notification.DEFAULT_VIBRATE) != 0);

		// With the screen off the lock-screen popup shows the message instead of a toast; the chat
		// muted on its screen notifies without sound.
		new ChatSoundSettings(f.app).setSoundOn(BOB, false);
		shadowOf((PowerManager) f.app.getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);
		message = new Message(ALICE, Message.Type.chat);
		message.setBody("Are you there?");
		bob.sendPacket(message);
		// The popup is started as an activity, so the test takes the next started intent and
		// checks its class and its message extra.
		waitUntil(() -> shadowOf(f.app).peekNextStartedActivity() != null);
		Intent popup = shadowOf(f.app).getNextStartedActivity();
		assertEquals(NotifyMessagePopup.class.getName(), popup.getComponent().getClassName());
		assertEquals("Are you there?", popup.getStringExtra("message"));
		assertNull(shadowOf(nm).getNotification(12345).sound);

		// Binding with the peer's address as data gives the chat binder for that chat. The peer
		// receives the body without the markup.
		f.bind(BOB).sendMessage(BOB, "<b>Hi Bob</b>", -1);
		waitUntil(() -> got.contains("Hi Bob"));
		// The sent message is stored as the user's own and already read.
		waitUntil(() -> f.count(ChatProvider.chatUri, "jid = ? AND from_me = 1 AND read = 1", BOB) == 1);
	}

	@Test
	public void pingIsAnsweredAndItsTimeoutReconnects() throws Exception {
		f.start();
		// Firing the ping alarm sends a ping. pingId being set and pendingPacketId being cleared
		// mean the answer arrived.
		assertTrue(f.fireAlarm(PING));
		// The server's answer cancels the timeout alarm.
		waitUntil(() -> f.service.smackable.pingId != null && f.service.smackable.pendingPacketId == null
				&& !f.hasAlarm(PING_TIMEOUT));

		// No answer in time: the timeout alarm fires, the connection is dropped and the reconnect
		// alarm signs in again.
		XMPPConnection dropped = f.service.smackable.connection;
		assertTrue(f.fireAlarm(PING));
		// Sending the timeout intent directly takes the place of waiting for the timeout alarm to
		// come due.
		f.service.smackable.ackTimeoutIntent.send();
		// The connection captured before the timeout is the one checked, since the service's field
		// may point to a new one after reconnecting.
		waitUntil(() -> !dropped.isConnected() && !f.service.connected.get());
		assertTrue(f.fireAlarm("com.zalvitec.android.messenger.RECONNECT_ALARM"));
		// After signing in again, the ping alarm is scheduled anew.
		waitUntil(() -> f.service.smackable.isAuthenticated() && f.hasAlarm(PING));
	}
}
