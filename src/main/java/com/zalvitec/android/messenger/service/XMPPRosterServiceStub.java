/*
 * Service-side binder for IXMPPRosterService: onTransact matches a transaction code, checks the
 * interface token, reads any string or binder arguments in order, calls the abstract method a
 * subclass supplies and writes a no-exception header followed by any return value. asInterface
 * hands out the local object in the same process and a RosterServiceProxy otherwise. Callback
 * registration turns the received binder back into an XmppRosterCallback before passing it on.
 */
package com.zalvitec.android.messenger.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.zalvitec.android.messenger.XmppRosterCallback;
import com.zalvitec.android.messenger.XmppRosterCallbackStub;

public abstract class XMPPRosterServiceStub extends Binder implements IXMPPRosterService {
    /**
     * Token both sides must share; enforceInterface rejects requests written with any other.
     */
    private static final String DESCRIPTOR = "com.zalvitec.android.messenger.service.IXMPPRosterService";
    
    /**
     * Codes run from FIRST_CALL_TRANSACTION + 0 to + 13 in interface order and must equal those
     * used by the sending side.
     */
    static final int TRANSACTION_getConnectionState = IBinder.FIRST_CALL_TRANSACTION + 0;
    static final int TRANSACTION_getAccountName = IBinder.FIRST_CALL_TRANSACTION + 1;
    static final int TRANSACTION_refreshRoster = IBinder.FIRST_CALL_TRANSACTION + 2;
    static final int TRANSACTION_disconnect = IBinder.FIRST_CALL_TRANSACTION + 3;
    static final int TRANSACTION_resetRoster = IBinder.FIRST_CALL_TRANSACTION + 4;
	static final int TRANSACTION_addContactToGroup = IBinder.FIRST_CALL_TRANSACTION + 5;
	static final int TRANSACTION_refreshGroup = IBinder.FIRST_CALL_TRANSACTION + 6;
	static final int TRANSACTION_moveContact = IBinder.FIRST_CALL_TRANSACTION + 7;
	static final int TRANSACTION_removeGroup = IBinder.FIRST_CALL_TRANSACTION + 8;
	static final int TRANSACTION_deleteGroup = IBinder.FIRST_CALL_TRANSACTION + 9;
	static final int TRANSACTION_renameGroup = IBinder.FIRST_CALL_TRANSACTION + 10;
	static final int TRANSACTION_addGroup = IBinder.FIRST_CALL_TRANSACTION + 11;
	static final int TRANSACTION_registerCallback = IBinder.FIRST_CALL_TRANSACTION + 12;
	static final int TRANSACTION_unregisterCallback = IBinder.FIRST_CALL_TRANSACTION + 13;	
    
    /**
     * Attaching under DESCRIPTOR lets queryLocalInterface return this object to callers in the
     * same process.
     */
    public XMPPRosterServiceStub() {
            this.attachInterface(this, DESCRIPTOR);
    }

    /**
     * Returns null for a null binder, the local implementation when one is attached, and otherwise
     * a proxy that marshals each call.
     */
    public static IXMPPRosterService asInterface(IBinder obj) {
        if (obj == null) {
            return null;
        }
        
        IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
        if (iin != null && iin instanceof IXMPPRosterService) {
            return (IXMPPRosterService) iin;
        }
        return new RosterServiceProxy(obj);
    }

