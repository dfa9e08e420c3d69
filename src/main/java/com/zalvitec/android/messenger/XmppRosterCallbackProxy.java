/*
 * Client-side proxy that sends onRosterUpdated calls across a Binder. It writes the interface
 * token and both flags as ints 1 or 0, makes a synchronous transaction, and rethrows any exception
 * the remote side reported.
 */
package com.zalvitec.android.messenger;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

class XmppRosterCallbackProxy implements XmppRosterCallback {
    private IBinder binder;

    XmppRosterCallbackProxy(IBinder remote) {
        binder = remote;
    }

    @Override
    public IBinder asBinder() {
        return binder;
    }

    @Override
    public void onRosterUpdated(final boolean isRosterChanged, final boolean isRosterLoaded) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        
        try {
            data.writeInterfaceToken("com.zalvitec.android.messenger.IXMPPRosterCallback");
            data.writeInt((isRosterChanged) ? 1 : 0);
            data.writeInt((isRosterLoaded) ? 1 : 0);
            // Flags 0 make the call wait for the reply.
            binder.transact(XmppRosterCallbackStub.TRANSACTION_onRosterUpdated, data, reply, 0);
            reply.readException();
        } finally {
            // Both parcels are recycled in finally, even when the transaction throws.
            reply.recycle();
            data.recycle();
        }
    }
}
