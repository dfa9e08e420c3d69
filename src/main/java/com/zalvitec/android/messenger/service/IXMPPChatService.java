/*
 * Declares the chat operations a client invokes across a binder: connecting and disconnecting
 * accounts, room membership, contact changes, sending messages and updating message status or read
 * state. Every method throws RemoteException because calls may cross processes, and
 * XMPPChatServiceStub dispatches them on the service side.
 */
package com.zalvitec.android.messenger.service;

import android.os.IInterface;
import android.os.RemoteException;

public interface IXMPPChatService extends IInterface {
	/**
	 * The password comes before the account, the reverse of how the other account-taking methods
	 * order their arguments.
	 */
	public void login(String passwd, String account) throws RemoteException;
	public boolean isConnected() throws RemoteException;
	public void disconnectFrom(String account) throws RemoteException;
	public void joinRoom(String user, String room) throws RemoteException;
	public void removeContact(String id, String account) throws RemoteException;
	public void addContact(String id, String account) throws RemoteException;
	public void inviteUser(String account, String room) throws RemoteException;
	public void sendMessage(String room, String user, long time) throws RemoteException;
	public void setStatusById(long id, int status) throws RemoteException;
	public void markMessagesRead(String where, String[] args) throws RemoteException;
	public void renameContact(String id, String newId) throws RemoteException;
	public void leaveRoom(String room, String nickname) throws RemoteException;
	public void sendMessageById(long id, int type, String from, String toJID) throws RemoteException;
}
