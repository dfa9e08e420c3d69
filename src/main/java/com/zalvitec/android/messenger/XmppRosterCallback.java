/*
 * Binder interface for roster notifications, carrying whether the roster changed and whether it is
 * loaded.
 */
package com.zalvitec.android.messenger;

import android.os.IInterface;
import android.os.RemoteException;

public interface XmppRosterCallback extends IInterface {
	public void onRosterUpdated(boolean isRosterChanged, boolean isRosterLoaded) throws RemoteException;
}
