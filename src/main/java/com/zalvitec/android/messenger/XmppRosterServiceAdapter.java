/*
 * Wraps an IXMPPRosterService and turns each RemoteException into a printed stack trace plus a
 * default result. getState falls back to 0 and getAccount to null. isConnected treats state 2 as
 * connected, so a failed state query reports not connected.
 */
package com.zalvitec.android.messenger;

import android.os.RemoteException;
import android.util.Log;

import com.zalvitec.android.messenger.service.IXMPPRosterService;

public class XmppRosterServiceAdapter {
	private IXMPPRosterService rosterService;
    
    public XmppRosterServiceAdapter(IXMPPRosterService rosterService) {
    	Log.i("DubuMessenger.XMPPRSAdapter", "New XMPPRosterServiceAdapter construced");
    	this.rosterService = rosterService;
	}
    
    public void disconnect() {
    	try {
			// Disconnecting only asks the service to reset the roster.
			rosterService.resetRoster();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
    }
   
    public void registerCallback(XmppRosterCallback callback) {
    	try {
			rosterService.registerCallback(callback);
		} catch (RemoteException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
    }
    
    public int getState() {
        int state = 0;
        
		try {
			state = rosterService.getConnectionState();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		
        return state;
    }
    
    public String getAccount() {
		String account = null;
		try {
			account = rosterService.getAccountName();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
        return account;
    }
    
    public boolean isConnected() {
    	return getState() == 2;
    }
}
