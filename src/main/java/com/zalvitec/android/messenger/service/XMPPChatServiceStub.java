/*
 * Service-side binder that unpacks incoming IXMPPChatService calls and forwards them to the
 * abstract interface methods a subclass implements. Each transaction code pairs with one method:
 * onTransact checks the interface token, reads the arguments from the request Parcel in a fixed
 * order, calls the method and writes a no-exception header plus any result. asInterface gives
 * clients the local object when caller and service share a process, otherwise an
 * XMPPChatServiceProxy wrapping the remote binder.
 */
package com.zalvitec.android.messenger.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class XMPPChatServiceStub extends Binder implements IXMPPChatService{

    /**
     * Interface token written by callers and checked by enforceInterface; it must be identical on
     * both sides.
     */
    private static final String DESCRIPTOR = "com.zalvitec.android.messenger.service.IXMPPChatService";
    
    /**
     * Codes start at FIRST_CALL_TRANSACTION and are matched by value, not declaration order;
     * inviteUser takes 12 although it sits earlier in the interface, and the calling side must use
     * the same numbers.
     */
    static final int TRANSACTION_login = IBinder.FIRST_CALL_TRANSACTION + 0;
    static final int TRANSACTION_isConnected = IBinder.FIRST_CALL_TRANSACTION + 1;
    static final int TRANSACTION_disconnectFrom = IBinder.FIRST_CALL_TRANSACTION + 2;
    static final int TRANSACTION_joinRoom = IBinder.FIRST_CALL_TRANSACTION + 3;
	static final int TRANSACTION_removeContact = IBinder.FIRST_CALL_TRANSACTION + 4;
	static final int TRANSACTION_addContact = IBinder.FIRST_CALL_TRANSACTION + 5;
	static final int TRANSACTION_sendMessage = IBinder.FIRST_CALL_TRANSACTION + 6;
	static final int TRANSACTION_setStatusById = IBinder.FIRST_CALL_TRANSACTION + 7;
	static final int TRANSACTION_markMessagesRead = IBinder.FIRST_CALL_TRANSACTION + 8;
	static final int TRANSACTION_renameContact = IBinder.FIRST_CALL_TRANSACTION + 9;
	static final int TRANSACTION_leaveRoom = IBinder.FIRST_CALL_TRANSACTION + 10;
	static final int TRANSACTION_sendMessageById = IBinder.FIRST_CALL_TRANSACTION + 11;
	static final int TRANSACTION_inviteUser = IBinder.FIRST_CALL_TRANSACTION + 12;

    /**
     * Registers this object under DESCRIPTOR so that queryLocalInterface on the same binder
     * returns it.
     */
    public XMPPChatServiceStub() {
        this.attachInterface(this, DESCRIPTOR);
    }

    /**
     * A null binder gives null. A local match is returned directly, with no parceling; anything
     * else is wrapped in a proxy that sends transactions.
     */
    public static IXMPPChatService asInterface(IBinder obj) {
        if (obj == null) {
            return null;
        }
        
        IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
        if (iin != null && iin instanceof IXMPPChatService) {
            return (IXMPPChatService) iin;
        }
        
        return new XMPPChatServiceProxy(obj);
    }

    @Override
    public IBinder asBinder() {
        return this;
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        switch (code) {
	        case TRANSACTION_login: {
	            // enforceInterface throws SecurityException when the request carries a different
	            // token.
	            data.enforceInterface(DESCRIPTOR);
	            String _arg0, _arg1;
	            // Arguments are read in the order the caller wrote them: password first, then
	            // account.
	            _arg0 = data.readString();
	            _arg1 = data.readString();
	            login(_arg0, _arg1);
	            // The no-exception header is written even for void calls, so the caller can read
	            // it first and detect a thrown error.
	            reply.writeNoException();
	            return true;
	        }
	        case TRANSACTION_isConnected: {
	            data.enforceInterface(DESCRIPTOR);
            	boolean result = isConnected();
	            reply.writeNoException();
	            // The boolean crosses the binder as an int, 1 for true and 0 for false.
	            reply.writeInt((result)?1:0);
	            return true;
	        }
	        case TRANSACTION_disconnectFrom: {
	            data.enforceInterface(DESCRIPTOR);
	            String _arg0;
	            _arg0 = data.readString();
	            disconnectFrom(_arg0);
	            reply.writeNoException();
	            return true;
	        }
	        case TRANSACTION_joinRoom: {
	            data.enforceInterface(DESCRIPTOR);
	            String _arg0, _arg1;
	            _arg0 = data.readString();
	            _arg1 = data.readString();
	            joinRoom(_arg0, _arg1);
	            reply.writeNoException();
	            return true;
	        }
	        case TRANSACTION_inviteUser: {
	            data.enforceInterface(DESCRIPTOR);
	            String _arg0, _arg1;
	            _arg0 = data.readString();
	            _arg1 = data.readString();
	            inviteUser(_arg0, _arg1);
	            reply.writeNoException();
	            return true;
	        }
	        case TRANSACTION_leaveRoom: {
	            data.enforceInterface(DESCRIPTOR);
	            String _arg0, _arg1;
	            _arg0 = data.readString();
	            _arg1 = data.readString();
	            leaveRoom(_arg0, _arg1);
	            reply.writeNoException();
	            return true;
	        }
	        case TRANSACTION_removeContact: {
	            data.enforceInterface(DESCRIPTOR);
	            String _arg0, _arg1;
	            _arg0 = data.readString();
	            _arg1 = data.readString();
	            removeContact(_arg0, _arg1);
	            reply.writeNoException();
	            return true;
	        }
	        case TRANSACTION_markMessagesRead: {
	            data.enforceInterface(DESCRIPTOR);
	            String _arg0;
	            String[] _arg1;
	            _arg0 = data.readString();
	            // createStringArray rebuilds the selection arguments and gives null if the caller
	            // wrote a null array.
	            _arg1 = data.createStringArray();
	            markMessagesRead(_arg0, _arg1);
	            reply.writeNoException();
	            return true;
	        }
            case TRANSACTION_renameContact: {
                data.enforceInterface(DESCRIPTOR);
                String _arg0, _arg1;
                _arg0 = data.readString();
                _arg1 = data.readString();
                renameContact(_arg0, _arg1);
                reply.writeNoException();
                return true;
            }
	        case TRANSACTION_addContact: {
	            data.enforceInterface(DESCRIPTOR);
	            String _arg0, _arg1;
	            _arg0 = data.readString();
	            _arg1 = data.readString();
	            addContact(_arg0, _arg1);
	            reply.writeNoException();
	            return true;
	        }
	        case TRANSACTION_sendMessage: {
	            data.enforceInterface(DESCRIPTOR);
	            String _arg0, _arg1;
	            long _arg2;
	            _arg0 = data.readString();
	            _arg1 = data.readString();
	            // The third value is read as a long, so the caller must write it with writeLong.
	            _arg2 = data.readLong();
	            sendMessage(_arg0, _arg1, _arg2);
	            reply.writeNoException();
	            return true;
	        }
	        case TRANSACTION_sendMessageById: {
	            data.enforceInterface(DESCRIPTOR);
	            long _arg0;
	            String _arg2, _arg3;
	            int _arg1;
	            // Read as long, int, string, string; the locals are named out of sequence but are
	            // passed to the method in read order.
	            _arg0 = data.readLong();
	            _arg1 = data.readInt();
	            _arg2 = data.readString();
	            _arg3 = data.readString();
	            sendMessageById(_arg0, _arg1, _arg2, _arg3);
	            reply.writeNoException();
	            return true;
	        }
	        case TRANSACTION_setStatusById: {
	            data.enforceInterface(DESCRIPTOR);
	            long _arg0;
	            int _arg1;
	            _arg0 = data.readLong();
	            _arg1 = data.readInt();
	            setStatusById(_arg0, _arg1);
	            reply.writeNoException();
	            return true;
	        }
	        // Answers the framework's descriptor query without a token check.
	        case INTERFACE_TRANSACTION: {
	            reply.writeString(DESCRIPTOR);
	            return true;
	        }
        }
        // Codes not matched above go to Binder's default handling.
        return super.onTransact(code, data, reply, flags);
    }
}
