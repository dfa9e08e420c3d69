/*
 * Reads and writes the message, attachment and folder tables of the shared database for each
 * MessageStore operation. A message is addressed by its local id when it has one, and otherwise by
 * its server uid together with its folder; messageSelection and messageArgs build that pair and
 * must stay in step. Deletes go row by row through deleteRows and deleteRow, so each message loses
 * its attachment rows first and every folder's total_local is recounted; moves and inserts also
 * recount. Queries build placeholder selections and map each row back through readMessage.
 */
package com.zalvitec.android.data.impl;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zalvitec.android.bizbean.mail.AccountInfo;
import com.zalvitec.android.bizbean.mail.AttachmentInfo;
import com.zalvitec.android.bizbean.mail.FolderInfo;
import com.zalvitec.android.bizbean.mail.MessageInfo;
import com.zalvitec.android.dao.impl.DatabaseStoreImpl;
import com.zalvitec.android.mail.service.MessageStore;
import com.zalvitec.android.service.impl.DbHelperBase;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The messages as they are kept here from the network: the local copy of each folder's mail that
 * the sync fills and the mail screens read and change. Server requests are made by the callers.
 */
public class NetworkMailStore extends DbHelperBase implements MessageStore {

	public NetworkMailStore(Context context, String userName, String databaseName) {
		super(context, userName, databaseName);
	}

	private SQLiteDatabase open() {
		return DatabaseStoreImpl.open(this.context, this.databaseName);
	}

	/**
	 * Maps the row at the cursor's current position; the cursor must contain every message column,
	 * because getColumnIndexOrThrow fails on a missing one, which is why queryMessageList selects
	 * all columns.
	 */
	private MessageInfo readMessage(Cursor cursor) {
		MessageInfo message = new MessageInfo();
		message.setId(Long.valueOf(cursor.getLong(cursor.getColumnIndexOrThrow("id"))));
		message.setMesId(cursor.getString(cursor.getColumnIndexOrThrow("mes_id")));
		int column = cursor.getColumnIndexOrThrow("uid");
		// uid is checked for NULL so that a message not yet on the server keeps a null uid instead
		// of a number read from an empty column.
		if (!cursor.isNull(column)) {
			message.uid = Long.valueOf(cursor.getLong(column));
		}
		message.setFolderId(Long.valueOf(cursor.getLong(cursor.getColumnIndexOrThrow("folder_id"))));
		message.setSenderStr(cursor.getString(cursor.getColumnIndexOrThrow("sender")));
		message.setToList(cursor.getString(cursor.getColumnIndexOrThrow("to_list")));
		message.setCcList(cursor.getString(cursor.getColumnIndexOrThrow("cc_list")));
		message.setBccList(cursor.getString(cursor.getColumnIndexOrThrow("bcc_list")));
		message.setSubject(cursor.getString(cursor.getColumnIndexOrThrow("subject")));
		message.setHtmlContent(cursor.getString(cursor.getColumnIndexOrThrow("html_content")));
		message.setTextContent(cursor.getString(cursor.getColumnIndexOrThrow("text_content")));
		message.setDate(cursor.getLong(cursor.getColumnIndexOrThrow("date")));
		message.setDtStr(cursor.getString(cursor.getColumnIndexOrThrow("dt_str")));
		message.setStar(cursor.getInt(cursor.getColumnIndexOrThrow("star")));
		// Any non-zero seen value reads as seen.
		message.setSeen(cursor.getInt(cursor.getColumnIndexOrThrow("seen")) != 0);
		int attachment = cursor.getInt(cursor.getColumnIndexOrThrow("attachment"));
		message.setAttachment(attachment);
		// Only the value 1 counts as an attached file; any other non-zero value keeps attachment
		// set but leaves this flag false.
		message.setAttachedFile(attachment == 1);
		column = cursor.getColumnIndexOrThrow("status");
		if (!cursor.isNull(column)) {
			message.setStatus(Integer.valueOf(cursor.getInt(column)));
		}
		return message;
	}

	/**
	 * limit goes to SQLite as given, for example "40,20", or null for no limit; the cursor is
	 * closed even if mapping a row throws.
	 */
	private List<MessageInfo> queryMessageList(String selection, String[] selectionArgs, String orderBy, String limit) {
		List<MessageInfo> messages = new ArrayList<MessageInfo>();
		Cursor cursor = open().query("message", null, selection, selectionArgs, null, null, orderBy, limit);
		try {
			while (cursor.moveToNext()) {
				messages.add(readMessage(cursor));
			}
		} finally {
			cursor.close();
		}
		return messages;
	}

