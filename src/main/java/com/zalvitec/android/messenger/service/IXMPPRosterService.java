/*
 * Declares the roster operations a client invokes across a binder: connection state and account
 * name queries, roster refresh and reset, group creation, renaming, moving and removal by path,
 * and registration of XmppRosterCallback listeners. XMPPRosterServiceStub decodes incoming
 * transactions and calls these methods on the service side.
 */
package com.zalvitec.android.messenger.service;

import android.os.IInterface;
import android.os.RemoteException;

import com.zalvitec.android.messenger.XmppRosterCallback;

public interface IXMPPRosterService extends IInterface {
	public int getConnectionState() throws RemoteException;

	public String getAccountName() throws RemoteException;

	public void refreshRoster() throws RemoteException;

	public void disconnect() throws RemoteException;

	public void resetRoster() throws RemoteException;

	/**
	 * The three strings cross the binder in the order id, group, newName.
	 */
	public void addContactToGroup(String id, String group, String newName)throws RemoteException;

	public void refreshGroup(String path) throws RemoteException;

	public void moveContact(String id, String path) throws RemoteException;

	public void removeGroup(String path) throws RemoteException;

	public void deleteGroup(String path) throws RemoteException;

	public void renameGroup(String path, String name) throws RemoteException;

	public void addGroup(String path, String name) throws RemoteException;
	
	public void registerCallback (final XmppRosterCallback cb) throws RemoteException;
	
	public void unregisterCallback (final XmppRosterCallback cb) throws RemoteException;
}
