/*
 * Receiving side of the roster callback: a Binder that decodes incoming transactions and calls the
 * abstract onRosterUpdated. asInterface returns the local object when the binder is in this
 * process and wraps any other binder in XmppRosterCallbackProxy. Both sides must use the same
 * descriptor string and transaction code.
 */
package com.zalvitec.android.messenger;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class XmppRosterCallbackStub extends Binder implements XmppRosterCallback {
    /**
     * Construct the stub at attach it to the interface.
     */
    public XmppRosterCallbackStub()
    {
        // Registering under the descriptor lets queryLocalInterface return this object to
        // same-process callers.
        this.attachInterface(this, "com.zalvitec.android.messenger.IXMPPRosterCallback");
    }
    
    /**
     * Cast an IBinder object into an XmppRosterCallback
     * interface, generating a proxy if needed.
     */
    public static XmppRosterCallback asInterface(IBinder obj) {
        // A null binder maps to a null callback.
        if ((obj == null)) {
            return null;
        }
        IInterface iin = obj.queryLocalInterface("com.zalvitec.android.messenger.IXMPPRosterCallback");
        if (((iin != null) && (iin instanceof XmppRosterCallback))) {
            return ((XmppRosterCallback) iin);
        }
        return new XmppRosterCallbackProxy(obj);
    }

    @Override
    public IBinder asBinder() {
        return this;
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
    	boolean handled = true;
        switch (code) {
        case INTERFACE_TRANSACTION:
        {
            // INTERFACE_TRANSACTION asks for the descriptor, which the reply carries.
            reply.writeString("com.zalvitec.android.messenger.IXMPPRosterCallback");
            return true;
        }
        case TRANSACTION_onRosterUpdated:
        {
        	handled = true;
            // enforceInterface checks the token the proxy wrote first.
            data.enforceInterface("com.zalvitec.android.messenger.IXMPPRosterCallback");
            // The ints are read in the order the proxy wrote them, changed then loaded, and any
            // non-zero value counts as true.
            this.onRosterUpdated(0 != data.readInt(), 0 != data.readInt());
            reply.writeNoException();
            break;
        }
        default:
        {
            // Unknown codes fall through to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }
        }
        
        return handled;
    }

    /**
     * The code the proxy sends for onRosterUpdated.
     */
    static final int TRANSACTION_onRosterUpdated = (IBinder.FIRST_CALL_TRANSACTION + 0);
}
