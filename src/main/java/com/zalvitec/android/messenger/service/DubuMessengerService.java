/*
 * Android service that runs the messenger's XMPP session. onCreate builds the NotificationService
 * held in smackable, the shared binder and the reconnect alarm. Start commands post their work to
 * the main thread, and connect runs the sign-in on a ConnectThread of its own. handleConnected,
 * handleConnectionFailed and handleDisconnected keep the connected flag up to date, plan a
 * reconnect while connectionDemanded is set, and tell the roster callbacks. A bind whose data
 * names a chat marks that chat open in activeChats until the matching unbind.
 */
package com.zalvitec.android.messenger.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.util.Log;

import com.zalvitec.android.bizbean.mail.AccountInfo;
import com.zalvitec.android.messenger.DubuMessengerApplication;
import com.zalvitec.android.messenger.XmppRosterCallback;
import com.zalvitec.android.messenger.data.DataManager;
import com.zalvitec.android.messenger.exception.MessengerChainedException;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.util.StringUtils;

/**
 * The messenger's background service. It keeps the account signed in to the XMPP server while a
 * connection is wanted (started with action "reconnect", or asked through the roster binder),
 * reconnects by an alarm after a failure, and turns incoming messages into notifications. Every
 * bind gets the same binder, which serves the chat and the roster interfaces; the chat a screen
 * binds for (the intent's data) counts as open until it unbinds, and raises no notification.
 */
public class DubuMessengerService extends GenericService implements NotificationService.DataListener {
	private static final String TAG = "DubuMessengerService";
	private static final String RECONNECT_ALARM = "com.zalvitec.android.messenger.RECONNECT_ALARM";
	/**
	 * First reconnect delay of 10 s. scheduleReconnect doubles it after each failure up to
	 * RECONNECT_MAX_DELAY, so the waits run 10, 20, 40, 80, 160, 300, 300 s.
	 */
	private static final int RECONNECT_DELAY = 10000;
	private static final int RECONNECT_MAX_DELAY = 5 * 60000;

	/**
	 * Set while the user wants to be online; failures and disconnects plan a reconnect only while
	 * it is set. It is atomic because binder threads set it too, through login.
	 */
	final AtomicBoolean connectionDemanded = new AtomicBoolean(false);
	/**
	 * Whether the session is up as far as this service knows; it feeds the loaded flag of the
	 * roster callbacks.
	 */
	final AtomicBoolean connected = new AtomicBoolean(false);
	/**
	 * Set by a "reconnect" start command and by login, and cleared when the system restarts the
	 * service with a null intent.
	 */
	boolean forceReconnect;
	/**
	 * While set, connect starts no second sign-in thread.
	 */
	Thread connectingThread;
	NotificationService smackable;
	String userName;
	/** The account's domain with its "@". */
	String userDomain;
	/**
	 * Roster callbacks of the screens. RemoteCallbackList drops dead binders and needs the
	 * begin/finish pairing used in notifyRosterChanged.
	 */
	final RemoteCallbackList<XmppRosterCallback> rosterCallbacks = new RemoteCallbackList<XmppRosterCallback>();
	/** Bare Jabber ids and room ids of the chats open on screen. */
	final Collection<String> activeChats = Collections.synchronizedSet(new HashSet<String>());

	private MessengerServiceStub binder;
	private Handler mainHandler;
	private ReconnectAlarmReceiver reconnectReceiver;
	private PendingIntent reconnectIntent;
	/**
	 * Reconnect wait in ms for the next failure; handleConnected resets it.
	 */
	private int reconnectDelay = RECONNECT_DELAY;

