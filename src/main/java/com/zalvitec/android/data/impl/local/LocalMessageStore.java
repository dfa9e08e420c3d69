/*
 * Reads and writes message and attachment rows of the local mail database for the message detail
 * screen, behind the AttachmentStore interface. Messages are read into MessageRecord beans and
 * found by local id, or as the neighbour of a message in date and uid order within a folder.
 * Bodies and attachments loaded from the server are written onto the message rows: cacheDetail
 * finds or adds the message from a server folder id and a uid, and replaceAttachments swaps a
 * message's attachment rows in one transaction. Attachment rows are tied to a message by its local
 * id, and downloaded files are recorded by path and content URI.
 */
package com.zalvitec.android.data.impl.local;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.zalvitec.android.activity.BaseActivity;
import com.zalvitec.android.bizbean.mail.AttachmentInfo;
import com.zalvitec.android.bizbean.mail.MessageDetailInfo;
import com.zalvitec.android.bizbean.mail.MessageDetailLocalInfo;
import com.zalvitec.android.bizbean.mail.NotificationMessageInfo;
import com.zalvitec.android.bizbean.mail.SearchInfo;
import com.zalvitec.android.dao.impl.DatabaseStoreImpl;
import com.zalvitec.android.data.model.MessageRecord;
import com.zalvitec.android.mail.service.store.AttachmentStore;
import com.zalvitec.android.service.impl.DbHelperBase;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import org.apache.commons.lang.StringUtils;

/**
 * A stored message read for the detail screen, its loaded body and its attachment rows.
 */
public class LocalMessageStore extends DbHelperBase implements AttachmentStore {

	public LocalMessageStore(Context context, String userName, String databaseName) {
		super(context, userName, databaseName);
	}

	private SQLiteDatabase open() {
		return DatabaseStoreImpl.open(this.context, this.databaseName);
	}

	/**
	 * uid stays null on the record when its column is NULL; star, seen and loaded_content are
	 * turned into an Integer and booleans.
	 */
	private MessageRecord readRecord(Cursor cursor) {
		MessageRecord record = new MessageRecord();
		record.setId(Long.valueOf(cursor.getLong(cursor.getColumnIndexOrThrow("id"))));
		record.setMesId(cursor.getString(cursor.getColumnIndexOrThrow("mes_id")));
		int column = cursor.getColumnIndexOrThrow("uid");
		if (!cursor.isNull(column)) {
			record.setUid(Long.valueOf(cursor.getLong(column)));
		}
		record.setFolderId(Long.valueOf(cursor.getLong(cursor.getColumnIndexOrThrow("folder_id"))));
		record.setSubject(cursor.getString(cursor.getColumnIndexOrThrow("subject")));
		record.setSenderStr(cursor.getString(cursor.getColumnIndexOrThrow("sender")));
		record.setTo(cursor.getString(cursor.getColumnIndexOrThrow("to_list")));
		record.setCc(cursor.getString(cursor.getColumnIndexOrThrow("cc_list")));
		record.setBcc(cursor.getString(cursor.getColumnIndexOrThrow("bcc_list")));
		record.setHtmlContent(cursor.getString(cursor.getColumnIndexOrThrow("html_content")));
		record.setTextContent(cursor.getString(cursor.getColumnIndexOrThrow("text_content")));
		record.setDate(cursor.getLong(cursor.getColumnIndexOrThrow("date")));
		record.setAttachmentFlag(cursor.getInt(cursor.getColumnIndexOrThrow("attachment")));
		record.setStar(Integer.valueOf(cursor.getInt(cursor.getColumnIndexOrThrow("star"))));
		record.setSeen(cursor.getInt(cursor.getColumnIndexOrThrow("seen")) != 0);
		record.setLoadedContent(cursor.getInt(cursor.getColumnIndexOrThrow("loaded_content")) != 0);
		return record;
	}

