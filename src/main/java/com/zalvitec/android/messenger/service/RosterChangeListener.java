/*
 * Mirrors Smack roster events into the RosterProvider content tables and turns room presences into
 * join and leave notices. Added entries are written as contact rows with rebuilt group links,
 * while deletions and updates are delegated to the owner. Each batch of changes ends with a
 * refresh of the owner's dataListener. Presence changes are only queued here: the
 * PresenceDispatcher thread created in the constructor takes them one at a time and calls
 * handlePresence, so that method runs on the dispatcher thread rather than on Smack's listener
 * thread.
 */
package com.zalvitec.android.messenger.service;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.util.Base64;

import com.zalvitec.android.messenger.DubuMessengerApplication;
import com.zalvitec.android.messenger.data.RosterProvider;
import com.zalvitec.android.utils.CommonUtils;

import java.io.File;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.RosterGroup;
import org.jivesoftware.smack.RosterListener;
import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smackx.muc.MultiUserChat;

class RosterChangeListener implements RosterListener {
	final NotificationService owner;
	/**
	 * True until the first handleEntriesAdded call completes, and only that call triggers
	 * owner.onInitialSync.
	 */
	private boolean initialSync;
	/**
	 * Unbounded queue filled by presenceChanged and drained by the dispatcher thread.
	 */
	BlockingQueue<Presence> presenceQueue;
	private PresenceDispatcher presenceThread;

	private boolean running;

	RosterChangeListener(NotificationService notificationService) {
		owner = notificationService;
		initialSync = true;
		presenceQueue = new LinkedBlockingQueue<Presence>();
		// The dispatcher starts itself here and reads presenceQueue, so the queue must be assigned
		// before this line.
		presenceThread = new PresenceDispatcher(this);
		running = true;
	}

	/**
	 * Inserts a group row built by owner.createGroupValues and links it to the contact. The group
	 * id is parsed from the last segment of the returned URI. When the insert returns null or
	 * contactId is 0, no link row is written. Exceptions are swallowed, so one failing group does
	 * not stop the caller's loop.
	 */
	private void insertGroupLink(String groupName, int contactId) {
		try {
			ContentValues grp_vals = owner.createGroupValues(groupName);
			Uri grp_uri = owner.contentResolver.insert(
					RosterProvider.groupsUri, grp_vals);
			int group_id = 0;
			if (grp_uri != null) {
				group_id = Integer.parseInt(grp_uri.getLastPathSegment());
			}
			if (group_id != 0 && contactId != 0) {
				ContentValues group_vals = new ContentValues();
				group_vals.put("group_id", group_id);
				group_vals.put("contact_id", contactId);
				owner.contentResolver.insert(RosterProvider.groupsRosterUri,
						group_vals);
			}
		} catch (Exception e) {

		}
	}

