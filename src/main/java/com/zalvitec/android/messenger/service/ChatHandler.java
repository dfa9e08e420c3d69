/*
 * Per-room record kept in NotificationService.activeChats. It holds the room's MultiUserChat,
 * which is null until the room is joined and again after closeConnection. As a TransferListener it
 * turns the events of the room's current group send into SEND_GROUP_FILE and
 * NOTICE_SEND_FILE_STATUS broadcasts through NotificationService. leave walks the service's
 * waiting offers under the lock they share.
 */
package com.zalvitec.android.messenger.service;

import android.content.ContentValues;

import com.zalvitec.android.messenger.data.ChatProvider;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smackx.filetransfer.FileTransferRequest;
import org.jivesoftware.smackx.muc.MultiUserChat;

/**
 * One group chat room the account takes part in, kept in NotificationService.activeChats under
 * the room's Jabber id. It reports how the room's group file sends go, and drops the file offers
 * still waiting in the room when asked to leave them.
 */
class ChatHandler implements TransferListener {
	final NotificationService service;
	final String room;
	MultiUserChat muc;
	/**
	 * Paths of the group sends started here and not yet reported sent; getFileIndex answers by
	 * position in this list, and -1 when the path is absent.
	 */
	private final List<String> files = new ArrayList<String>();
	/**
	 * Chat row of the latest startSend; every progress and status event below is reported under
	 * this id.
	 */
	private long currentId;

	ChatHandler(NotificationService service, String room, MultiUserChat muc) {
		this.service = service;
		this.room = room;
		this.muc = muc;
	}

	/**
	 * Refuses every file offer that came through this room and is still waiting for an answer.
	 * jid is the room the offers came from.
	 */
	void leave(String jid) {
		// incomingRequests is the lock that answerFile, withdrawMessage and the offer listener use
		// as well, so an offer rejected here cannot also be answered there.
		synchronized (service.incomingRequests) {
			Iterator<Map.Entry<Long, FileTransferRequest>> it = service.incomingRequests.entrySet()
					.iterator();
			while (it.hasNext()) {
				Map.Entry<Long, FileTransferRequest> entry = it.next();
				// invitationRooms maps a chat row id to the room its offer came in; one-to-one
				// offers have no entry and are skipped.
				if (jid.equals(service.invitationRooms.get(entry.getKey()))) {
					entry.getValue().reject();
					service.invitationRooms.remove(entry.getKey());
					ContentValues values = new ContentValues();
					values.put("waiting", 0);
					values.put("transfer_status", -1);
					service.contentResolver.update(
							ChatProvider.chatUri.buildUpon()
									.appendPath(String.valueOf(entry.getKey())).build(), values,
							null, null);
					it.remove();
				}
			}
		}
	}

	/**
	 * A group send of the file to the room starts under the given chat row.
	 */
	synchronized void startSend(long id, String path) {
		currentId = id;
		files.add(path);
	}

	public void onSendStart(String recipient) {
		// Progress 0 with command 2 marks this recipient's send as started.
		service.notifyGroupProgress(currentId, recipient, 0.0F, 2, null);
	}

	public void onSendCancelled(String recipient, int index) {
		service.notifyRecipientStatus(recipient, "reject", currentId);
	}

	public void onSendComplete(String recipient, int index) {
		service.notifyGroupProgress(currentId, recipient, 1.0F, 2, null);
		service.notifyRecipientStatus(recipient, "send", currentId);
	}

	public long getId() {
		return currentId;
	}

	public synchronized int getFileIndex(String fileName) {
		return files.indexOf(fileName);
	}

	public synchronized void onFileSent(String fileName) {
		files.remove(fileName);
	}

	public String getRecipient() {
		return room;
	}
}