	/**
	 * Selection of one message: by its local id, else by its server uid in its folder.
	 */
	private String messageSelection(MessageInfo message) {
		// Example: id 42 gives "id = ?" with ["42"]; with no id, uid 9 in folder 3 gives "uid = ?
		// AND folder_id = ?" with ["9", "3"]. This test must match the one in messageArgs, or the
		// argument count would not fit the selection.
		return message.getId() != null ? "id = ?" : "uid = ? AND folder_id = ?";
	}

	private String[] messageArgs(MessageInfo message) {
		if (message.getId() != null) {
			return new String[] { String.valueOf(message.getId()) };
		}
		return new String[] { String.valueOf(message.getUid()), String.valueOf(message.getFolderId()) };
	}

	private String[] idArg(Long id) {
		return new String[] { String.valueOf(id) };
	}

	/**
	 * Empties the folder here: its messages go into the target folder (the trash), or are removed
	 * when the folder is the target or there is none. Both folders' counts follow.
	 */
	@Override
	public boolean copyFolder(FolderInfo folder, FolderInfo targetFolder) {
		// A null folder or folder id is rejected before anything changes.
		if (folder == null || folder.getId() == null) {
			return false;
		}
		SQLiteDatabase db = open();
		String[] folderId = idArg(folder.getId());
		// Moving needs a target that is known and different; a null target, a target without an
		// id, or the folder itself falls through to the delete branch.
		if (targetFolder != null && targetFolder.getId() != null && !targetFolder.getId().equals(folder.getId())) {
			ContentValues values = new ContentValues();
			values.put("folder_id", targetFolder.getId());
			// One update moves every message of the folder; their attachment rows stay tied to the
			// same message ids.
			db.update("message", values, "folder_id = ?", folderId);
			// Counts are added in memory and then written by saveCounts: a target with 10 total
			// and 2 unread plus a folder with 5 and 1 becomes 15 and 3.
			targetFolder.setTotal(targetFolder.getTotal() + folder.getTotal());
			targetFolder.setNumUnread(targetFolder.getNumUnread() + folder.getNumUnread());
			saveCounts(db, targetFolder);
		} else {
			// Attachments are deleted first because their selection finds message ids by folder;
			// after the message delete that subquery would find nothing and leave the attachment
			// rows behind.
			db.delete("attachment", "message_id IN (SELECT id FROM message WHERE folder_id = ?)", folderId);
			db.delete("message", "folder_id = ?", folderId);
		}
		folder.setTotal(0);
		folder.setNumUnread(0);
		saveCounts(db, folder);
		return true;
	}

	/**
	 * total and num_unread are written from the object, while total_local is counted again from
	 * the message rows, giving 0 for a folder that was just emptied.
	 */
	private void saveCounts(SQLiteDatabase db, FolderInfo folder) {
		Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM message WHERE folder_id = ?", idArg(folder.getId()));
		try {
			folder.setTotalLocal(cursor.moveToFirst() ? cursor.getInt(0) : 0);
		} finally {
			cursor.close();
		}
		ContentValues values = new ContentValues();
		values.put("total", folder.getTotal());
		values.put("num_unread", folder.getNumUnread());
		values.put("total_local", folder.getTotalLocal());
		db.update("folder", values, "id = ?", idArg(folder.getId()));
	}

	/**
	 * The messages have left the folder on the server, so their rows in it are removed here.
	 */
	@Override
	public boolean moveMessages(List messages, FolderInfo folder, AccountInfo accountInfo) {
		if (messages == null || folder == null || folder.getId() == null) {
			return false;
		}
		SQLiteDatabase db = open();
		boolean result = false;
		for (Iterator it = messages.iterator(); it.hasNext();) {
			MessageInfo message = (MessageInfo) it.next();
			// The folder condition is appended, so a message addressed by uid gets "uid = ? AND
			// folder_id = ? AND folder_id = ?" and matches only when its own folder id equals this
			// folder's; result becomes true once any row is deleted.
			result |= deleteRows(db, messageSelection(message) + " AND folder_id = ?",
					appendArg(messageArgs(message), String.valueOf(folder.getId())));
		}
		return result;
	}

