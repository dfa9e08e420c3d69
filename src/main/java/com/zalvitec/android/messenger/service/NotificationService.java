/*
 * Holds the Smack 3 session of the signed-in account and turns what arrives on it into
 * content-provider rows and in-app broadcasts. doConnect builds the connection and registers the
 * packet, file, invitation and message-event listeners before login. After login it writes the
 * roster into RosterProvider, starts the fifteen-minute ping, rejoins remembered rooms and flushes
 * messages kept while offline. Calls from the screens mostly hand their network work to the single
 * worker thread, so joins, sends and read notices run one at a time in order; file sends and
 * downloads run on threads of their own. Shared maps such as activeChats, incomingRequests and
 * activeTransfers tie rooms, waiting offers and running sends together across those threads.
 */
package com.zalvitec.android.messenger.service;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.text.Html;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.zalvitec.android.activity.LoginActivity;
import com.zalvitec.android.config.ServerConfig;
import com.zalvitec.android.messenger.DubuMessengerApplication;
import com.zalvitec.android.messenger.R;
import com.zalvitec.android.messenger.chat.ChatSession;
import com.zalvitec.android.messenger.data.ChatProvider;
import com.zalvitec.android.messenger.data.DataManager;
import com.zalvitec.android.messenger.data.RosterProvider;
import com.zalvitec.android.messenger.exception.MessengerChainedException;
import com.zalvitec.android.messenger.model.PresenceMode;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.RosterGroup;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.Form;
import org.jivesoftware.smackx.MessageEventManager;
import org.jivesoftware.smackx.MessageEventNotificationListener;
import org.jivesoftware.smackx.filetransfer.FileTransfer;
import org.jivesoftware.smackx.filetransfer.FileTransferListener;
import org.jivesoftware.smackx.filetransfer.FileTransferRequest;
import org.jivesoftware.smackx.filetransfer.IncomingFileTransfer;
import org.jivesoftware.smackx.filetransfer.group.GroupFileTransferManager;
import org.jivesoftware.smackx.filetransfer.group.PartitionInfo;
import org.jivesoftware.smackx.muc.DiscussionHistory;
import org.jivesoftware.smackx.muc.InvitationListener;
import org.jivesoftware.smackx.muc.MultiUserChat;

/**
 * Owns the XMPP connection (Smack 3) of the signed-in account and what rides on it: the roster
 * and presences go into RosterProvider, messages into ChatProvider, group chat rooms, file sends
 * and receives, and the keep-alive ping. Events go to its SmackListener, roster changes to its
 * DataListener. Network work asked for by the screens runs on one worker thread.
 *
 * Group chat nicknames are the Base64 of the member's full Jabber id.
 */
public class NotificationService {
	private static final String TAG = "NotificationService";
	static final String ACTION_PREFIX = "com.zalvitec.android.messenger.";
	/**
	 * Action of the repeating ping alarm; PING_TIMEOUT is the one-shot alarm that fires when a
	 * ping goes unanswered.
	 */
	private static final String PING_ALARM = ACTION_PREFIX + "PING_ALARM";
	private static final String PING_TIMEOUT = ACTION_PREFIX + "PING_TIMEOUT";
	/**
	 * A ping may go unanswered for 30 s before the timeout alarm fires.
	 */
	private static final long PING_TIMEOUT_MILLIS = 30000L;
	/** Resource of this client; web and desktop clients sign in as dubuWebIMC and dubuIMC. */
	static final String RESOURCE = "dubuMobIMC";
	static final String RESOURCE_WEB = "dubuWebIMC";
	/**
	 * Group written for roster entries that have none. createGroupValues rates this path as
	 * cat_type 0 (its first segment is PAB) and group_type 2.
	 */
	static final String DEFAULT_GROUP = "PAB\\DMC_66700335719D_System_General";

	/** The messenger's current instance; push messages show their new-mail notice through it. */
	public static NotificationService instance;

	/**
	 * Hears that the roster tables changed.
	 */
	interface DataListener {
		void refresh();
	}

	final Context context;
	final ContentResolver contentResolver;
	/**
	 * Null whenever signed out: closeConnection clears it, and doConnect sets it only after a
	 * successful login.
	 */
	XMPPConnection connection;
	/**
	 * Set from each new connection after login; refreshGroup, refreshRoster and getDisplayName
	 * check it for null before the first login.
	 */
	Roster roster;
	/** The room joined last; group messages carry their room, so any joined room sends them. */
	MultiUserChat multiUserChat;
	SmackListener listener;
	DataListener dataListener;
	GroupFileTransferManager fileTransferManager;
	private MessageEventManager messageEventManager;
	private final RosterChangeListener rosterListener;
	/**
	 * Volatile because onInitialSync writes it while DubuMessengerService.notifyRosterChanged
	 * reads it from other threads.
	 */
	volatile boolean rosterLoaded;

	String pingId;
	/**
	 * Id of the ping still waiting for its answer, or null; handlePingTimeout and stopPing clear
	 * it.
	 */
	String pendingPacketId;
	/**
	 * Armed by sendPing for PING_TIMEOUT_MILLIS; stopPing cancels it together with the ping alarm.
	 */
	PendingIntent ackTimeoutIntent;
	private PendingIntent pingAlarmIntent;
	private BroadcastReceiver pingAlarmReceiver;
	private BroadcastReceiver pingTimeoutReceiver;

	/**
	 * Bare ids that sent presence while this object lived. markPresent uses the result of add so
	 * each flag file is written once.
	 */
	final Collection<String> knownJids = Collections.synchronizedSet(new HashSet<String>());
	final Collection<String> newContacts = Collections.synchronizedSet(new HashSet<String>());
	/** Messages written while signed out; they go out after the next sign-in. */
	final List<Message> pendingMessages = Collections.synchronizedList(new ArrayList<Message>());
	/**
	 * queue adds to it while signed in, and doConnect moves pendingMessages into it after login.
	 */
	final BlockingQueue<Message> outgoingMessages = new LinkedBlockingQueue<Message>();
	/** Waiting file offers made in a room, by the bare Jabber id of the member who made them. */
	final Map<String, List<Long>> pendingInvites = new ConcurrentHashMap<String, List<Long>>();
	/** The room each waiting file offer (by chat row id) was made in. */
	final Map<Long, String> invitationRooms = new ConcurrentHashMap<Long, String>();
	/** The rooms taken part in, by room Jabber id. */
	final Map<String, ChatHandler> activeChats = new ConcurrentHashMap<String, ChatHandler>();
	/**
	 * Waiting offers by chat row id. It is a plain HashMap, so every access synchronizes on the
	 * map itself, as answerFile, withdrawMessage, ChatHandler.leave and the offer listener do.
	 */
	final Map<Long, FileTransferRequest> incomingRequests = new HashMap<Long, FileTransferRequest>();
	/**
	 * Accepted downloads still running, by chat row id; withdrawMessage cancels through it.
	 */
	private final Map<Long, IncomingFileTransfer> incomingTransfers = new ConcurrentHashMap<Long, IncomingFileTransfer>();
	/**
	 * The room sender's own message id for each offer, by local chat row id; sendReply answers
	 * with it.
	 */
	private final Map<Long, Long> offerIds = new ConcurrentHashMap<Long, Long>();
	/**
	 * Own sends in progress by chat row id; withdrawMessage cancels them and notifyTransferFailed
	 * drops them.
	 */
	final Map<Long, TransferState> activeTransfers = new ConcurrentHashMap<Long, TransferState>();
	/** Chat rows of files shared from the address book, whose results it listens for. */
	private final Set<Long> shareIds = Collections.synchronizedSet(new HashSet<Long>());