	/**
	 * The message next to the one at (date, uid) in the folder, among those matching the search
	 * keyword when there is one: newer when newer is set, else older.
	 */
	private MessageRecord findNeighbour(Long date, Long uid, Long folderId, SearchInfo searchInfo, boolean newer) {
		// Messages are ordered by date, then by uid with a NULL uid taken as 0, so two messages
		// with the same date still have a fixed order.
		String compare = newer ? ">" : "<";
		StringBuilder selection = new StringBuilder("folder_id = ? AND (date " + compare + " ? OR (date = ? AND IFNULL(uid, 0) "
				+ compare + " CAST(? AS INTEGER)))");
		List<String> args = new ArrayList<String>();
		// A null date or uid is taken as 0.
		String dateArg = String.valueOf(date == null ? 0 : date.longValue());
		args.add(String.valueOf(folderId));
		args.add(dateArg);
		args.add(dateArg);
		args.add(String.valueOf(uid == null ? 0 : uid.longValue()));
		if (searchInfo != null && searchInfo.getKeyword() != null && searchInfo.getKeyword().length() > 0) {
			selection.append(" AND (subject LIKE ? OR sender LIKE ? OR to_list LIKE ?)");
			String like = "%" + searchInfo.getKeyword() + "%";
			args.add(like);
			args.add(like);
			args.add(like);
		}
		// Example, newer from date 1000 and uid 5: rows with a date over 1000, or date 1000 and
		// uid over 5, sorted ascending with a limit of 1, give the nearest newer message. Older
		// uses < and sorts descending.
		String order = newer ? "date ASC, IFNULL(uid, 0) ASC" : "date DESC, IFNULL(uid, 0) DESC";
		Cursor cursor = open().query("message", null, selection.toString(), args.toArray(new String[args.size()]),
				null, null, order, "1");
		try {
			return cursor.moveToFirst() ? readRecord(cursor) : null;
		} finally {
			cursor.close();
		}
	}

	/**
	 * The message before the given one in the list (the next newer one).
	 */
	@Override
	public MessageRecord findPreviousMessage(Long date, Long uid, Long folderId, SearchInfo searchInfo) {
		return findNeighbour(date, uid, folderId, searchInfo, true);
	}

	/**
	 * The message after the given one in the list (the next older one).
	 */
	@Override
	public MessageRecord findNextMessage(Long date, Long uid, Long folderId, SearchInfo searchInfo) {
		return findNeighbour(date, uid, folderId, searchInfo, false);
	}

	@Override
	public MessageRecord findMessageById(Long id) {
		// A null id gives null without a query, as a missing row does.
		if (id == null) {
			return null;
		}
		Cursor cursor = open().query("message", null, "id = ?", new String[] { String.valueOf(id) }, null, null, null);
		try {
			return cursor.moveToFirst() ? readRecord(cursor) : null;
		} finally {
			cursor.close();
		}
	}

	/**
	 * Each attachment gets its own row under messageId, and a row in conflict on a unique
	 * constraint is replaced. The new row id is written back to the bean as its attachment id, so
	 * a later downloadAttachment call matches the stored row; on -1 the bean keeps its old id.
	 */
	private void insertAttachments(SQLiteDatabase db, AttachmentInfo[] attachments, Long messageId) {
		for (AttachmentInfo attachment : attachments) {
			ContentValues values = new ContentValues();
			values.put("attachment_id", attachment.getAttachmentId());
			values.put("message_id", messageId);
			values.put("file_name", attachment.getFileName());
			values.put("file_type", attachment.getFileType());
			values.put("size", attachment.getSize());
			values.put("content_uri", attachment.getContentUri());
			if (attachment.getFile() != null) {
				values.put("file_path", attachment.getFile().getAbsolutePath());
			}
			long id = db.insertWithOnConflict("attachment", null, values, SQLiteDatabase.CONFLICT_REPLACE);
			if (id != -1) {
				attachment.setAttachmentId(Long.valueOf(id));
			}
		}
	}