	/**
	 * Example: ["42"] and "7" give ["42", "7"], which fits "id = ? AND folder_id = ?".
	 */
	private String[] appendArg(String[] args, String arg) {
		String[] result = new String[args.length + 1];
		System.arraycopy(args, 0, result, 0, args.length);
		result[args.length] = arg;
		return result;
	}

	/**
	 * Attachment rows go before the message row, and every deletion recounts all folders, so
	 * deleting n messages runs the recount n times.
	 */
	private boolean deleteRow(SQLiteDatabase db, long id) {
		String[] arg = new String[] { String.valueOf(id) };
		db.delete("attachment", "message_id = ?", arg);
		boolean deleted = db.delete("message", "id = ?", arg) > 0;
		recountLocal(db);
		return deleted;
	}

	/**
	 * Keeps each folder's local total (total_local) at the number of its messages stored here.
	 */
	private void recountLocal(SQLiteDatabase db) {
		// A correlated subquery counts the messages of each folder, so a folder with no messages
		// gets 0.
		db.execSQL("UPDATE folder SET total_local = (SELECT COUNT(*) FROM message WHERE message.folder_id = folder.id)");
	}

	/**
	 * Removes the messages (and their attachment rows) for good.
	 */
	@Override
	public boolean markMessages(List messages, boolean checkOnServer) {
		// Each message is deleted by its id, or by its uid in its folder; the result is true when
		// at least one row was removed.
		if (messages == null) {
			return false;
		}
		SQLiteDatabase db = open();
		boolean result = false;
		for (Iterator it = messages.iterator(); it.hasNext();) {
			MessageInfo message = (MessageInfo) it.next();
			result |= deleteMessage(db, message);
		}
		return result;
	}

	private boolean deleteMessage(SQLiteDatabase db, MessageInfo message) {
		return deleteRows(db, messageSelection(message), messageArgs(message));
	}

	/** Deletes the message rows matching the selection, with their attachment rows. */
	private boolean deleteRows(SQLiteDatabase db, String selection, String[] args) {
		boolean result = false;
		// The matching ids are read first, so a selection that matches several rows deletes each
		// of them through deleteRow.
		Cursor cursor = db.query("message", new String[] { "id" }, selection, args, null, null, null);
		try {
			while (cursor.moveToNext()) {
				result |= deleteRow(db, cursor.getLong(0));
			}
		} finally {
			cursor.close();
		}
		return result;
	}

	/**
	 * The folder's messages with the given server uids.
	 */
	@Override
	public MessageInfo[] loadMessages(Long[] uids, FolderInfo folder) {
		// Runs one query per uid, in the order given; a uid with no row adds nothing, and a uid
		// given twice appears twice.
		List<MessageInfo> messages = new ArrayList<MessageInfo>();
		if (uids != null && folder != null && folder.getId() != null) {
			for (Long uid : uids) {
				messages.addAll(queryMessageList("uid = ? AND folder_id = ?",
						new String[] { String.valueOf(uid), String.valueOf(folder.getId()) }, null, null));
			}
		}
		return messages.toArray(new MessageInfo[messages.size()]);
	}

	/**
	 * Type 1 sets the star to rank, type 3 the seen flag to read (0 is unread); any other type sets
	 * both. Returns true when a message was changed.
	 */
	@Override
	public boolean updateMessages(List messages, FolderInfo folder, int type, int rank, int read, boolean checkOnServer) {
		if (messages == null) {
			return false;
		}
		ContentValues values = new ContentValues();
		// Example: type 1 writes only star, type 3 only seen, and type 2 writes both.
		if (type != 3) {
			values.put("star", rank);
		}
		if (type != 1) {
			// read is reduced to 0 or 1, so 5 is stored as 1.
			values.put("seen", read != 0 ? 1 : 0);
		}
		SQLiteDatabase db = open();
		boolean result = false;
		for (Iterator it = messages.iterator(); it.hasNext();) {
			MessageInfo message = (MessageInfo) it.next();
			result |= db.update("message", values, messageSelection(message), messageArgs(message)) > 0;
		}
		return result;
	}

	/**
	 * Order of the list's sort types: 2 sender, 3 subject, 4 unread first, 5 star, 7 oldest first,
	 * any other newest first.
	 */
	private String sortOrder(int sortType) {
		// Ties are broken by newest date first. COLLATE NOCASE sorts "bob" and "Bob" together, and
		// seen in ascending order puts 0 (unread) first.
		switch (sortType) {
			case 2:
				return "sender COLLATE NOCASE, date DESC";
			case 3:
				return "subject COLLATE NOCASE, date DESC";
			case 4:
				return "seen, date DESC";
			case 5:
				return "star DESC, date DESC";
			case 7:
				return "date ASC";
			default:
				return "date DESC";
		}
	}

