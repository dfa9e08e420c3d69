/*
 * Turns chat-service requests (login, rooms, contacts, messages, read state) into binder
 * transactions for a service in another process. Each method writes its arguments into a parcel
 * from start() and sends it through call() with a transaction code from XMPPChatServiceStub. The
 * reply is read if there is a result and always recycled before returning. The other side reads
 * arguments strictly by position and type, so any change to a write order has to be matched there.
 */
package com.zalvitec.android.messenger.service;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Client side of IXMPPChatService for a binder of another process. The transaction codes and the
 * order of the written arguments are those XMPPChatServiceStub reads.
 */
class XMPPChatServiceProxy extends BinderProxy implements IXMPPChatService {
	/**
	 * Passed to BinderProxy for every transaction, so it has to be the same string the stub side
	 * uses for this interface.
	 */
	private static final String DESCRIPTOR = "com.zalvitec.android.messenger.service.IXMPPChatService";

	XMPPChatServiceProxy(IBinder remote) {
		super(DESCRIPTOR, remote);
	}

	/**
	 * Shared by every call that takes exactly two strings: a is written before b, and the reply is
	 * recycled unread.
	 */
	private void twoStrings(int code, String a, String b) throws RemoteException {
		Parcel data = start();
		data.writeString(a);
		data.writeString(b);
		call(code, data).recycle();
	}

	/**
	 * The password is written first and the account second; both are strings, so reversing them
	 * would not fail, only mix them up.
	 */
	public void login(String passwd, String account) throws RemoteException {
		twoStrings(XMPPChatServiceStub.TRANSACTION_login, passwd, account);
	}

	public boolean isConnected() throws RemoteException {
		Parcel reply = call(XMPPChatServiceStub.TRANSACTION_isConnected, start());
		// The boolean travels as an int, where any nonzero value means connected.
		boolean result = reply.readInt() != 0;
		reply.recycle();
		return result;
	}

	public void disconnectFrom(String account) throws RemoteException {
		Parcel data = start();
		data.writeString(account);
		call(XMPPChatServiceStub.TRANSACTION_disconnectFrom, data).recycle();
	}

	public void joinRoom(String user, String room) throws RemoteException {
		twoStrings(XMPPChatServiceStub.TRANSACTION_joinRoom, user, room);
	}

	public void removeContact(String id, String account) throws RemoteException {
		twoStrings(XMPPChatServiceStub.TRANSACTION_removeContact, id, account);
	}

	public void addContact(String id, String account) throws RemoteException {
		twoStrings(XMPPChatServiceStub.TRANSACTION_addContact, id, account);
	}

	public void inviteUser(String account, String room) throws RemoteException {
		twoStrings(XMPPChatServiceStub.TRANSACTION_inviteUser, account, room);
	}

	/**
	 * Two strings followed by a long; the other side has to read them with the same types in the
	 * same order, or every value after the first mismatch is wrong.
	 */
	public void sendMessage(String room, String user, long time) throws RemoteException {
		Parcel data = start();
		data.writeString(room);
		data.writeString(user);
		data.writeLong(time);
		call(XMPPChatServiceStub.TRANSACTION_sendMessage, data).recycle();
	}

	public void setStatusById(long id, int status) throws RemoteException {
		Parcel data = start();
		data.writeLong(id);
		data.writeInt(status);
		call(XMPPChatServiceStub.TRANSACTION_setStatusById, data).recycle();
	}

	/**
	 * writeStringArray writes the length before the items, and a null array is written as length
	 * -1, which reads back as null.
	 */
	public void markMessagesRead(String where, String[] args) throws RemoteException {
		Parcel data = start();
		data.writeString(where);
		data.writeStringArray(args);
		call(XMPPChatServiceStub.TRANSACTION_markMessagesRead, data).recycle();
	}

	public void renameContact(String id, String newId) throws RemoteException {
		twoStrings(XMPPChatServiceStub.TRANSACTION_renameContact, id, newId);
	}

	public void leaveRoom(String room, String nickname) throws RemoteException {
		twoStrings(XMPPChatServiceStub.TRANSACTION_leaveRoom, room, nickname);
	}

	/**
	 * Order on the wire is long, int, string, string.
	 */
	public void sendMessageById(long id, int type, String from, String toJID) throws RemoteException {
		Parcel data = start();
		data.writeLong(id);
		data.writeInt(type);
		data.writeString(from);
		data.writeString(toJID);
		call(XMPPChatServiceStub.TRANSACTION_sendMessageById, data).recycle();
	}
}