	/**
	 * Puts the attachments under the message with the given local id, in place of the ones it had.
	 */
	@Override
	public boolean replaceAttachments(AttachmentInfo[] attachments, String messageId) {
		if (attachments == null || messageId == null) {
			return false;
		}
		Long id;
		try {
			// The message id must be the numeric local id; text that is not a number gives false
			// with nothing changed.
			id = Long.valueOf(messageId);
		} catch (NumberFormatException e) {
			return false;
		}
		SQLiteDatabase db = open();
		// The delete and the inserts commit together, so a failure midway leaves the old
		// attachment rows in place.
		db.beginTransaction();
		try {
			db.delete("attachment", "message_id = ?", new String[] { messageId });
			insertAttachments(db, attachments, id);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		return true;
	}

	/**
	 * Stores the loaded HTML body of the message.
	 */
	@Override
	public boolean saveHtmlContent(Long messageId, String htmlContent) {
		if (messageId == null) {
			return false;
		}
		ContentValues values = new ContentValues();
		values.put("html_content", htmlContent);
		// Setting loaded_content to 1 marks the body as loaded; the text body is left as it is.
		values.put("loaded_content", 1);
		return open().update("message", values, "id = ?", new String[] { String.valueOf(messageId) }) > 0;
	}

	/**
	 * Records where the attachment was downloaded to.
	 */
	@Override
	public boolean downloadAttachment(AttachmentInfo attachment) {
		if (attachment == null || attachment.getAttachmentId() == null) {
			return false;
		}
		ContentValues values = new ContentValues();
		values.put("content_uri", attachment.getContentUri());
		if (attachment.getFile() != null) {
			values.put("file_path", attachment.getFile().getAbsolutePath());
		}
		SQLiteDatabase db = open();
		String[] id = new String[] { String.valueOf(attachment.getAttachmentId()) };
		// Updates the row with this attachment id when there is one; otherwise a new row is added
		// with the bean's name, type and size. Returns false only when no row matched and the
		// insert failed.
		if (db.update("attachment", values, "attachment_id = ?", id) > 0) {
			return true;
		}
		values.put("attachment_id", attachment.getAttachmentId());
		values.put("file_name", attachment.getFileName());
		values.put("file_type", attachment.getFileType());
		values.put("size", attachment.getSize());
		return db.insert("attachment", null, values) != -1;
	}

	/**
	 * Stores a message detail loaded from the server (its body and attachments) on the local
	 * message with its uid in its folder (given by server folder id), adding the message with its
	 * sender and subject when it is not stored yet, and gives the detail the local message id.
	 * Returns true when stored.
	 */
	@Override
	public boolean cacheDetail(MessageDetailLocalInfo detail) {
		if (detail == null || detail.getIdMail() == null || detail.getFolderId() == null) {
			return false;
		}
		SQLiteDatabase db = open();
		Long folderId = null;
		// The detail names its folder by the server id; this finds the local id that message rows
		// use. A folder not stored here gives false, and nothing is written.
		Cursor cursor = db.query("folder", new String[] { "id" }, "folder_id = ?",
				new String[] { String.valueOf(detail.getFolderId()) }, null, null, null);
		try {
			if (cursor.moveToFirst()) {
				folderId = Long.valueOf(cursor.getLong(0));
			}
		} finally {
			cursor.close();
		}
		if (folderId == null) {
			return false;
		}
		Long messageId = null;
		// The message is matched on its uid within that local folder.
		cursor = db.query("message", new String[] { "id" }, "uid = ? AND folder_id = ?",
				new String[] { String.valueOf(detail.getIdMail()), String.valueOf(folderId) }, null, null, null);
		try {
			if (cursor.moveToFirst()) {
				messageId = Long.valueOf(cursor.getLong(0));
			}
		} finally {
			cursor.close();
		}
		ContentValues values = new ContentValues();
		values.put("html_content", detail.getBodyMessage());
		values.put("loaded_content", 1);
		AttachmentInfo[] attachments = detail.getAttachmentNames();
		boolean hasAttachments = attachments != null && attachments.length > 0;
		// The attachment flag follows the detail and is set to 0 when it has no attachments.
		values.put("attachment", hasAttachments ? 1 : 0);
		if (messageId != null) {
			db.update("message", values, "id = ?", new String[] { String.valueOf(messageId) });
		} else {
			// A new row gets the sender as "Name <address>", or only the address when the name is
			// blank, the current time as its date, and is neither starred nor seen.
			values.put("uid", detail.getIdMail());
			values.put("folder_id", folderId);
			NotificationMessageInfo sender = detail.getNotificationInfo();
			if (sender != null) {
				values.put("sender", StringUtils.isBlank(sender.getPersonal()) ? sender.getAddress()
						: sender.getPersonal() + " <" + sender.getAddress() + ">");
				values.put("subject", sender.getSubject());
			}
			values.put("date", System.currentTimeMillis());
			values.put("star", 0);
			values.put("seen", 0);
			long id = db.insert("message", null, values);
			if (id == -1) {
				return false;
			}
			messageId = Long.valueOf(id);
		}
		// Stored attachment rows are replaced only when the detail has some; when it has none the
		// old rows stay. These writes are not in a transaction.
		if (hasAttachments) {
			db.delete("attachment", "message_id = ?", new String[] { String.valueOf(messageId) });
			insertAttachments(db, attachments, messageId);
		}
		// Set only once the message row exists, so the caller gets a local id it can use.
		detail.setLocalMessageId(messageId);
		return true;
	}

	/**
	 * Stores the attachments of the message shown, in place of the ones it had.
	 */
	@Override
	public boolean saveAttachments(AttachmentInfo[] attachments, MessageDetailInfo detail) {
		if (detail == null || detail.getId() == null) {
			return false;
		}
		// The local message id is passed as text; replaceAttachments turns it back into a number
		// and returns false for null attachments.
		return replaceAttachments(attachments, String.valueOf(detail.getId()));
	}

	/**
	 * The message's attachments; a downloaded one comes with its file and content URI.
	 */
	@Override
	public List listAttachments(BaseActivity activity, MessageDetailInfo detail) {
		List<AttachmentInfo> attachments = new ArrayList<AttachmentInfo>();
		// Never null: a detail without an id gives an empty list.
		if (detail == null || detail.getId() == null) {
			return attachments;
		}
		Cursor cursor = open().query("attachment", null, "message_id = ?", new String[] { String.valueOf(detail.getId()) },
				null, null, "attachment_id");
		try {
			while (cursor.moveToNext()) {
				AttachmentInfo attachment = new AttachmentInfo();
				attachment.setAttachmentId(Long.valueOf(cursor.getLong(cursor.getColumnIndexOrThrow("attachment_id"))));
				attachment.setFileName(cursor.getString(cursor.getColumnIndexOrThrow("file_name")));
				attachment.setFileType(cursor.getString(cursor.getColumnIndexOrThrow("file_type")));
				attachment.setSize(cursor.getLong(cursor.getColumnIndexOrThrow("size")));
				String contentUri = cursor.getString(cursor.getColumnIndexOrThrow("content_uri"));
				if (contentUri != null) {
					attachment.setContentUri(contentUri);
					attachment.setUri(Uri.parse(contentUri));
				}
				String path = cursor.getString(cursor.getColumnIndexOrThrow("file_path"));
				// The file is set only when the stored path still exists on disk, so a removed
				// download shows no file even while its content URI is still set.
				if (path != null && new File(path).exists()) {
					attachment.setFile(new File(path));
				}
				attachments.add(attachment);
			}
		} finally {
			cursor.close();
		}
		return attachments;
	}
}