	/**
	 * One page of the folder's messages: totalLimit rows from limitOffset, in the sort type's
	 * order.
	 */
	@Override
	public MessageInfo[] queryMessages(Long folderId, int limitOffset, Integer totalLimit, int sortType) {
		// SQLite reads this as offset then count: offset 40 with totalLimit 20 gives "40,20",
		// which is rows 41 to 60. A negative offset becomes 0, and a null totalLimit returns every
		// row with the offset ignored.
		String limit = totalLimit == null ? null : Math.max(0, limitOffset) + "," + totalLimit;
		List<MessageInfo> messages = queryMessageList("folder_id = ?", idArg(folderId), sortOrder(sortType), limit);
		return messages.toArray(new MessageInfo[messages.size()]);
	}

	/**
	 * The folder's mail written here and not yet on the server (message id "-1"), such as saved
	 * drafts and queued mail.
	 */
	@Override
	public List listMessages(FolderInfo folder, AccountInfo accountInfo) {
		if (folder == null || folder.getId() == null) {
			return new ArrayList<MessageInfo>();
		}
		// "-1" is the mes_id of mail not yet on the server; addMessage treats that marker the same
		// way.
		return queryMessageList("folder_id = ? AND mes_id = ?",
				new String[] { String.valueOf(folder.getId()), "-1" }, "date DESC", null);
	}

	/**
	 * The folder's messages that contain the key in the search screen's field (searchType 1 sender,
	 * 2 recipients, 3 subject, 4 attachment names, else all of them), in the order of its sort
	 * type (1 newest first, 2 sender, 3 subject, 4 unread first, 5 star, 7 with attachments first).
	 */
	@Override
	public List searchMessages(String searchKey, int searchType, int sortType, long folderId) {
		// The key is trimmed; a null or blank key gives "%%", which matches every row whose field
		// is not NULL.
		String like = "%" + (searchKey == null ? "" : searchKey.trim()) + "%";
		// Matches only messages flagged with attachment 1 that also have an attachment row with a
		// matching file name.
		String attachment = "(attachment = 1 AND id IN (SELECT message_id FROM attachment WHERE file_name LIKE ?))";
		String field;
		String[] args;
		switch (searchType) {
			case 1:
				field = "sender LIKE ?";
				break;
			case 2:
				field = "(to_list LIKE ? OR cc_list LIKE ?)";
				break;
			case 3:
				field = "subject LIKE ?";
				break;
			case 4:
				field = attachment;
				break;
			default:
				field = "(subject LIKE ? OR sender LIKE ? OR to_list LIKE ? OR cc_list LIKE ? OR " + attachment + ")";
				break;
		}
		// Counts the ? marks in the chosen field so each one gets the pattern: the default field
		// has 5, giving 6 args with the folder id first. Any ? added to a field must also take the
		// pattern, or the arguments no longer fit.
		int count = field.length() - field.replace("?", "").length();
		args = new String[count + 1];
		// The folder id goes first because the selection starts with folder_id = ?.
		args[0] = String.valueOf(folderId);
		for (int i = 1; i <= count; i++) {
			args[i] = like;
		}
		// Sort type 7 means attachments first here, unlike sortOrder, where it means oldest first.
		String order = sortType == 7 ? "attachment DESC, date DESC" : sortOrder(sortType);
		return queryMessageList("folder_id = ? AND " + field, args, order, null);
	}

	/**
	 * Moves the messages into the destination folder here. Returns true when one was moved.
	 */
	@Override
	public boolean copyMessages(List messages, FolderInfo sourceFolder, FolderInfo destFolder, boolean checkOnServer) {
		// Each message keeps its row and only its folder_id changes; a message found by its local
		// id moves from whatever folder it was in.
		if (messages == null || destFolder == null || destFolder.getId() == null) {
			return false;
		}
		ContentValues values = new ContentValues();
		values.put("folder_id", destFolder.getId());
		SQLiteDatabase db = open();
		boolean result = false;
		for (Iterator it = messages.iterator(); it.hasNext();) {
			MessageInfo message = (MessageInfo) it.next();
			result |= db.update("message", values, messageSelection(message), messageArgs(message)) > 0;
		}
		// One recount after all the updates keeps total_local right for both folders.
		recountLocal(db);
		return result;
	}