	/**
	 * 
	 * @param addresses
	 * @param updateRoster
	 *            Reset the stored status modes of the added contacts
	 */
	private void handleEntriesAdded(Collection<String> addresses,
			boolean updateRoster) {
		owner.log("entriesAdded(" + addresses + ")");

		ContentValues[] cvs = new ContentValues[addresses.size()];
		int i = 0;
		for (String address : addresses) {
			RosterEntry rosterEntry = owner.roster.getEntry(address);
			// contactValues builds the row. With updateRoster set, the three status modes are
			// forced to 0, which entriesAdded always requests.
			ContentValues values = NotificationService.contactValues(owner, rosterEntry);
			if (updateRoster) {
				values.put("status_mode", 0);
				values.put("status_mode_mobile", 0);
				values.put("status_mode_web", 0);
			}
			cvs[i] = values;
			i++;
			
			//New contacts detected by Roster refresh. This will be required for client state processing.
			if ((!owner.newContacts.contains(rosterEntry.getUser())) && (!owner.knownJids.contains(rosterEntry.getUser())))
			{
				//file is empty and only flags the contact as already known
				String flagFile = owner.context.getDatabasePath("zalvitec.db_ava") + "/" + rosterEntry.getUser() + ".flag";
				
				//only if the file does not exists yet, it is added to the list
				if (!new File(flagFile).exists())
				{
					owner.newContacts.add(rosterEntry.getUser());
				}
			}
			
			Uri res = owner.contentResolver.insert(RosterProvider.rosterUri, values);
			int contactId = 0;
			if (res != null) {
				// The contact id is the last path segment of the inserted row's URI; it stays 0
				// when the insert returns null.
				contactId = Integer.parseInt(res.getLastPathSegment());
			}

			// clean entry from groups
		    owner.contentResolver.delete(RosterProvider.groupsRosterUri, "contact_id=?", new String[]{String.valueOf(contactId)});
		    
		    // Old links are removed first so that group changes leave no stale links. A contact
		    // with no groups is linked to DEFAULT_GROUP instead.
		    if (rosterEntry.getGroups().size() == 0) {
		    	insertGroupLink(NotificationService.DEFAULT_GROUP, contactId);
		    }
		    
			// add entry to all new groups
			for (RosterGroup group : rosterEntry.getGroups()) {
				insertGroupLink(group.getName(), contactId);
			}
		}

		// Only the first batch triggers the initial sync and this refresh; later batches skip
		// both.
		if (initialSync) {
			owner.onInitialSync();
			initialSync = false;
			
			if (owner.dataListener!=null){
				owner.dataListener.refresh();
			}
		}
		
		//Sync up the known and cached contacts. This is required for getting the state(client) of the contact.
		owner.knownJids.addAll(owner.newContacts);
		// Clearing after the merge leaves newContacts empty between batches, so the next batch's
		// newness check starts fresh.
		owner.newContacts.clear();
		
        owner.log("entriesAdded() done");
	}

	final void handlePresence(Presence presence) {
		owner.log("presenceChanged==" + presence.getFrom() + "): "
				+ presence);
		String jid = owner.getBareJid(presence.getFrom());
		String resource = owner.getEncodedOccupant(presence.getFrom());
		
		RosterEntry entry = owner.roster.getEntry(jid);

		// A sender found in the roster is a contact presence. Otherwise the sender is taken as a
		// room, and the resource as the Base64-encoded full occupant JID.
		if (entry != null) {
			owner.markPresent(jid);
			NotificationService.updatePresence(owner, entry, resource, presence, jid);
			owner.dataListener.refresh();
			updateAvatarKeys(presence);
		} else {
			String decodedOccupant = new String(Base64.decode(resource, Base64.DEFAULT));
			// The occupant's bare JID is the decoded text before its first slash; for example, a
			// decoded "user/res" gives "user".
			String occupantJid = decodedOccupant.substring(0, decodedOccupant.indexOf("/"));
			
			RosterEntry rosterEntry = owner.roster.getEntry(occupantJid);
			
			Iterator<String> rooms = MultiUserChat
					.getJoinedRooms(owner.connection, jid);
    		// Room names go through a set so that duplicates collapse. The joined string lists
    		// them comma-separated in the set's iteration order, so rooms a and b give "a,b" or
    		// "b,a".
    		Set<String> roomNames = new HashSet<String>();

    		String joinedRooms = "";
    		while (rooms.hasNext())
    			roomNames.add(CommonUtils.extractRoomName(rooms.next()));
    		String []roomNamesList = roomNames.toArray(new String[roomNames.size()]);
    		
    		for (int i=0;i<roomNamesList.length;i++){
    			if (i==0){
    				joinedRooms = roomNamesList[0];
    			} else {
    				joinedRooms = joinedRooms + "," + roomNamesList[i];
    			}
    		}
			owner.updateRoomList(joinedRooms, jid);
   			
    		String message = "";
			//Update information leaving or joining
			if (presence.getType() == Presence.Type.available){
    			message = "joined";
			} else if (presence.getType() == Presence.Type.unavailable && !roomNames.contains(occupantJid) && presence.getStatus() == null){					
				if (owner.pendingInvites.containsKey(occupantJid) == true){						
					List<Long> invList = owner.pendingInvites.get(occupantJid);						
					if (invList != null && invList.size() > 0) {									
						// For each pending invitation of the occupant whose room has an active
						// TransferListener chat, the chat leaves the room and a "reject" reply is
						// sent for that invitation id.
						for (Long msgId : invList) {
							//Delete invitations which can be replied
							if (owner.invitationRooms.containsKey(msgId)){								
								if (owner.activeChats.containsKey(owner.invitationRooms.get(msgId))){										
									ChatHandler chat = owner.activeChats.get(owner.invitationRooms.get(msgId));
									if (chat instanceof TransferListener){
										//it was an invitation									
										chat.leave(jid);
										owner.sendReply(jid,"reject",msgId.longValue());									
									}
								}	
							}
						}
						message = "left";
					} else {
						message = "left";
					}
				} else {
					message = "left";
				}
			}
			
			// The display name comes from the occupant's roster entry via contactValues.
			String occupantName = NotificationService.contactValues(owner, rosterEntry).get("user_personal_name").toString(); 
    		owner.notifyRoomStatus(occupantJid, message, occupantName, jid, resource);
		}
	}
	
