/*
 * Turns roster requests (connection state, account name, group and contact edits, callback
 * registration) into binder transactions for a service in another process. Every method takes a
 * fresh data parcel from start(), writes its arguments, and passes the parcel to call() with a
 * transaction code from XMPPRosterServiceStub. call() returns the reply parcel, which this class
 * owns: it reads the reply first and then recycles it, so no reply outlives the method that asked
 * for it.
 */
package com.zalvitec.android.messenger.service;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.zalvitec.android.messenger.XmppRosterCallback;

/**
 * Client side of IXMPPRosterService for a binder of another process. Each call writes the
 * interface token and its arguments in the order XMPPRosterServiceStub reads them.
 */
class RosterServiceProxy extends BinderProxy implements IXMPPRosterService {
	/**
	 * Passed to BinderProxy for every transaction, so it has to be the same string the stub side
	 * uses for this interface.
	 */
	private static final String DESCRIPTOR = "com.zalvitec.android.messenger.service.IXMPPRosterService";

	RosterServiceProxy(IBinder remote) {
		super(DESCRIPTOR, remote);
	}

	/**
	 * For calls that return nothing, the reply is recycled unread, so the parcel goes back to the
	 * pool as soon as the call returns.
	 */
	private void callVoid(int code, Parcel data) throws RemoteException {
		call(code, data).recycle();
	}

	/**
	 * The int is read from the reply before the reply is recycled, because a recycled parcel may
	 * already be holding other data.
	 */
	public int getConnectionState() throws RemoteException {
		Parcel reply = call(XMPPRosterServiceStub.TRANSACTION_getConnectionState, start());
		int result = reply.readInt();
		reply.recycle();
		return result;
	}

	public String getAccountName() throws RemoteException {
		Parcel reply = call(XMPPRosterServiceStub.TRANSACTION_getAccountName, start());
		String result = reply.readString();
		reply.recycle();
		return result;
	}

	public void refreshRoster() throws RemoteException {
		callVoid(XMPPRosterServiceStub.TRANSACTION_refreshRoster, start());
	}

	public void disconnect() throws RemoteException {
		callVoid(XMPPRosterServiceStub.TRANSACTION_disconnect, start());
	}

	public void resetRoster() throws RemoteException {
		callVoid(XMPPRosterServiceStub.TRANSACTION_resetRoster, start());
	}

	/**
	 * The three strings are written in this order and read in the same order on the other side;
	 * since all three are strings, swapping two writes would not fail but would swap the
	 * arguments.
	 */
	public void addContactToGroup(String id, String group, String newName) throws RemoteException {
		Parcel data = start();
		data.writeString(id);
		data.writeString(group);
		data.writeString(newName);
		callVoid(XMPPRosterServiceStub.TRANSACTION_addContactToGroup, data);
	}

	public void refreshGroup(String path) throws RemoteException {
		Parcel data = start();
		data.writeString(path);
		callVoid(XMPPRosterServiceStub.TRANSACTION_refreshGroup, data);
	}

	public void moveContact(String id, String path) throws RemoteException {
		Parcel data = start();
		data.writeString(id);
		data.writeString(path);
		callVoid(XMPPRosterServiceStub.TRANSACTION_moveContact, data);
	}

	public void removeGroup(String path) throws RemoteException {
		Parcel data = start();
		data.writeString(path);
		callVoid(XMPPRosterServiceStub.TRANSACTION_removeGroup, data);
	}

	public void deleteGroup(String path) throws RemoteException {
		Parcel data = start();
		data.writeString(path);
		callVoid(XMPPRosterServiceStub.TRANSACTION_deleteGroup, data);
	}

	public void renameGroup(String path, String name) throws RemoteException {
		Parcel data = start();
		data.writeString(path);
		data.writeString(name);
		callVoid(XMPPRosterServiceStub.TRANSACTION_renameGroup, data);
	}

	public void addGroup(String path, String name) throws RemoteException {
		Parcel data = start();
		data.writeString(path);
		data.writeString(name);
		callVoid(XMPPRosterServiceStub.TRANSACTION_addGroup, data);
	}

	/**
	 * A null callback goes out as a null binder instead of failing here; otherwise the callback's
	 * binder travels, so the other process gets a reference back into this one.
	 */
	public void registerCallback(XmppRosterCallback cb) throws RemoteException {
		Parcel data = start();
		data.writeStrongBinder(cb != null ? cb.asBinder() : null);
		callVoid(XMPPRosterServiceStub.TRANSACTION_registerCallback, data);
	}

	/**
	 * Writes the binder exactly as registerCallback does, null included, so both calls carry the
	 * same reference for the same callback.
	 */
	public void unregisterCallback(XmppRosterCallback cb) throws RemoteException {
		Parcel data = start();
		data.writeStrongBinder(cb != null ? cb.asBinder() : null);
		callVoid(XMPPRosterServiceStub.TRANSACTION_unregisterCallback, data);
	}
}