	/**
	 * One thread runs the tasks one after another in submission order. sendText relies on this to
	 * send after a join it queued just before.
	 */
	private final ExecutorService worker = Executors.newSingleThreadExecutor(new ThreadFactory() {
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "messenger-worker");
			// Daemon, so this thread does not keep the process alive.
			t.setDaemon(true);
			return t;
		}
	});

	NotificationService(Context context, SmackListener listener, DataListener dataListener) {
		this.context = context;
		this.contentResolver = context.getContentResolver();
		this.listener = listener;
		this.dataListener = dataListener;
		this.rosterListener = new RosterChangeListener(this);
		// Started once per NotificationService, before any connection exists.
		OutgoingMessageThread sender = new OutgoingMessageThread(this);
		sender.setDaemon(true);
		sender.start();
		// The object built last is the one push messages reach.
		instance = this;
	}

	void log(String message) {
		Log.d(TAG, message);
	}

	String ownJid() {
		return DubuMessengerApplication.getDataManager(context).ownUser;
	}

	/* ---------------------------------------------------------------- connection */

	/**
	 * Signs in to the XMPP server of ServerConfig with the account of DataManager. Does nothing
	 * when already signed in, unless forced.
	 */
	synchronized boolean doConnect(boolean force) throws MessengerChainedException {
		// A forced call drops a live session and signs in anew; otherwise an existing session is
		// kept and true is returned.
		if (isAuthenticated() && !force) {
			return true;
		}
		// Any earlier connection is torn down first. Its listener is removed before it closes, so
		// that close is not reported as a disconnect.
		closeConnection();
		DataManager dm = DubuMessengerApplication.getDataManager(context);
		String user = dm.ownUser;
		ConnectionConfiguration config = new ConnectionConfiguration(ServerConfig.xmppHost,
				ServerConfig.xmppPort, StringUtils.parseServer(user));
		// No TLS, and Smack's own reconnection is off; reconnects come from the service's alarm
		// after a failure is reported.
		config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
		config.setReconnectionAllowed(false);
		config.setSendPresence(true);
		XMPPConnection conn = new XMPPConnection(config);
		try {
			conn.connect();
			// Listeners go on after connect and before login, so nothing the server sends right
			// after sign-in is missed.
			conn.addConnectionListener(connectionListener);
			conn.addPacketListener(messageListener, new PacketTypeFilter(Message.class));
			conn.addPacketListener(new AckTimeoutCanceller(this), new PacketTypeFilter(IQ.class));
			fileTransferManager = new GroupFileTransferManager(conn);
			fileTransferManager.addFileTransferListener(fileListener);
			MultiUserChat.addInvitationListener(conn, invitationListener);
			messageEventManager = new MessageEventManager(conn);
			messageEventManager.addMessageEventNotificationListener(eventListener);
			// Signs in as the local part of ownUser under RESOURCE, the same resource that
			// updatePresence maps to status_mode_mobile.
			conn.login(StringUtils.parseName(user), dm.password, RESOURCE);
		} catch (XMPPException e) {
			// A failed sign-in closes the half-open connection. The field connection stays null,
			// as closeConnection left it.
			conn.disconnect();
			throw new MessengerChainedException("Could not sign in as " + user, e);
		} catch (IllegalStateException e) {
			conn.disconnect();
			throw new MessengerChainedException("Could not sign in as " + user, e);
		}
		// Only a signed-in connection is published to the other methods.
		connection = conn;
		roster = conn.getRoster();
		roster.addRosterListener(rosterListener);
		loadRoster();
		startPing();
		// Rooms taken part in before the connection dropped are joined again.
		for (String room : new ArrayList<String>(activeChats.keySet())) {
			joinRoom(room, null);
		}
		// Queued on the worker behind the room rejoins just queued, so messages kept for rooms go
		// out after the rejoin.
		worker.execute(new Runnable() {
			public void run() {
				// Locked so nothing is added to pendingMessages between the copy and the clear.
				synchronized (pendingMessages) {
					outgoingMessages.addAll(pendingMessages);
					pendingMessages.clear();
				}
			}
		});
		// The listener hears of the sign-in only once the roster, ping and rejoins are set up.
		listener.onAuthenticated();
		return conn.isAuthenticated();
	}

	boolean isAuthenticated() {
		return connection != null && connection.isAuthenticated();
	}

	/**
	 * Drops the connection on a thread of its own.
	 */
	void requestDisconnect() {
		// stopPing runs on the caller's thread, so no ping alarm fires while the shutdown thread
		// works.
		if (connection != null) {
			stopPing();
			new ShutdownThread(this).start();
		}
	}

	private void closeConnection() {
		if (connection == null) {
			return;
		}
		stopPing();
		// The listener goes first, so this deliberate close is not reported as a disconnect.
		connection.removeConnectionListener(connectionListener);
		if (roster != null) {
			roster.removeRosterListener(rosterListener);
		}
		// The room objects of the old connection are dropped, but the rooms stay in activeChats
		// for the next doConnect to rejoin.
		for (ChatHandler chat : activeChats.values()) {
			chat.muc = null;
		}
		multiUserChat = null;
		connection.disconnect();
		connection = null;
	}

	private final ConnectionListener connectionListener = new ConnectionListener() {
		// Only closures are forwarded; the reconnection callbacks stay empty because Smack
		// reconnection is turned off in doConnect.
		public void connectionClosed() {
			listener.onDisconnected();
		}

		public void connectionClosedOnError(Exception e) {
			log("connection closed on error: " + e);
			listener.onConnectionError();
		}

		public void reconnectingIn(int seconds) {
		}

		public void reconnectionSuccessful() {
		}

		public void reconnectionFailed(Exception e) {
		}
	};

	/* ---------------------------------------------------------------- ping */

	private void startPing() {
		AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		pingAlarmReceiver = new PingAlarmReceiver(this);
		pingTimeoutReceiver = new PingTimeoutReceiver(this);
		// The receivers are not exported and the intents name this package, so only this app's
		// alarms reach them.
		context.registerReceiver(pingAlarmReceiver, new IntentFilter(PING_ALARM),
				Context.RECEIVER_NOT_EXPORTED);
		context.registerReceiver(pingTimeoutReceiver, new IntentFilter(PING_TIMEOUT),
				Context.RECEIVER_NOT_EXPORTED);
		pingAlarmIntent = broadcastIntent(PING_ALARM);
		ackTimeoutIntent = broadcastIntent(PING_TIMEOUT);
		// Inexact, every fifteen minutes, first fifteen minutes after login; the system may batch
		// it with other alarms.
		alarms.setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()
				+ AlarmManager.INTERVAL_FIFTEEN_MINUTES, AlarmManager.INTERVAL_FIFTEEN_MINUTES,
				pingAlarmIntent);
	}

	private void stopPing() {
		AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// pingAlarmIntent doubles as the sign that the receivers are registered, so a second
		// stopPing does not unregister them twice.
		if (pingAlarmIntent != null) {
			alarms.cancel(pingAlarmIntent);
			alarms.cancel(ackTimeoutIntent);
			context.unregisterReceiver(pingAlarmReceiver);
			context.unregisterReceiver(pingTimeoutReceiver);
			pingAlarmIntent = null;
		}
		pendingPacketId = null;
	}

	private PendingIntent broadcastIntent(String action) {
		Intent intent = new Intent(action).setPackage(context.getPackageName());
		// Request code 0 with FLAG_UPDATE_CURRENT gives one PendingIntent per action, so cancel
		// finds the alarm set with it earlier.
		return PendingIntent.getBroadcast(context, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}

	/**
	 * Pings the server (XEP-0199); without an answer in time the timeout alarm fires.
	 */
	void sendPing() {
		// An IQ get whose only child is the XEP-0199 ping element; the server answers with a
		// result of the same packet id.
		IQ ping = new IQ() {
			public String getChildElementXML() {
				return "<ping xmlns='urn:xmpp:ping'/>";
			}
		};
		ping.setType(IQ.Type.GET);
		ping.setTo(connection.getServiceName());
		pingId = ping.getPacketID();
		// The timeout is armed before the packet goes out, so even an immediate answer finds an
		// alarm to cancel.
		pendingPacketId = pingId;
		AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		alarms.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + PING_TIMEOUT_MILLIS,
				ackTimeoutIntent);
		connection.sendPacket(ping);
		log("Ping: sent " + pingId);
	}

	/**
	 * The server did not answer the ping: the connection is taken as dead and dropped.
	 */
	void handlePingTimeout() {
		pendingPacketId = null;
		requestDisconnect();
	}

	/* ---------------------------------------------------------------- roster */

	/**
	 * Writes the whole roster with the current presences into RosterProvider.
	 */
	private void loadRoster() {
		// Entries go in first and presences after, because updatePresence only updates the rows
		// that the entry insert made.
		List<String> users = new ArrayList<String>();
		for (RosterEntry entry : roster.getEntries()) {
			users.add(entry.getUser());
		}
		rosterListener.entriesAdded(users);
		for (String user : users) {
			Iterator<Presence> presences = roster.getPresences(user);
			while (presences.hasNext()) {
				Presence presence = presences.next();
				// Presences with no sender are skipped, leaving the row's stored modes as they
				// are.
				if (presence.getFrom() != null) {
					rosterListener.presenceChanged(presence);
				}
			}
		}
	}

	void onInitialSync() {
		rosterLoaded = true;
		log("roster loaded: " + roster.getEntryCount() + " contacts");
	}

	/**
	 * Builds the row of one roster entry. The name falls back to the bare id when the entry has
	 * none, and only one group is stored, DEFAULT_GROUP when there is none. A null entry gives a
	 * row holding only an empty personal name.
	 */
	static ContentValues contactValues(NotificationService ns, RosterEntry entry) {
		ContentValues values = new ContentValues();
		if (entry == null) {
			values.put("user_personal_name", "");
			return values;
		}
		String name = entry.getName();
		if (TextUtils.isEmpty(name)) {
			name = entry.getUser();
		}
		values.put("user", ns.ownJid());
		values.put("jid", entry.getUser());
		values.put("user_personal_name", name);
		values.put("user_comp_name", name);
		Iterator<RosterGroup> groups = entry.getGroups().iterator();
		values.put("roster_group", groups.hasNext() ? groups.next().getName() : DEFAULT_GROUP);
		return values;
	}

	static void updateContact(NotificationService ns, RosterEntry entry, Presence presence) {
		if (entry == null) {
			return;
		}
		ns.contentResolver.insert(RosterProvider.rosterUri, contactValues(ns, entry));
		if (presence != null) {
			// The resource of the presence sender decides which status column updatePresence
			// writes.
			updatePresence(ns, entry, StringUtils.parseResource(presence.getFrom()), presence,
					entry.getUser());
		}
	}

	/**
	 * Stores the presence of one resource: the mobile and web clients have columns of their own,
	 * any other resource goes to status_mode.
	 */
	static void updatePresence(NotificationService ns, RosterEntry entry, String resource,
			Presence presence, String jid) {
		// Anything not available stores offline, and an available presence with no mode counts as
		// available. E.g. available with mode away stores ordinal 3 (offline 0, dnd 1, xa 2, away
		// 3, available 4, chat 5).
		int mode = PresenceMode.offline.ordinal();
		if (presence.getType() == Presence.Type.available) {
			Presence.Mode m = presence.getMode();
			if (m == Presence.Mode.chat) {
				mode = PresenceMode.chat.ordinal();
			} else if (m == Presence.Mode.away) {
				mode = PresenceMode.away.ordinal();
			} else if (m == Presence.Mode.xa) {
				mode = PresenceMode.xa.ordinal();
			} else if (m == Presence.Mode.dnd) {
				mode = PresenceMode.dnd.ordinal();
			} else {
				mode = PresenceMode.available.ordinal();
			}
		}
		ContentValues values = new ContentValues();
		// E.g. "user@host/dubuMobIMC" writes status_mode_mobile, while "user@host/Laptop" writes
		// status_mode and stores "Laptop" in res_wclient.
		if (RESOURCE.equals(resource)) {
			values.put("status_mode_mobile", mode);
		} else if (RESOURCE_WEB.equals(resource)) {
			values.put("status_mode_web", mode);
		} else {
			values.put("status_mode", mode);
			values.put("res_wclient", resource);
		}
		// The status text is written for every resource, so the presence received last sets it.
		values.put("status_message", presence.getStatus());
		// Only the contact's row under the signed-in account matches; a contact with no row yet
		// updates nothing.
		ns.contentResolver.update(RosterProvider.rosterUri, values, "jid = ? AND user = ?",
				new String[] { jid, ns.ownJid() });
	}

	/**
	 * Row values of a roster group; the first segment of its path tells the address book: PAB
	 * personal (0), AFF affiliated (3), anything else company (1).
	 */
	ContentValues createGroupValues(String path) {
		// Paths are split at backslashes; e.g. AFF\Sales\Team gives name Team and cat_type 3. Only
		// the path itself is stored.
		String[] parts = path.split("\\\\");
		String name = parts[parts.length - 1];
		int catType = 1;
		if ("PAB".equals(parts[0])) {
			catType = 0;
		} else if ("AFF".equals(parts[0])) {
			catType = 3;
		}
		int groupType = 1;
		// group_type is 2 or 3 for names starting with the two system prefixes and 1 otherwise, so
		// DEFAULT_GROUP gives cat_type 0 and group_type 2.
		if (name.startsWith("DMC_66700335719D_System_General")) {
			groupType = 2;
		} else if (name.startsWith("DMC_66700335719D_System_Favorites")) {
			groupType = 3;
		}
		ContentValues values = new ContentValues();
		values.put("user", ownJid());
		values.put("roster_group", path);
		values.put("cat_type", catType);
		values.put("group_type", groupType);
		return values;
	}

	void removeContact(String jid) {
		contentResolver.delete(RosterProvider.rosterUri, "jid = ? AND user = ?",
				new String[] { jid, ownJid() });
		// Then drops group links whose contact row is gone, so no group still lists the removed
		// contact.
		contentResolver.delete(RosterProvider.groupsRosterUri,
				"contact_id NOT IN (SELECT _id FROM roster)", null);
	}

	String getBareJid(String from) {
		return StringUtils.parseBareAddress(from);
	}

	String getEncodedOccupant(String from) {
		return StringUtils.parseResource(from);
	}

	/**
	 * The contact sent presence: it is known from now on, also to the next roster loads.
	 */
	void markPresent(String jid) {
		// add returns false for a jid already seen, so the flag file is created at most once per
		// process. The file's existence, not its content, is the mark.
		if (knownJids.add(jid)) {
			File flag = new File(context.getDatabasePath("zalvitec.db_ava"), jid + ".flag");
			try {
				// The folder is made first because it may not exist yet; createNewFile leaves an
				// existing flag as it is.
				flag.getParentFile().mkdirs();
				flag.createNewFile();
			} catch (IOException e) {
				log("cannot flag " + jid + ": " + e);
			}
		}
	}

	String getDisplayName(String jid) {
		// Gives the roster name of the bare id, or the bare id itself when there is no roster yet,
		// no entry or an empty name.
		String bare = StringUtils.parseBareAddress(jid);
		RosterEntry entry = roster != null ? roster.getEntry(bare) : null;
		if (entry != null && !TextUtils.isEmpty(entry.getName())) {
			return entry.getName();
		}
		return bare;
	}

	void addRosterItem(String jid, String name, String group) throws MessengerChainedException {
		try {
			// A null group list adds the entry with no group.
			roster.createEntry(jid, name, group != null ? new String[] { group } : null);
		} catch (XMPPException e) {
			throw new MessengerChainedException("Cannot add " + jid, e);
		}
	}

	private RosterEntry entryOf(String user) throws MessengerChainedException {
		RosterEntry entry = roster.getEntry(user);
		if (entry == null) {
			throw new MessengerChainedException("Not in the roster: " + user);
		}
		return entry;
	}

	void moveRosterItemToGroup(String user, String group) throws MessengerChainedException {
		RosterEntry entry = entryOf(user);
		try {
			// The group list is copied before the loop because removing an entry changes it. An
			// empty group name leaves the contact in no group.
			for (RosterGroup old : new ArrayList<RosterGroup>(entry.getGroups())) {
				old.removeEntry(entry);
			}
			if (!TextUtils.isEmpty(group)) {
				RosterGroup target = roster.getGroup(group);
				if (target == null) {
					target = roster.createGroup(group);
				}
				target.addEntry(entry);
			}
		} catch (XMPPException e) {
			throw new MessengerChainedException("Cannot move " + user, e);
		}
	}

	void removeRosterItem(String user) throws MessengerChainedException {
		RosterEntry entry = entryOf(user);
		try {
			roster.removeEntry(entry);
		} catch (XMPPException e) {
			throw new MessengerChainedException("Cannot remove " + user, e);
		}
	}

	void renameRosterItem(String user, String name) throws MessengerChainedException {
		RosterEntry entry = entryOf(user);
		entry.setName(name);
	}

	void deleteGroup(String group) {
		RosterGroup rosterGroup = roster.getGroup(group);
		if (rosterGroup == null) {
			return;
		}
		// The group is emptied entry by entry; a failure is logged and the remaining entries still
		// go.
		for (RosterEntry entry : new ArrayList<RosterEntry>(rosterGroup.getEntries())) {
			try {
				rosterGroup.removeEntry(entry);
			} catch (XMPPException e) {
				log("deleteGroup: " + e);
			}
		}
	}

	void moveContact(String group, String user) {
		try {
			moveRosterItemToGroup(user, group);
		} catch (MessengerChainedException e) {
			log("moveContact: " + e.getMessage());
		}
	}

	void refreshGroup(String name) {
		RosterGroup group = roster != null ? roster.getGroup(name) : null;
		if (group == null) {
			return;
		}
		List<String> users = new ArrayList<String>();
		for (RosterEntry entry : group.getEntries()) {
			users.add(entry.getUser());
		}
		// Rewrites only the rows of this group's members, through the same listener path as a
		// roster update.
		rosterListener.entriesUpdated(users);
	}

	void refreshRoster() {
		if (roster != null) {
			loadRoster();
		}
	}

	/* ---------------------------------------------------------------- messages */

	boolean isRoom(String jid) {
		String domain = DubuMessengerApplication.getDataManager(context).domain;
		return jid != null
				&& (activeChats.containsKey(jid) || (domain != null && jid.endsWith(domain)));
	}

	private String roomJid(String room) {
		if (room.indexOf('@') < 0) {
			return room + DubuMessengerApplication.getDataManager(context).domain;
		}
		return StringUtils.parseBareAddress(room);
	}

	private void queue(Message message) {
		if (isAuthenticated()) {
			outgoingMessages.add(message);
		} else {
			worker.execute(new MessageAddTask(this, message));
		}
	}

	/**
	 * Sends an HTML text to a contact or a room and stores it as an own message, shown as sending
	 * until the server took it.
	 */
	void sendText(final String to, final String html) {
		final boolean group = isRoom(StringUtils.parseBareAddress(to));
		final String target = group ? roomJid(to) : StringUtils.parseBareAddress(to);
		// The body is the HTML rendered to plain text and trimmed; the HTML itself travels in the
		// "html" property, which handleMessage reads back on receipt.
		String body = Html.fromHtml(html).toString().trim();
		Message message = new Message(target, group ? Message.Type.groupchat : Message.Type.chat);
		message.setBody(body);
		message.setProperty("html", html);
		if (!group) {
			// One-to-one messages ask for delivered and displayed events; displayedNotification
			// later counts the reader off.
			MessageEventManager.addNotificationsRequests(message, false, true, true, false);
		}
		ContentValues values = new ContentValues();
		values.put("user", ownJid());
		values.put("jid", group ? ownJid() : target);
		if (group) {
			values.put("group_chat", target);
		}
		values.put("from_me", 1);
		// On an own message, read 0 means not yet sent; onMessageSent sets it to 1.
		values.put("read", 0);
		values.put("message", body);
		values.put("html_message", html);
		values.put("pid", message.getPacketID());
		// Counts the readers still to see it: 1 for a contact, and for a room the stored members
		// minus one. E.g. 4 members give 3; an empty list gives 0 rather than -1.
		values.put("num_unread", group ? Math.max(0, getMembers(target).size() - 1) : 1);
		contentResolver.insert(ChatProvider.chatUri, values);
		// A room with no handler, or whose MultiUserChat was cleared, is joined first; that join
		// is queued on the worker ahead of the send below.
		if (group && (!activeChats.containsKey(target) || activeChats.get(target).muc == null)) {
			joinRoom(target, null);
		}
		final Message queued = message;
		// Queued behind a join the room may still need.
		worker.execute(new Runnable() {
			public void run() {
				queue(queued);
			}
		});
	}

	void onMessageSent(Message message) {
		ContentValues values = new ContentValues();
		// The row is found by its packet id among own rows only.
		values.put("read", 1);
		contentResolver.update(ChatProvider.chatUri, values, "pid = ? AND from_me = 1",
				new String[] { message.getPacketID() });
	}

	private final PacketListener messageListener = new PacketListener() {
		public void processPacket(Packet packet) {
			try {
				// A runtime exception is logged and the packet dropped, so it never reaches
				// Smack's listener thread.
				handleMessage((Message) packet);
			} catch (RuntimeException e) {
				Log.e(TAG, "incoming message", e);
			}
		}
	};

	/**
	 * Stores a received text message and hands it to the listener with its chat row id.
	 */
	private void handleMessage(Message message) {
		String body = message.getBody();
		// Messages with no body (e.g. event notices), error messages and messages with no sender
		// store nothing.
		if (body == null || message.getType() == Message.Type.error || message.getFrom() == null) {
			return;
		}
		String from = message.getFrom();
		String html = (String) message.getProperty("html");
		if (html == null) {
			// Plain-text messages get their body HTML-escaped, so html_message always holds HTML.
			html = TextUtils.htmlEncode(body);
		}
		ContentValues values = new ContentValues();
		values.put("user", ownJid());
		values.put("from_me", 0);
		values.put("read", 0);
		values.put("message", body);
		values.put("html_message", html);
		values.put("pid", message.getPacketID());
		if (message.getType() == Message.Type.groupchat) {
			String room = StringUtils.parseBareAddress(from);
			String nick = StringUtils.parseResource(from);
			// A message with no resource comes from the room itself and is not stored.
			if (nick.length() == 0) {
				return;
			}
			// The nickname decodes to the sender's full id, and its bare part becomes jid. Own
			// messages echoed back by the room are dropped here.
			String sender = StringUtils.parseBareAddress(decodeNick(nick));
			if (sender.equals(ownJid())) {
				return;
			}
			// A "reply" property marks an answer to a group file offer. It becomes a
			// NOTICE_SEND_FILE_STATUS broadcast with the id sendReply put in, not a chat row.
			if (message.getProperty("reply") != null) {
				Object id = message.getProperty("messageId");
				notifyRecipientStatus(decodeNick(nick), (String) message.getProperty("reply"),
						id instanceof Long ? ((Long) id).longValue() : 0L);
				return;
			}
			values.put("jid", sender);
			values.put("group_chat", room);
			Uri row = contentResolver.insert(ChatProvider.chatUri, values);
			// The listener gets the new row id (the last segment of the inserted URI) and the full
			// room/nick sender.
			listener.onGroupMessage(Message.Type.groupchat, row.getLastPathSegment(), from, body);
		} else {
			values.put("jid", StringUtils.parseBareAddress(from));
			Uri row = contentResolver.insert(ChatProvider.chatUri, values);
			listener.onMessage(message.getType(), row.getLastPathSegment(), from, body);
		}
	}

	private String encodeNick(String fullJid) {
		// NO_WRAP keeps the nickname on one line. Encoding and decoding both use the platform's
		// default charset.
		return Base64.encodeToString(fullJid.getBytes(), Base64.NO_WRAP);
	}

	private String decodeNick(String nick) {
		try {
			return new String(Base64.decode(nick, Base64.NO_WRAP));
		} catch (IllegalArgumentException e) {
			// A nickname that is not Base64 is taken as the sender as it stands.
			return nick;
		}
	}

	/**
	 * The message (its chat row id) was seen in an open chat: it is read and its sender is told.
	 */
	void markAsRead(String from, String messageId) {
		// Only a numeric chat row id is used, and the selection then narrows to received rows, so
		// the id of an own message marks nothing.
		if (TextUtils.isEmpty(messageId) || !TextUtils.isDigitsOnly(messageId)) {
			return;
		}
		markMessagesRead("_id = ? AND from_me = 0", new String[] { messageId });
	}

	/**
	 * Marks the received messages matching the selection read and sends each one-to-one sender a
	 * displayed notice (XEP-0022).
	 */
	void markMessagesRead(final String where, final String[] args) {
		worker.execute(new Runnable() {
			public void run() {
				Cursor c = contentResolver.query(ChatProvider.chatUri,
						new String[] { "jid", "pid", "group_chat", "msg_event_flag" }, where, args, null);
				if (c != null) {
					while (c.moveToNext()) {
						// A displayed notice goes out only while signed in, and only for
						// one-to-one rows (no group_chat) that carry a packet id and have not sent
						// one yet (msg_event_flag 0).
						if (isAuthenticated() && c.getString(2) == null && c.getString(1) != null
								&& c.getInt(3) == 0) {
							messageEventManager.sendDisplayedNotification(c.getString(0), c.getString(1));
						}
					}
					c.close();
				}
				ContentValues values = new ContentValues();
				values.put("read", 1);
				// Offline, the rows still turn read but keep msg_event_flag 0, so a later call
				// matching them can still send the notice.
				if (isAuthenticated()) {
					values.put("msg_event_flag", 1);
				}
				contentResolver.update(ChatProvider.chatUri, values, where, args);
			}
		});
	}

	private final MessageEventNotificationListener eventListener = new MessageEventNotificationListener() {
		public void deliveredNotification(String from, String packetID) {
		}

		/** The contact read an own message: one reader fewer to wait for. */
		public void displayedNotification(String from, String packetID) {
			// The own message is found by the packet id the reader echoes.
			Cursor c = contentResolver.query(ChatProvider.chatUri, new String[] { "_id", "num_unread" },
					"pid = ? AND from_me = 1", new String[] { packetID }, null);
			if (c == null) {
				return;
			}
			if (c.moveToFirst()) {
				ContentValues values = new ContentValues();
				// Never drops below 0; e.g. 3 readers left become 2.
				values.put("num_unread", Math.max(0, c.getInt(1) - 1));
				contentResolver.update(ChatProvider.chatUri.buildUpon()
						.appendPath(String.valueOf(c.getLong(0))).build(), values, null, null);
			}
			c.close();
		}

		public void composingNotification(String from, String packetID) {
		}

		public void offlineNotification(String from, String packetID) {
		}

		public void cancelledNotification(String from, String packetID) {
		}
	};

	/**
	 * Tells a room that the offer the given chat row stands for is answered, e.g. "reject".
	 */
	void sendReply(String room, String reply, long messageId) {
		Message message = new Message(room, Message.Type.groupchat);
		message.setBody(reply);
		message.setProperty("reply", reply);
		// offerIds holds the room sender's own id for the offer; without an entry the local row id
		// is sent instead.
		Long remote = offerIds.get(messageId);
		message.setProperty("messageId", remote != null ? remote.longValue() : messageId);
		queue(message);
	}

	/* ---------------------------------------------------------------- rooms */

	/**
	 * Comma-separated members of a room as stored in groups_chat.
	 */
	private Set<String> getMembers(String room) {
		// A LinkedHashSet keeps the stored order and drops duplicates. Only the first row counts,
		// blank entries are skipped, and no row gives an empty set.
		Set<String> members = new LinkedHashSet<String>();
		Cursor c = contentResolver.query(RosterProvider.groupsChatUri, null, null,
				new String[] { room }, null);
		if (c != null) {
			if (c.moveToFirst()) {
				String list = c.getString(c.getColumnIndex("chat_members"));
				if (list != null) {
					for (String member : list.split(",")) {
						if (member.trim().length() > 0) {
							members.add(member.trim());
						}
					}
				}
			}
			c.close();
		}
		return members;
	}

	private void saveMembers(String room, Set<String> members) {
		ContentValues values = new ContentValues();
		values.put("room_id", room);
		values.put("room_name", StringUtils.parseName(room));
		values.put("user", ownJid());
		values.put("chat_members", TextUtils.join(",", members));
		// Written as an insert each time, with the whole set joined by commas, e.g. "a,b,c".
		contentResolver.insert(RosterProvider.groupsChatUri, values);
	}

	/**
	 * Joins the room (creating it when new), adds the comma-separated members to it and invites
	 * the new ones, with the room's whole member list as the invitation's reason.
	 */
	void joinRoom(final String roomName, final String memberList) {
		worker.execute(new Runnable() {
			public void run() {
				// Everything runs on the worker, so joins and the sends queued after them keep
				// their order.
				String room = roomJid(roomName);
				Set<String> members = getMembers(room);
				// The own id always counts as a member, so it is never invited.
				members.add(ownJid());
				Set<String> invited = new LinkedHashSet<String>();
				if (memberList != null) {
					for (String member : memberList.split(",")) {
						if (member.trim().length() > 0) {
							invited.add(StringUtils.parseBareAddress(member.trim()));
						}
					}
				}
				// Members already stored were invited before.
				invited.removeAll(members);
				members.addAll(invited);
				saveMembers(room, members);
				// The handler is created even while signed out, so the next doConnect rejoins the
				// room.
				ChatHandler chat = activeChats.get(room);
				if (chat == null) {
					chat = new ChatHandler(NotificationService.this, room, null);
					activeChats.put(room, chat);
				}
				if (!isAuthenticated()) {
					return;
				}
				try {
					// A handler whose MultiUserChat was cleared by closeConnection, or that is no
					// longer joined, joins anew.
					if (chat.muc == null || !chat.muc.isJoined()) {
						chat.muc = enterRoom(room);
					}
					// The room joined last becomes the default room for sending.
					multiUserChat = chat.muc;
					// Each invitation carries the whole member list as its reason, which
					// invitationReceived stores on the other side; e.g. with a and b stored and c
					// new, c is invited with reason "a,b,c".
					String reason = TextUtils.join(",", members);
					for (String member : invited) {
						if (!member.equals(ownJid())) {
							chat.muc.invite(member, reason);
						}
					}
				} catch (XMPPException e) {
					log("joinRoom " + room + ": " + e);
				}
			}
		});
	}

	private MultiUserChat enterRoom(String room) throws XMPPException {
		MultiUserChat muc = new MultiUserChat(connection, room);
		// The nickname is the Base64 of the own full id, which handleMessage decodes back to tell
		// senders apart.
		String nick = encodeNick(connection.getUser());
		DiscussionHistory history = new DiscussionHistory();
		// No history on join, so old room messages are not stored a second time.
		history.setMaxStanzas(0);
		// Waits up to Smack's packet reply timeout for the join to be confirmed.
		muc.join(nick, null, history, SmackConfiguration.getPacketReplyTimeout());
		try {
			// A room this join created stays locked until its owner configures it; it is kept
			// after its last member leaves.
			Form form = muc.getConfigurationForm().createAnswerForm();
			if (form.getField("muc#roomconfig_persistentroom") != null) {
				form.setAnswer("muc#roomconfig_persistentroom", true);
			}
			muc.sendConfigurationForm(form);
		} catch (XMPPException e) {
			// Not the room's owner: the room was set up by another member.
		}
		// Occupant presences go through the roster listener, the same as contact presences.
		muc.addParticipantListener(new PacketListener() {
			public void processPacket(Packet packet) {
				rosterListener.presenceChanged((Presence) packet);
			}
		});
		muc.addInvitationRejectionListener(new InvitationRejectionHandler(this));
		return muc;
	}

	void invite(String room, String jid) {
		joinRoom(room, jid);
	}

	void leaveRoom(final String room) {
		worker.execute(new Runnable() {
			public void run() {
				// Removed from activeChats first, so doConnect no longer rejoins it.
				ChatHandler chat = activeChats.remove(roomJid(room));
				if (chat != null && chat.muc != null && chat.muc.isJoined()) {
					chat.muc.leave();
				}
				// If this was the default room, another room with a MultiUserChat takes its place
				// (the last one found), or none.
				if (chat != null && chat.muc == multiUserChat) {
					multiUserChat = null;
					for (ChatHandler other : activeChats.values()) {
						if (other.muc != null) {
							multiUserChat = other.muc;
						}
					}
				}
			}
		});
	}

	private final InvitationListener invitationListener = new InvitationListener() {
		/** An invitation is taken at once; its reason lists the room's members. */
		public void invitationReceived(org.jivesoftware.smack.Connection conn, String room,
				String inviter, String reason, String password, Message message) {
			log("invited to " + room + " by " + inviter);
			// Invitations are joined at once without asking the user. The join runs on the worker,
			// while the members from the reason are merged here on the listener's thread.
			joinRoom(room, null);
			if (reason != null) {
				Set<String> members = getMembers(room);
				for (String member : reason.split(",")) {
					if (member.trim().length() > 0) {
						members.add(member.trim());
					}
				}
				saveMembers(room, members);
			}
		}
	};

	/**
	 * The rooms an occupant is in, as found out when its presence in roomJid changed.
	 */
	void updateRoomList(String rooms, String roomJid) {
		log("rooms seen with " + roomJid + ": " + rooms);
	}

	/**
	 * A member joined or left a room: a new member is added to the room's members, and the chat
	 * screen hears of it.
	 */
	void notifyRoomStatus(String occupant, String status, String name, String roomJid,
			String resource) {
		// Only "joined" grows the stored members; "left" and any other non-empty status are only
		// broadcast.
		if (TextUtils.isEmpty(status)) {
			return;
		}
		if ("joined".equals(status)) {
			Set<String> members = getMembers(roomJid);
			// add is false for a member already stored, and nothing is rewritten then.
			if (members.add(occupant)) {
				saveMembers(roomJid, members);
			}
		}
		Intent intent = new Intent(ACTION_PREFIX + "JOINED_LEFT_GROUP_CHAT");
		// The occupant id is used as the name when none is given.
		intent.putExtra("name", TextUtils.isEmpty(name) ? occupant : name);
		intent.putExtra("status", status);
		intent.putExtra("jid", occupant);
		intent.putExtra("room_name", roomJid);
		broadcast(intent);
	}

	/* ---------------------------------------------------------------- file transfer */

	private File receiveDirectory() {
		// Falls back to internal storage when there is no external files folder; mkdirs changes
		// nothing when the folder exists.
		File dir = context.getExternalFilesDir("received");
		if (dir == null) {
			dir = new File(context.getFilesDir(), "received");
		}
		dir.mkdirs();
		return dir;
	}

	String getFileDisplayName(String path) {
		return new File(path).getName();
	}

	/**
	 * Full Jabber id under which a contact is online, or null when it is not.
	 */
	private String onlineJid(String jid) {
		// A full id is used as given when that resource is online. Otherwise the best presence of
		// the bare id decides, e.g. "user@host" online as "user@host/dubuMobIMC" gives that full
		// id.
		if (StringUtils.parseResource(jid).length() > 0 && roster.getPresenceResource(jid).isAvailable()) {
			return jid;
		}
		Presence presence = roster.getPresence(StringUtils.parseBareAddress(jid));
		return presence.isAvailable() ? presence.getFrom() : null;
	}

	/**
	 * Sends the files (comma-separated paths) to a full Jabber id or to the members of a room.
	 * id 0 makes a new chat row per file, an existing row's id sends its file again, and
	 * ChatSession.SHARE marks a share from the address book, which hears of each file by the
	 * SHARE_FILE_ID and SHARE_FILE_STATUS broadcasts.
	 */
	void sendFiles(final String to, final String paths, final long id) {
		worker.execute(new Runnable() {
			public void run() {
				// Blank parts of the comma-separated list are skipped, and each file is sent in
				// turn on the worker.
				for (String path : paths.split(",")) {
					if (path.trim().length() > 0) {
						sendFile(to, path.trim(), id);
					}
				}
			}
		});
	}

	private void sendFile(String to, String path, long id) {
		File file = new File(path);
		boolean group = isRoom(StringUtils.parseBareAddress(to));
		String room = group ? roomJid(to) : null;
		long rowId = id;
		// An id of 0 or below stores a new own file row with transfer_status 0; a positive id
		// reuses that row for a resend.
		if (id <= 0) {
			ContentValues values = new ContentValues();
			values.put("user", ownJid());
			values.put("jid", group ? ownJid() : StringUtils.parseBareAddress(to));
			if (group) {
				values.put("group_chat", room);
			}
			values.put("from_me", 1);
			values.put("read", 1);
			values.put("chat_type", 1);
			values.put("path", path);
			values.put("message", file.getName());
			values.put("html_message", TextUtils.htmlEncode(file.getName()));
			values.put("transfer_status", 0);
			// The new row's id is the last segment of the URI the provider returns.
			rowId = Long.parseLong(contentResolver.insert(ChatProvider.chatUri, values)
					.getLastPathSegment());
		}
		// The address book learns the row id here, and its outcome later from storeTransferStatus.
		if (id == ChatSession.SHARE) {
			shareIds.add(rowId);
			Intent intent = new Intent("com.zalvitec.android.addressbook.SHARE_FILE_ID");
			intent.putExtra("id", rowId);
			broadcast(intent);
		}
		List<String> recipients = new ArrayList<String>();
		// Nothing is sent while signed out or when the path is not a regular file; both cases end
		// as a failed row.
		if (isAuthenticated() && file.isFile()) {
			if (group) {
				for (String member : getMembers(room)) {
					// In a room, every stored member but oneself who is online gets the file;
					// offline members are skipped, not queued.
					String full = member.equals(ownJid()) ? null : onlineJid(member);
					if (full != null) {
						recipients.add(full);
					}
				}
			} else {
				String full = onlineJid(to);
				if (full != null) {
					recipients.add(full);
				}
			}
		}
		// With no recipient online, the row is marked failed straight away.
		if (recipients.isEmpty()) {
			notifyTransferFailed(rowId, path);
			return;
		}
		ChatHandler chat = null;
		if (group) {
			chat = activeChats.get(room);
			if (chat == null) {
				chat = new ChatHandler(this, room, null);
				activeChats.put(room, chat);
			}
			// The room handler now reports this send's events under rowId.
			chat.startSend(rowId, path);
		}
		// One TransferTask per recipient, created in recipient order, so task i goes to
		// recipients.get(i).
		TransferState state = new TransferState(this, rowId, file, recipients.size(), chat);
		activeTransfers.put(rowId, state);
		PartitionInfo info = new PartitionInfo(file.getName(), file.length());
		String streamId = group ? room + "/" + rowId : "";
		for (int i = 0; i < recipients.size(); i++) {
			state.getTasks().add(new TransferTask(this, state, streamId, info, i));
		}
		if (group) {
			List<String> bare = new ArrayList<String>();
			for (String recipient : recipients) {
				bare.add(StringUtils.parseBareAddress(recipient));
			}
			// Command 1 first tells the chat screen which bare ids the group send goes to.
			notifyGroupProgress(rowId, null, 0.0F, 1, TextUtils.join(",", bare));
			// Room sends are driven by a FileSendThread, one-to-one sends watched by a
			// ProgressMonitorThread; either starts before the partition threads.
			state.sendThread = new FileSendThread(this, path, state);
			state.sendThread.start();
		} else {
			new ProgressMonitorThread(this, state).start();
		}
		// The partition threads start last, once every task exists.
		for (int i = 0; i < recipients.size(); i++) {
			TransferTask task = state.getTasks().get(i);
			task.thread = new PartitionTransferThread(task, recipients.get(i));
			task.thread.start();
		}
	}

	/**
	 * Withdraws a message (chat row id): type 0, an own file, stops its send; type 1, a received
	 * file, refuses it or stops its download.
	 */
	void withdrawMessage(long id, int type, String room, String to) {
		if (type == 0) {
			TransferState state = activeTransfers.get(id);
			if (state != null) {
				state.cancel();
			}
		} else {
			boolean waiting;
			// The check runs under the offers lock. answerFile removes the offer again under that
			// lock, so an offer answered in between is just skipped there.
			synchronized (incomingRequests) {
				waiting = incomingRequests.containsKey(id);
			}
			if (waiting) {
				answerFile(id, false);
			} else {
				IncomingFileTransfer transfer = incomingTransfers.get(id);
				if (transfer != null) {
					transfer.cancel();
				}
			}
		}
	}

	private final FileTransferListener fileListener = new FileTransferListener() {
		/**
		 * Stores a file offer as a waiting message; an offer made in a room carries the room and
		 * the sender's message id as its description.
		 */
		public void fileTransferRequest(FileTransferRequest request) {
			String from = request.getRequestor();
			String sender = StringUtils.parseBareAddress(from);
			String description = request.getDescription();
			String room = null;
			long remoteId = 0L;
			if (description != null && description.lastIndexOf('/') > 0) {
				String candidate = description.substring(0, description.lastIndexOf('/'));
				if (isRoom(candidate)) {
					room = candidate;
					try {
						remoteId = Long.parseLong(description.substring(description.lastIndexOf('/') + 1));
					} catch (NumberFormatException e) {
					}
				}
			}
			ContentValues values = new ContentValues();
			values.put("user", ownJid());
			values.put("jid", sender);
			if (room != null) {
				values.put("group_chat", room);
			}
			values.put("from_me", 0);
			values.put("read", 0);
			values.put("chat_type", 1);
			// waiting 1 marks an offer not yet answered; answerFile and ChatHandler.leave reset
			// it.
			values.put("waiting", 1);
			values.put("path", request.getFileName());
			values.put("message", request.getFileName());
			values.put("html_message", TextUtils.htmlEncode(request.getFileName()));
			long id = Long.parseLong(contentResolver.insert(ChatProvider.chatUri, values)
					.getLastPathSegment());
			// Stored under the offers lock that answerFile, withdrawMessage and ChatHandler.leave
			// share.
			synchronized (incomingRequests) {
				incomingRequests.put(id, request);
			}
			if (room != null) {
				// Room offers are also filed by sender, room and the sender's id, which
				// answerFile, ChatHandler.leave and sendReply use.
				List<Long> offers = pendingInvites.get(sender);
				if (offers == null) {
					offers = Collections.synchronizedList(new ArrayList<Long>());
					pendingInvites.put(sender, offers);
				}
				offers.add(id);
				invitationRooms.put(id, room);
				offerIds.put(id, remoteId);
				// A room offer reaches the listener as a room message from room/encoded-nick, the
				// same form handleMessage passes for room texts.
				listener.onGroupMessage(Message.Type.groupchat, String.valueOf(id),
						room + "/" + encodeNick(from), request.getFileName());
			} else {
				listener.onMessage(Message.Type.chat, String.valueOf(id), from, request.getFileName());
			}
		}
	};

	/**
	 * Answers a waiting file offer (chat row id): accepted files are downloaded with progress
	 * broadcasts, refused ones are marked failed.
	 */
	void answerFile(final long id, boolean accept) {
		final FileTransferRequest request;
		synchronized (incomingRequests) {
			// The offer is removed under the lock, so only one caller ever answers it; a second
			// call, or an unknown id, returns here.
			request = incomingRequests.remove(id);
		}
		if (request == null) {
			return;
		}
		invitationRooms.remove(id);
		// The id is dropped from every sender's list, because the sender is not kept with the row
		// id.
		for (List<Long> offers : pendingInvites.values()) {
			offers.remove(Long.valueOf(id));
		}
		final Uri row = ChatProvider.chatUri.buildUpon().appendPath(String.valueOf(id)).build();
		ContentValues values = new ContentValues();
		values.put("waiting", 0);
		if (!accept) {
			values.put("transfer_status", -1);
			contentResolver.update(row, values, null, null);
			worker.execute(new Runnable() {
				public void run() {
					// The reject goes out on the worker after the row already shows failed.
					request.reject();
				}
			});
			return;
		}
		// A name already taken gets a counter (see uniqueFile); the final path is stored before
		// the download starts.
		final File target = uniqueFile(receiveDirectory(), request.getFileName());
		values.put("path", target.getAbsolutePath());
		contentResolver.update(row, values, null, null);
		// Each download has its own thread, so a long transfer never holds up the worker.
		new Thread("receive-" + id) {
			public void run() {
				IncomingFileTransfer transfer = request.accept();
				incomingTransfers.put(id, transfer);
				try {
					transfer.recieveFile(target);
					// Polls every 200 ms, broadcasting Smack's progress fraction from 0 to 1.
					while (!transfer.isDone()) {
						notifyTransferProgress(id, 1, "progress change", (float) transfer.getProgress(),
								target.getAbsolutePath());
						Thread.sleep(200L);
					}
				} catch (Exception e) {
					log("receive " + id + ": " + e);
				}
				incomingTransfers.remove(id);
				// Only Smack's complete status counts as success; every other end stores and
				// broadcasts -1.
				boolean ok = transfer.getStatus() == FileTransfer.Status.complete;
				ContentValues done = new ContentValues();
				done.put("transfer_status", ok ? 1 : -1);
				contentResolver.update(row, done, null, null);
				Intent intent = new Intent(ACTION_PREFIX + "FILE_TRANSFER_COMPLETED");
				intent.putExtra("status", ok ? 1 : -1);
				intent.putExtra("path", target.getAbsolutePath());
				intent.putExtra("type", 1);
				intent.putExtra("id", id);
				broadcast(intent);
			}
		}.start();
	}

	private static File uniqueFile(File dir, String name) {
		File file = new File(dir, name);
		int n = 1;
		while (file.exists()) {
			// E.g. with a.txt and a(1).txt present, a.txt becomes a(2).txt. A name with no dot
			// past its first character gets the counter at the end: notes gives notes(1), .rc
			// gives .rc(1).
			int dot = name.lastIndexOf('.');
			file = new File(dir, dot > 0 ? name.substring(0, dot) + "(" + n + ")" + name.substring(dot)
					: name + "(" + n + ")");
			n++;
		}
		return file;
	}

	/* ---------------------------------------------------------------- broadcasts */

	private void broadcast(Intent intent) {
		// Limited to this app's package, so these broadcasts reach only its own receivers.
		intent.setPackage(context.getPackageName());
		context.sendBroadcast(intent);
	}

	/**
	 * type 1 is a download (from answerFile), type 0 a send (from notifyFileProgress).
	 */
	void notifyTransferProgress(long id, int type, String status, float progress, String path) {
		Intent intent = new Intent(ACTION_PREFIX + "FILE_TRANSFER_CHANGE");
		intent.putExtra("progress", progress);
		intent.putExtra("path", path);
		intent.putExtra("id", id);
		intent.putExtra("type", type);
		broadcast(intent);
	}

	void notifyFileProgress(long id, String fileName, float progress, String jid) {
		// Progress of an own send; fileName goes out as the path extra.
		notifyTransferProgress(id, 0, "progress change", progress, fileName);
	}

	/**
	 * The file of the chat row was sent.
	 */
	void notifyTransferResult(String path, String status, long id) {
		log(path + ": " + status);
		// The status text only goes to the log; the row always stores 1, and a share always
		// reports 1.
		storeTransferStatus(id, path, 1, 1);
	}

	/**
	 * The file of the chat row could not be sent (refused, cancelled or no recipient online).
	 */
	void notifyTransferFailed(long id, String path) {
		// Drops the running send first, so withdrawMessage no longer finds it.
		activeTransfers.remove(id);
		storeTransferStatus(id, path, -1, 0);
	}

	/**
	 * Stores the transfer status of the chat row (1 sent, -1 failed) and tells the chat screen,
	 * and for a shared file the address book (its status 1 sent, 0 failed).
	 */
	private void storeTransferStatus(long id, String path, int status, int shareStatus) {
		ContentValues values = new ContentValues();
		values.put("transfer_status", status);
		contentResolver.update(ChatProvider.chatUri.buildUpon().appendPath(String.valueOf(id)).build(),
				values, null, null);
		Intent intent = new Intent(ACTION_PREFIX + "FILE_TRANSFER_COMPLETED");
		intent.putExtra("status", status);
		intent.putExtra("path", path);
		intent.putExtra("type", 0);
		intent.putExtra("id", id);
		broadcast(intent);
		// remove also tells whether the row was a share, so the address book hears of its outcome
		// once.
		if (shareIds.remove(id)) {
			Intent share = new Intent("com.zalvitec.android.addressbook.SHARE_FILE_STATUS");
			share.putExtra("status", shareStatus);
			share.putExtra("id", id);
			broadcast(share);
		}
	}

	void notifyRecipientStatus(String jid, String status, long id) {
		Intent intent = new Intent(ACTION_PREFIX + "NOTICE_SEND_FILE_STATUS");
		// Full ids are cut to bare ones, e.g. user@host/dubuMobIMC becomes user@host.
		intent.putExtra("jid", StringUtils.parseBareAddress(jid));
		intent.putExtra("status", status);
		intent.putExtra("id", id);
		broadcast(intent);
	}

	/**
	 * Command 1 sets the members a group send goes to (sendList), command 2 the progress of one.
	 */
	void notifyGroupProgress(long id, String jid, float progress, int command, String sendList) {
		Intent intent = new Intent(ACTION_PREFIX + "SEND_GROUP_FILE");
		// jid may be null for command 1, which names its recipients in sendList instead.
		intent.putExtra("jid", jid != null ? StringUtils.parseBareAddress(jid) : null);
		intent.putExtra("progress", progress);
		intent.putExtra("messageId", id);
		intent.putExtra("command", command);
		intent.putExtra("sendList", sendList);
		broadcast(intent);
	}

	/* ---------------------------------------------------------------- mail notice */

	/**
	 * Shows the new-mail notice that a push message announced: count new mails for accountUser.
	 */
	public void showNotification(String userName, String accountUser, String count) {
		// Tapping the notice opens LoginActivity, clearing any activities above it in its task.
		Intent open = new Intent(context, LoginActivity.class);
		open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, open,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		String title = context.getString(R.string.mail_notification_title);
		Notification notification = new Notification.Builder(context)
				.setSmallIcon(R.drawable.notify_mail)
				.setContentTitle(title)
				.setContentText(accountUser + ": " + count)
				.setTicker(title)
				.setContentIntent(contentIntent)
				.setAutoCancel(true)
				.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE)
				.build();
		NotificationManager manager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// The id is fixed, so each new notice replaces the previous one instead of stacking.
		manager.notify(12345, notification);
	}
}