	/**
	 * The local id of the message already stored in its folder under its server uid (or, when it
	 * has none, under its server message id), or null.
	 */
	@Override
	public Long addMessage(MessageInfo message) {
		// Nothing is stored here; the method only finds an existing row.
		if (message == null || message.getFolderId() == null) {
			return null;
		}
		String selection;
		String key;
		// uid wins. Without a uid, mes_id is used unless it is "-1"; such mail has no server key
		// to match, so null is returned.
		if (message.getUid() != null) {
			selection = "uid = ? AND folder_id = ?";
			key = String.valueOf(message.getUid());
		} else if (message.mesId != null && !"-1".equals(message.mesId)) {
			selection = "mes_id = ? AND folder_id = ?";
			key = message.mesId;
		} else {
			return null;
		}
		Cursor cursor = open().query("message", new String[] { "id" }, selection,
				new String[] { key, String.valueOf(message.getFolderId()) }, null, null, null);
		try {
			// Only the first matching row's id is returned.
			return cursor.moveToFirst() ? Long.valueOf(cursor.getLong(0)) : null;
		} finally {
			cursor.close();
		}
	}

	/**
	 * Stores the message: a message with a local id is updated (content that is not given is
	 * kept), any other is added with its attachment rows. Returns the local id, or null.
	 */
	@Override
	public Long saveMessage(MessageInfo message) {
		if (message == null) {
			return null;
		}
		ContentValues values = new ContentValues();
		// Fields are put even when null, so an update clears a stored uid or status that the
		// message lacks.
		values.put("mes_id", message.mesId);
		values.put("uid", message.uid);
		values.put("folder_id", message.getFolderId());
		values.put("sender", message.getSenderStr());
		values.put("to_list", message.getToList());
		values.put("cc_list", message.getCcList());
		values.put("bcc_list", message.getBccList());
		values.put("subject", message.subject);
		values.put("date", message.getDate());
		values.put("dt_str", message.getDtStr());
		values.put("star", message.getStar());
		values.put("seen", message.isSeen() ? 1 : 0);
		values.put("attachment", message.getAttachment());
		values.put("status", message.status);
		// Content is added only when present, so an update without content keeps the stored
		// bodies, while a new row gets NULL.
		if (message.htmlContent != null) {
			values.put("html_content", message.htmlContent);
		}
		if (message.textContent != null) {
			values.put("text_content", message.textContent);
		}
		SQLiteDatabase db = open();
		if (message.getId() != null) {
			// An id with no matching row updates nothing and falls through to insert, which
			// assigns a new id and overwrites the message's id.
			if (db.update("message", values, "id = ?", idArg(message.getId())) > 0) {
				return message.getId();
			}
		}
		// loaded_content is set to 0 only for new rows; an update leaves the stored value.
		values.put("loaded_content", 0);
		long id = db.insert("message", null, values);
		if (id == -1) {
			return null;
		}
		message.setId(Long.valueOf(id));
		// The recount follows the insert so that the message's folder counts it.
		recountLocal(db);
		// Attachment rows are written only on this insert path; updating a message never adds or
		// replaces them.
		List attachments = message.getAttachmentInfo();
		if (attachments != null) {
			for (Iterator it = attachments.iterator(); it.hasNext();) {
				AttachmentInfo attachment = (AttachmentInfo) it.next();
				ContentValues row = new ContentValues();
				// attachment_id is the INTEGER PRIMARY KEY: a null id lets SQLite assign one, and
				// the returned row id is written back. An id already in use makes insert return
				// -1, and the attachment keeps its id.
				row.put("attachment_id", attachment.getAttachmentId());
				row.put("message_id", id);
				row.put("file_name", attachment.getFileName());
				row.put("file_type", attachment.getFileType());
				row.put("size", attachment.getSize());
				long attachmentId = db.insert("attachment", null, row);
				if (attachmentId != -1) {
					attachment.setAttachmentId(Long.valueOf(attachmentId));
				}
			}
		}
		return Long.valueOf(id);
	}

	/**
	 * Takes the same path as markMessages, so the message's attachment rows are removed too and
	 * every folder's total_local is recounted.
	 */
	@Override
	public boolean deleteMessage(MessageInfo message) {
		if (message == null) {
			return false;
		}
		return deleteMessage(open(), message);
	}
}