	/**
	 * Compares the modify and photo keys from the presence's vcard-temp:x:update extension with
	 * those stored for this JID and the current account; a missing row or column counts as "". Any
	 * empty or differing key, such as a stored photo "p1" against a received "p2", marks the JID
	 * as known and overwrites both stored keys.
	 */
	private void updateAvatarKeys(Presence presence){
		String jid = owner.getBareJid(presence.getFrom());	
			
		DefaultPacketExtension packetExtension =  
				(DefaultPacketExtension) presence.getExtension("x", "vcard-temp:x:update");
		
		if (packetExtension != null) {				
			String modify = packetExtension.getValue("modify");				
			String photo = packetExtension.getValue("photo");						
			String modifyAvatar = "";
			String photoAvatar = "";
			
			Cursor cursor = owner.contentResolver
					.query(RosterProvider.rosterUri,
						null,
						"main_result.jid=? AND main_result.user=?",
						new String[] {jid,DubuMessengerApplication.getMessengerInstance().getAccount().getUserName()},
						null);		
			
			if (cursor != null){
				if (cursor.moveToFirst()) {		
					if(cursor.getColumnIndex("modify_key") >= 0)
						modifyAvatar = cursor.getString(cursor.getColumnIndex("modify_key"));
					else
						modifyAvatar ="";									
					if(cursor.getColumnIndex("photo_key") >= 0)
						photoAvatar = cursor.getString(cursor.getColumnIndex("photo_key"));
					else
						photoAvatar ="";									
				}					
				cursor.close();
			}			
										
			if (modify == null || "".equals(modify) || !modify.equals(modifyAvatar)
				|| photo == null || "".equals(photo) || !photo.equals(photoAvatar)){			
							
				//Update known jid
				owner.knownJids.add(jid);
				
				//Update key
				ContentValues values = new ContentValues();				
				values.put("modify_key", modify);
				values.put("photo_key", photo);								
				owner.contentResolver.update(RosterProvider.rosterUri, 
					values,
					"jid = ? AND user = ?", 
					new String[] {jid,DubuMessengerApplication.getMessengerInstance().getAccount().getUserName()});													
			}				
		}
	}

	@Override
	public void entriesAdded(Collection<String> addresses) {
		// Every roster-pushed addition resets the stored status modes of the added contacts.
		handleEntriesAdded(addresses, true);
	}

	@Override
	public void entriesDeleted(Collection<String> addresses) {
		owner.log("entriesDeleted(" + addresses + ")");
		for (String address : addresses) {
			owner.removeContact(address);
		}
		// The refresh runs once per batch, after all removals.
		owner.dataListener.refresh();
	}

	@Override
	public void entriesUpdated(Collection<String> addresses) {
		owner.log("entriesUpdated(" + addresses + ")");
		for (String address : addresses) {
			RosterEntry rosterEntry = owner.roster.getEntry(address);
			NotificationService.updateContact(owner, rosterEntry, null);
		}
		owner.dataListener.refresh();
	}

	@Override
	public void presenceChanged(Presence presence) {
		// handled one by one on the dispatcher thread
		presenceQueue.add(presence);

	}

}
