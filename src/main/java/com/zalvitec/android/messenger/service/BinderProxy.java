/*
 * Base for hand-written binder client proxies. start() opens a request parcel with the interface
 * token, the subclass writes the arguments, and call() transacts it and returns the reply, already
 * past its exception header.
 */
package com.zalvitec.android.messenger.service;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * What the client sides of the messenger's binder interfaces share: the remote binder, and one
 * transaction that starts with the interface token.
 */
abstract class BinderProxy {
	private final String descriptor;
	protected final IBinder remote;

	BinderProxy(String descriptor, IBinder remote) {
		this.descriptor = descriptor;
		this.remote = remote;
	}

	public IBinder asBinder() {
		return remote;
	}

	/** A parcel with the interface token written, for the arguments of one call. */
	protected Parcel start() {
		Parcel data = Parcel.obtain();
		data.writeInterfaceToken(descriptor);
		return data;
	}

	/**
	 * Sends one transaction; the reply has already passed readException when it is returned.
	 */
	protected Parcel call(int code, Parcel data) throws RemoteException {
		// The request parcel is always recycled here, and the reply only when the call fails. On
		// success the caller owns the reply and must recycle it after reading.
		Parcel reply = Parcel.obtain();
		try {
			remote.transact(code, data, reply, 0);
			reply.readException();
		} catch (RemoteException e) {
			reply.recycle();
			throw e;
		} catch (RuntimeException e) {
			reply.recycle();
			throw e;
		} finally {
			data.recycle();
		}
		return reply;
	}
}
