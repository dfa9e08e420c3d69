/*
 * Exposes the service's roster and connection operations to bound clients. Many calls delegate to
 * the smackable. Roster edits that throw MessengerChainedException are reported through the
 * service's reportError and logged instead of reaching the caller.
 */
package com.zalvitec.android.messenger.service;

import com.zalvitec.android.messenger.XmppRosterCallback;
import com.zalvitec.android.messenger.exception.MessengerChainedException;

class ServiceBinder extends XMPPRosterServiceStub {
	final DubuMessengerService service;
	ServiceBinder(DubuMessengerService service){ this.service = service; }

	@Override
	public int getConnectionState() {
		// Returns 2 when authenticated, 1 while a demanded connection is in progress, and 0
		// otherwise, including when the smackable does not yet exist.
		if (null != service.smackable && service.smackable.isAuthenticated())
			return 2;
		else
			return service.connectionDemanded.get() && service.isConnecting() ? 1 : 0;
	}

	@Override
	public void addContactToGroup(String jid, String name, String group) {
		try {
			service.smackable.addRosterItem(jid, name, group);
		} catch (MessengerChainedException e) {
			service.reportError(e.getMessage());
			service.logInfo("exception in addRosterItem(): " + e.getMessage());
		}
	}

	@Override
	public void addGroup(String gname, String parent) {
		try {
			service.smackable.moveRosterItemToGroup(gname, parent);
		} catch (MessengerChainedException e) {
			service.reportError(e.getMessage());
			service
					.logInfo("exception in moveRosterItemToGroup(): "
							+ e.getMessage());
		}

	}

	@Override
	public void deleteGroup(String group) {
		service.smackable.deleteGroup(group);
	}

	@Override
	public void disconnect() {
		service.disconnect();
	}

	@Override
	public String getAccountName() {
		if(service.userName!=null) {
			// The two parts are joined directly, with no separator added here; a missing user name
			// yields null.
			return service.userName + service.userDomain;
		} 
		return null;
	}

	@Override
	public void moveContact(String group, String user) {

		service.smackable.moveContact(group, user);
	}

	@Override
	public void refreshGroup(String name) {
		service.smackable.refreshGroup(name);
	}

	@Override
	public void refreshRoster() {
		service.smackable.refreshRoster();
		// Registered callbacks are notified only after the refresh call returns.
		service.notifyRosterChanged();
	}

	@Override
	public void registerCallback(XmppRosterCallback cb) {

		// Null callbacks are skipped rather than registered.
		if (null != cb)
			service.rosterCallbacks.register(cb);
	}

	@Override
	public void removeGroup(String user) {
		try {
			service.smackable.removeRosterItem(user);
		} catch (MessengerChainedException e) {
			service.reportError(e.getMessage());
			service
					.logInfo("exception in removeRosterItem(): "
							+ e.getMessage());
		}

	}

	@Override
	public void renameGroup(String old_nick, String new_nick) {
		try {
			service.smackable.renameRosterItem(old_nick,
					new_nick);
		} catch (MessengerChainedException e) {
			service.reportError(e.getMessage());
			service.logInfo("exception in renameRosterItem(): " + e.getMessage());
		}

	}

	@Override
	public void unregisterCallback(XmppRosterCallback cb) {
		if (null != cb)
			service.rosterCallbacks.unregister(cb);
	}

	@Override
	public void resetRoster() {
		// Setting the demand flag first also lets later reconnect alarms act, since they return
		// early while it is false.
		service.connectionDemanded.set(true);
		service.connect();
	}

}