    @Override
    public IBinder asBinder() {
        return this;
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        switch (code) {
	        case TRANSACTION_getConnectionState: {
	            data.enforceInterface(DESCRIPTOR);
	            // The int state follows the no-exception header, so readers take the header first
	            // and then the value.
	            int result = getConnectionState();
	            reply.writeNoException();
	            reply.writeInt(result);
	            return true;
	        }
	        case TRANSACTION_getAccountName: {
	            data.enforceInterface(DESCRIPTOR);
	            String result = getAccountName();
	            reply.writeNoException();
	            // writeString accepts null, so a null account name reaches the caller as null.
	            reply.writeString(result);
	            return true;
	        }
	        case TRANSACTION_refreshRoster: {
	            data.enforceInterface(DESCRIPTOR);
	            // Void calls still write the no-exception header so the caller can detect a thrown
	            // error.
	            refreshRoster();
	            reply.writeNoException();
	            return true;
	        }
	        case TRANSACTION_disconnect: {
	            data.enforceInterface(DESCRIPTOR);
	            disconnect();
	            reply.writeNoException();
	            return true;
	        }
	        case TRANSACTION_resetRoster: {
	            data.enforceInterface(DESCRIPTOR);
	            resetRoster();
	            reply.writeNoException();
	            return true;
	        }
	        case TRANSACTION_addContactToGroup: {
	            data.enforceInterface(DESCRIPTOR);
	            String _arg0, _arg1, _arg2;
	            // Read as id, group, newName, matching the order in which the caller writes them.
	            _arg0 = data.readString();
	            _arg1 = data.readString();
	            _arg2 = data.readString();
	            addContactToGroup(_arg0, _arg1, _arg2);
	            reply.writeNoException();
	            return true;
	        }
	        case TRANSACTION_refreshGroup: {
	            data.enforceInterface(DESCRIPTOR);
	            String _arg0;
	            _arg0 = data.readString();
	            refreshGroup(_arg0);
	            reply.writeNoException();
	            return true;
	        }
	        case TRANSACTION_moveContact: {
	            data.enforceInterface(DESCRIPTOR);
	            String _arg0, _arg1;
	            _arg0 = data.readString();
	            _arg1 = data.readString();
	            moveContact(_arg0, _arg1);
	            reply.writeNoException();
	            return true;
	        }
	        case TRANSACTION_removeGroup: {
	            data.enforceInterface(DESCRIPTOR);
	            String _arg0;
	            _arg0 = data.readString();
	            removeGroup(_arg0);
	            reply.writeNoException();
	            return true;
	        }
	        case TRANSACTION_deleteGroup: {
	            data.enforceInterface(DESCRIPTOR);
	            String _arg0;
	            _arg0 = data.readString();
	            deleteGroup(_arg0);
	            reply.writeNoException();
	            return true;
	        }
	        case TRANSACTION_renameGroup: {
	            data.enforceInterface(DESCRIPTOR);
	            String _arg0, _arg1;
	            _arg0 = data.readString();
	            _arg1 = data.readString();
	            renameGroup(_arg0, _arg1);
	            reply.writeNoException();
	            return true;
	        }
	        case TRANSACTION_addGroup: {
	            data.enforceInterface(DESCRIPTOR);
	            String _arg0, _arg1;
	            _arg0 = data.readString();
	            _arg1 = data.readString();
	            addGroup(_arg0, _arg1);
	            reply.writeNoException();
	            return true;
	        }
	        case TRANSACTION_registerCallback:{
	        	data.enforceInterface(DESCRIPTOR);
	        	// readStrongBinder returns the binder the caller wrote, which
	        	// XmppRosterCallbackStub.asInterface converts to an XmppRosterCallback for the
	        	// service.
	        	XmppRosterCallback xrc = XmppRosterCallbackStub.asInterface (data.readStrongBinder());
	        	registerCallback (xrc);
	        	reply.writeNoException();
	        	return true;
	        }
	        case TRANSACTION_unregisterCallback:{
	        	data.enforceInterface(DESCRIPTOR);
	        	// Decoded the same way as for registration before being passed to
	        	// unregisterCallback.
	        	XmppRosterCallback xrc = XmppRosterCallbackStub.asInterface (data.readStrongBinder());
	        	unregisterCallback (xrc);
	        	reply.writeNoException();
	        	return true;
	        }
	        // Replies with DESCRIPTOR to the framework's interface query without a token check.
	        case INTERFACE_TRANSACTION: {
	            reply.writeString(DESCRIPTOR);
	            return true;
	        }
        }
        // Codes not matched above go to Binder's default handling.
        return super.onTransact(code, data, reply, flags);
    }
}
