/*
 * Drives the messenger service held by MessengerFixture against real XMPP connections opened for
 * bob, then checks what the service wrote to RosterProvider and ChatProvider and which broadcasts
 * it sent. Each test starts the fixture and connects bob, in the order that test needs, and
 * tearDown stops both. A receiver registered through listen collects broadcasts into a list that
 * heard scans. Every result that depends on a network round-trip is polled with waitUntil rather
 * than asserted once. Transfers use zero-filled files written into the app's files directory.
 */
package com.zalvitec.android.messenger.service;

import static com.zalvitec.android.TestServers.xmppPeer;
import static com.zalvitec.android.messenger.service.MessengerFixture.BOB;
import static com.zalvitec.android.messenger.service.MessengerFixture.ALICE;
import static com.zalvitec.android.messenger.service.MessengerFixture.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.util.Base64;

import com.zalvitec.android.messenger.data.ChatProvider;
import com.zalvitec.android.messenger.data.RosterProvider;
import com.zalvitec.android.messenger.model.PresenceMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smackx.filetransfer.FileTransfer;
import org.jivesoftware.smackx.filetransfer.FileTransferListener;
import org.jivesoftware.smackx.filetransfer.FileTransferManager;
import org.jivesoftware.smackx.filetransfer.FileTransferRequest;
import org.jivesoftware.smackx.filetransfer.OutgoingFileTransfer;
import org.jivesoftware.smackx.muc.DiscussionHistory;
import org.jivesoftware.smackx.muc.InvitationListener;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * What rides on the messenger's connection to the XMPP stand-in: the roster and presences in
 * RosterProvider, group rooms, and file transfers, with bob as the other user.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationServiceTest {
	/**
	 * Selection argument naming the directory group whose members the roster test reads through
	 * contactByGroupUri.
	 */
	private static final String STAFF = "COMP\\Example Ltd\\Staff";
	/**
	 * Prefix of the broadcast actions; each test appends the action name, e.g. ACTION +
	 * "JOINED_LEFT_GROUP_CHAT".
	 */
	private static final String ACTION = "com.zalvitec.android.messenger.";

	private final MessengerFixture f = new MessengerFixture();
	/**
	 * A CopyOnWriteArrayList, so heard can iterate over it while the receiver is still adding
	 * intents.
	 */
	private final List<Intent> broadcasts = new CopyOnWriteArrayList<Intent>();
	private XMPPConnection bob;

	@After
	public void tearDown() {
		// bob stays null when a test fails before xmppPeer returns, hence the null check before
		// disconnecting.
		f.stop();
		if (bob != null) {
			bob.disconnect();
		}
	}

	/** Records the broadcasts the chat screen and the address book listen for. */
	private void listen(String... actions) {
		IntentFilter filter = new IntentFilter();
		for (String action : actions) {
			filter.addAction(action);
		}
		// The receiver is not exported, so it gets only broadcasts sent from within the app, which
		// is where the service's broadcasts come from.
		f.app.registerReceiver(new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent);
			}
		}, filter, Context.RECEIVER_NOT_EXPORTED);
	}

	/**
	 * Compares the extra with equals, so the boxed type must match: heard(..., "status", 1)
	 * matches only an Integer extra, and 1.0F matches only a Float.
	 */
	private boolean heard(String action, String key, Object value) {
		for (Intent intent : broadcasts) {
			if (intent.getAction().equals(action) && value.equals(intent.getExtras().get(key))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Reads one integer column of the row for that jid under alice, or -1 when the row is not
	 * there yet; -1 never equals an ordinal, so waitUntil keeps polling instead of failing.
	 */
	private int rosterInt(String column, String jid) {
		Cursor c = f.app.getContentResolver().query(RosterProvider.rosterUri, null,
				"jid = ? AND user = ?", new String[] { jid, ALICE }, null);
		int value = c.moveToFirst() ? c.getInt(c.getColumnIndex(column)) : -1;
		c.close();
		return value;
	}

	/** The room's members as stored in groups_chat. */
	private void assertMembers(String room, String members) {
		Cursor c = f.app.getContentResolver().query(RosterProvider.groupsChatUri, null, null,
				new String[] { room }, null);
		assertTrue(c.moveToFirst());
		// The members are compared as one comma-joined string, so their order matters: ALICE + ","
		// + BOB.
		assertEquals(members, c.getString(c.getColumnIndex("chat_members")));
		c.close();
	}

	/**
	 * Overwrites any earlier file of that name with size zero bytes.
	 */
	private File file(String name, int size) throws Exception {
		File file = new File(f.app.getFilesDir(), name);
		FileOutputStream out = new FileOutputStream(file);
		out.write(new byte[size]);
		out.close();
		return file;
	}

	/** Bob accepts every file offered to him into the given file. */
	private void bobAccepts(final File target) {
		// The listener cannot throw checked exceptions, so a failure in accept or recieveFile is
		// rethrown unchecked.
		new FileTransferManager(bob).addFileTransferListener(new FileTransferListener() {
			public void fileTransferRequest(FileTransferRequest request) {
				try {
					request.accept().recieveFile(target);
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		});
	}

	@Test
	public void rosterAndPresenceReachRosterProvider() throws Exception {
		// Bob connects before the fixture starts, under resource dubuWebIMC, and that resource's
		// presence is expected in the status_mode_web column.
		bob = xmppPeer("bob", "dubuWebIMC");
		f.start();
		// The directory's group lists its members as the address book reads them.
		Cursor c = f.app.getContentResolver().query(RosterProvider.contactByGroupUri, null, null,
				new String[] { STAFF, "1" }, null);
		assertEquals(2, c.getCount());
		c.moveToFirst();
		assertEquals("Bob Brown", c.getString(c.getColumnIndex("user_personal_name")));
		c.close();
		waitUntil(() -> rosterInt("status_mode_web", BOB) == PresenceMode.available.ordinal());

		// A second connection for bob under resource dubuMobIMC; its away presence must land in
		// status_mode_mobile, apart from the web column.
		XMPPConnection mobile = xmppPeer("bob", "dubuMobIMC");
		mobile.sendPacket(new Presence(Presence.Type.available, "busy", 0, Presence.Mode.away));
		waitUntil(() -> rosterInt("status_mode_mobile", BOB) == PresenceMode.away.ordinal());
		// Dropping only the web connection must turn status_mode_web offline while the mobile
		// connection is still up.
		bob.disconnect();
		waitUntil(() -> rosterInt("status_mode_web", BOB) == PresenceMode.offline.ordinal());
		mobile.disconnect();
	}

	@Test
	public void roomInviteJoinLeaveAndPendingOfferRefusedWhenItsSenderLeaves() throws Exception {
		listen(ACTION + "JOINED_LEFT_GROUP_CHAT");
		f.start();
		bob = xmppPeer("bob", "peer");
		// A one-element array lets the anonymous listener hand the joined room back to the test,
		// which reads it after the join broadcast.
		final MultiUserChat[] room = new MultiUserChat[1];
		MultiUserChat.addInvitationListener(bob, new InvitationListener() {
			public void invitationReceived(Connection conn, String roomJid, String inviter, String reason,
					String password, Message message) {
				try {
					room[0] = new MultiUserChat(bob, roomJid);
					DiscussionHistory history = new DiscussionHistory();
					// Zero history stanzas, so joining does not replay earlier room messages to
					// bob.
					history.setMaxStanzas(0);
					// Bob's nickname is the Base64 of his full JID with no line breaks; the join
					// waits up to 5000 ms for the room's answer.
					room[0].join(Base64.encodeToString(bob.getUser().getBytes(), Base64.NO_WRAP), null,
							history, 5000);
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		});
		String roomJid = "planning@conference.mail.example";
		// Calling joinRoom with BOB through the room's binder is what makes an invitation reach
		// bob's listener above.
		f.bind(roomJid).joinRoom(BOB, "planning");
		waitUntil(() -> heard(ACTION + "JOINED_LEFT_GROUP_CHAT", "jid", BOB));
		assertTrue(room[0].isJoined());
		assertMembers(roomJid, ALICE + "," + BOB);

		// Bob offers a file in the room, then leaves before Alice answers.
		OutgoingFileTransfer offer = new FileTransferManager(bob)
				.createOutgoingFileTransfer(f.service.smackable.connection.getUser());
		// The description is the room JID plus "/7", and the next wait expects the offer to be
		// filed under that room through group_chat.
		offer.sendFile(file("plan.txt", 1000), roomJid + "/7");
		waitUntil(() -> f.count(ChatProvider.chatUri, "group_chat = ? AND waiting = 1", roomJid) == 1);
		// Bob leaves while the offer still waits. The test then expects a "left" broadcast, the
		// offer's row at transfer_status -1, and bob's transfer ended.
		room[0].leave();
		waitUntil(() -> heard(ACTION + "JOINED_LEFT_GROUP_CHAT", "status", "left"));
		waitUntil(() -> f.count(ChatProvider.chatUri, "group_chat = ? AND transfer_status = -1", roomJid) == 1);
		// In Smack isDone is also true for refused, cancelled or failed transfers, so this shows
		// only that the offer was answered.
		waitUntil(() -> offer.isDone());

		f.bind(roomJid).leaveRoom(roomJid, BOB);
		// Alice leaves as well; the wait ends when the room reports no occupants.
		waitUntil(() -> MultiUserChat.getRoomInfo(bob, roomJid).getOccupantsCount() == 0);
	}

	@Test
	public void fileGoesToARoomWithEachMembersProgress() throws Exception {
		listen(ACTION + "FILE_TRANSFER_COMPLETED", ACTION + "SEND_GROUP_FILE");
		bob = xmppPeer("bob", "peer");
		f.start();
		// Bob writes every accepted transfer here, and its length is later checked against the
		// 200000 bytes sent.
		File got = new File(f.app.getFilesDir(), "got.bin");
		bobAccepts(got);
		File photo = file("photo.jpg", 200000);
		// Waits until alice's roster shows bob available, so the room has an online member when
		// the file goes out.
		waitUntil(() -> f.service.smackable.roster.getPresenceResource(bob.getUser()).isAvailable());
		// Every member online gets it, the screen hears each member's progress.
		String roomJid = "photos@conference.mail.example";
		f.bind(roomJid).joinRoom(BOB, "photos");
		// sendMessage is called only once the room's entry in activeChats holds its MultiUserChat.
		waitUntil(() -> f.service.smackable.activeChats.get(roomJid) != null
				&& f.service.smackable.activeChats.get(roomJid).muc != null);
		// The message body is the photo's absolute path, and the test expects this send to start a
		// file transfer to the room's members.
		f.bind(roomJid).sendMessage(roomJid, photo.getAbsolutePath(), 0);
		waitUntil(() -> heard(ACTION + "FILE_TRANSFER_COMPLETED", "status", 1));
		assertEquals(200000, got.length());
		// sendList must equal BOB exactly, so bob has to be the only member the file went to.
		assertTrue(heard(ACTION + "SEND_GROUP_FILE", "sendList", BOB));
		assertTrue(heard(ACTION + "SEND_GROUP_FILE", "progress", 1.0F));
	}

	@Test
	public void receivedFileIsRefused() throws Exception {
		f.start();
		bob = xmppPeer("bob", "peer");
		// Bob offers a file straight to alice, with an empty description.
		OutgoingFileTransfer offer = new FileTransferManager(bob)
				.createOutgoingFileTransfer(f.service.smackable.connection.getUser());
		offer.sendFile(file("doc.pdf", 50000), "");
		// The offer waits as a chat row; the service holds it (a moment later) until it is answered.
		waitUntil(() -> f.count(ChatProvider.chatUri, "jid = ? AND waiting = 1", BOB) == 1
				&& !f.service.smackable.incomingRequests.isEmpty());
		// The keys of incomingRequests are chat row ids: the same value is passed to
		// sendMessageById and matched against _id below.
		long refused = f.service.smackable.incomingRequests.keySet().iterator().next();
		// Answering with 1 refuses the offer, as the wait for Status.refused that follows shows.
		f.bind(BOB).sendMessageById(refused, 1, null, BOB);
		waitUntil(() -> offer.getStatus() == FileTransfer.Status.refused);
		// A refused offer leaves its row at transfer_status -1, the same mark as an offer whose
		// sender left the room.
		assertEquals(1, f.count(ChatProvider.chatUri, "_id = ? AND transfer_status = -1", String.valueOf(refused)));
	}
}