	@Override
	public void onCreate() {
		super.onCreate();
		// Created in onCreate, so it posts to the main thread the service runs on.
		mainHandler = new Handler();
		smackable = new NotificationService(this, new DefaultSmackListener(this), this);
		binder = new MessengerServiceStub(this);
		reconnectReceiver = new ReconnectAlarmReceiver(this);
		// Not exported, and the alarm intent names this package, so only this app's reconnect
		// broadcast reaches the receiver.
		registerReceiver(reconnectReceiver, new IntentFilter(RECONNECT_ALARM), Context.RECEIVER_NOT_EXPORTED);
		// FLAG_UPDATE_CURRENT keeps one PendingIntent for the action. Setting an alarm again with
		// it replaces the pending one, and cancelReconnect cancels it by the same intent.
		reconnectIntent = PendingIntent.getBroadcast(this, 0,
				new Intent(RECONNECT_ALARM).setPackage(getPackageName()),
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		// Without an account the service still starts; the exception is only logged, and userName
		// and userDomain stay null.
		try {
			initConnection();
		} catch (MessengerChainedException e) {
			logInfo("no account yet: " + e.getMessage());
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		int result = super.onStartCommand(intent, flags, startId);
		// A null intent is the system restarting the sticky service: the connection is wanted
		// again.
		if (intent == null || "reconnect".equals(intent.getAction())) {
			// True for an explicit "reconnect" start, false for a system restart.
			forceReconnect = intent != null;
			mainHandler.post(new StartRunnable(this));
		}
		return result;
	}

	@Override
	public IBinder onBind(Intent intent) {
		super.onBind(intent);
		// Every bind returns the same binder; the intent data only updates the open chats.
		chatOpened(intent);
		return binder;
	}

	@Override
	public void onRebind(Intent intent) {
		super.onRebind(intent);
		chatOpened(intent);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		super.onUnbind(intent);
		// Removes the same bare address that chatOpened added, so a chat screen's bind and unbind
		// must carry the same data.
		if (intent.getData() != null) {
			activeChats.remove(StringUtils.parseBareAddress(intent.getData().toString()));
		}
		// onRebind then tells of the next bind with the same intent.
		return true;
	}

	private void chatOpened(Intent intent) {
		// Data "url" is never counted as an open chat. Any other data, e.g. "user@host/res", is
		// stored as its bare address "user@host".
		if (intent.getData() != null && !"url".equals(intent.getData().toString())) {
			activeChats.add(StringUtils.parseBareAddress(intent.getData().toString()));
		}
	}

	@Override
	public void onDestroy() {
		// Posted rather than run, so the shutdown happens on the main thread after onDestroy has
		// returned.
		mainHandler.post(new ShutdownRunnable(this));
		unregisterReceiver(reconnectReceiver);
		// kill unregisters every callback, so no broadcast reaches a screen after destroy.
		rosterCallbacks.kill();
		super.onDestroy();
	}

	void logDebug(String message) {
		Log.d(TAG, message);
	}

	void logInfo(String message) {
		Log.i(TAG, message);
	}

	/* ---------------------------------------------------------------- connection */

	void performStart() {
		// The connection is marked wanted before connecting, so a failure of this very attempt
		// already schedules a reconnect.
		connectionDemanded.set(true);
		connect();
	}

	void performStop() {
		connectionDemanded.set(false);
		// Demand is off and the alarm cancelled before the disconnect, so a handleDisconnected
		// reached during the shutdown schedules nothing.
		cancelReconnect();
		smackable.requestDisconnect();
		connected.set(false);
		notifyRosterChanged();
	}

	void performShutdown() {
		performStop();
	}

	void connect() {
		// A second request while a sign-in runs is dropped, not queued.
		if (connectingThread != null) {
			logInfo("connect: already connecting");
			return;
		}
		connectingThread = new ConnectThread(this);
		connectingThread.start();
	}

	boolean isConnecting() {
		return connectingThread != null;
	}

	void disconnect() {
		mainHandler.post(new StopRunnable(this));
	}

	/**
	 * Takes the account to sign in with from the application's current account into the
	 * messenger settings.
	 */
	void initConnection() throws MessengerChainedException {
		DataManager dm = DubuMessengerApplication.getDataManager(this);
		AccountInfo account = DubuMessengerApplication.getMessengerInstance().getAccount();
		// The app's account replaces the stored one when the user name differs or no password is
		// stored yet; a matching name with a stored password keeps that password.
		if (account != null && account.getUserName() != null
				&& (!account.getUserName().equals(dm.ownUser) || dm.password == null)) {
			dm.password = account.getPassword();
			dm.setUserName(account.getUserName());
		}
		if (dm.ownUser == null || dm.ownUser.indexOf('@') < 0 || dm.password == null) {
			throw new MessengerChainedException("No messenger account is set");
		}
		userName = StringUtils.parseName(dm.ownUser);
		userDomain = "@" + StringUtils.parseServer(dm.ownUser);
	}

	void handleConnected() {
		connected.set(true);
		// A success resets the backoff, so the next failure waits 10 s again.
		reconnectDelay = RECONNECT_DELAY;
		cancelReconnect();
		logInfo("connected as " + userName + userDomain);
		notifyRosterChanged();
	}

	void handleAuthenticated() {
		connected.set(true);
		notifyRosterChanged();
	}

	void handleConnectionFailed(String reason) {
		connected.set(false);
		logInfo("connection failed: " + reason);
		if (connectionDemanded.get()) {
			scheduleReconnect();
		}
		notifyRosterChanged();
	}

	void handleDisconnected() {
		connected.set(false);
		if (connectionDemanded.get()) {
			scheduleReconnect();
		}
		notifyRosterChanged();
	}

	/**
	 * The reconnect alarm fires after a delay that doubles with each failure, up to five minutes.
	 */
	private void scheduleReconnect() {
		AlarmManager alarms = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		// RTC_WAKEUP wakes the device for the alarm. Because the same PendingIntent is reused,
		// this replaces any earlier reconnect alarm, and at most one is ever pending.
		alarms.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + reconnectDelay, reconnectIntent);
		logInfo("reconnect in " + reconnectDelay + " ms");
		// Sets the wait for the next failure; e.g. 160000 doubles to 320000 and is capped to
		// 300000.
		reconnectDelay = Math.min(reconnectDelay * 2, RECONNECT_MAX_DELAY);
	}

	private void cancelReconnect() {
		((AlarmManager) getSystemService(Context.ALARM_SERVICE)).cancel(reconnectIntent);
	}

	/* ---------------------------------------------------------------- reports */

	void reportError(String message) {
		// Posted, so the error report runs on the main thread whatever thread failed.
		mainHandler.post(new ServiceTaskRunnable(this, message));
	}

	void displayMessage(String message) {
		showToast(message);
	}

	/**
	 * Tells every registered screen that the roster changed, and whether it is loaded.
	 */
	synchronized void notifyRosterChanged() {
		// loaded needs both a synced roster and a live session; the first callback argument is
		// always true.
		boolean loaded = smackable != null && smackable.rosterLoaded && connected.get();
		// RemoteCallbackList allows one broadcast at a time and beginBroadcast must pair with
		// finishBroadcast, which is why the method is synchronized.
		int n = rosterCallbacks.beginBroadcast();
		for (int i = 0; i < n; i++) {
			try {
				rosterCallbacks.getBroadcastItem(i).onRosterUpdated(true, loaded);
			} catch (RemoteException e) {
				logInfo("roster callback gone: " + e);
			}
		}
		rosterCallbacks.finishBroadcast();
	}

	public void refresh() {
		notifyRosterChanged();
	}

	/**
	 * Rereads the notification settings the incoming message is checked against.
	 */
	void refreshNotifications() {
		loadSettings();
	}

	void notifyMessage(Message.Type type, String from, String userName, String message, boolean notify) {
		handleIncomingMessage(type, from, userName, message, notify);
	}
}
