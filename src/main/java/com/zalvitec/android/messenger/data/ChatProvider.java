/*
 * Exposes one SQLite table through three URIs. "chats" addresses all rows, "chats/<id>" one row,
 * and "conversations" the grouped rows. query picks a default order per URI and, for
 * conversations, an aggregate projection. insert fills in date, conv and is_group_chat when the
 * caller leaves them out. Every write notifies observers of both chatUri and conversationUri, so
 * message lists and conversation lists refresh together.
 */
package com.zalvitec.android.messenger.data;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

/**
 * Chat history of the messenger. Every message, sent or received, one-to-one or in a room, is a
 * row of the chats table. The conversations URI reads the same rows grouped by conversation (the
 * caller's selection ends with ") GROUP BY (conv "): each conversation gives its latest message and
 * its number of unread messages.
 */
public class ChatProvider extends ContentProvider {
	public static final String AUTHORITY = "com.zalvitec.android.messenger.provider.Chats";
	public static final Uri chatUri = Uri.parse("content://" + AUTHORITY + "/chats");
	public static final Uri conversationUri = Uri.parse("content://" + AUTHORITY + "/conversations");

	private static final String TABLE = "chats";
	private static final int CHATS = 1;
	private static final int CHAT_ID = 2;
	private static final int CONVERSATIONS = 3;
	private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

	/** Columns of a conversation row: the values of its latest message, plus the unread count. */
	private static final String[] CONVERSATION_PROJECTION = new String[] { "_id", "max(date) AS date",
			"from_me", "conv", "jid", "message", "html_message", "is_group_chat", "user", "multicast",
			"sum(CASE WHEN from_me = 0 AND read = 0 THEN 1 ELSE 0 END) AS num_unread" };

	static {
		// "#" matches only numeric segments, so "chats/abc" matches nothing and is rejected.
		uriMatcher.addURI(AUTHORITY, "chats", CHATS);
		uriMatcher.addURI(AUTHORITY, "chats/#", CHAT_ID);
		uriMatcher.addURI(AUTHORITY, "conversations", CONVERSATIONS);
	}

	private SQLiteOpenHelper dbHelper;

	@Override
	public boolean onCreate() {
		dbHelper = new ChatDatabaseHelper(getContext());
		return true;
	}

	@Override
	public String getType(Uri uri) {
		switch (uriMatcher.match(uri)) {
		case CHATS:
		case CONVERSATIONS:
			return "vnd.android.cursor.dir/vnd.DubuMessenger.chat";
		case CHAT_ID:
			return "vnd.android.cursor.item/vnd.DubuMessenger.chat";
		default:
			throw new IllegalArgumentException("Unknown URL " + uri);
		}
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
		builder.setTables(TABLE);
		String order = sortOrder;
		switch (uriMatcher.match(uri)) {
		case CHATS:
			// Messages default to oldest first.
			if (TextUtils.isEmpty(order)) {
				order = "date";
			}
			break;
		case CHAT_ID:
			// parseId reads the last path segment as a long. The builder ANDs this filter with any
			// selection the caller passes.
			builder.appendWhere("_id=" + ContentUris.parseId(uri));
			break;
		case CONVERSATIONS:
			// Only a null projection gets the aggregate columns. A caller passing its own
			// projection gets plain rows.
			if (projection == null) {
				projection = CONVERSATION_PROJECTION;
			}
			if (TextUtils.isEmpty(order)) {
				order = "date desc";
			}
			break;
		default:
			throw new IllegalArgumentException("Unknown URL " + uri);
		}
		// groupBy is null, and the builder wraps the selection in parentheses. Example: "user = ?)
		// GROUP BY (conv" becomes "WHERE (user = ?) GROUP BY (conv)", which is how conversations
		// get grouped.
		Cursor cursor = builder.query(dbHelper.getReadableDatabase(), projection, selection,
				selectionArgs, null, null, order);
		if (cursor != null) {
			// Observers of the queried URI are told of changes; notifyChanged posts to both URIs.
			cursor.setNotificationUri(getContext().getContentResolver(), uri);
		}
		return cursor;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		if (uriMatcher.match(uri) != CHATS) {
			throw new IllegalArgumentException("Cannot insert into URL: " + uri);
		}
		// Working on a copy keeps the defaults added below out of the caller's values.
		ContentValues row = values != null ? new ContentValues(values) : new ContentValues();
		if (!row.containsKey("date")) {
			row.put("date", System.currentTimeMillis());
		}
		// The conversation key: the room for group messages, otherwise the contact.
		if (!row.containsKey("conv")) {
			// With neither group_chat nor jid present, conv is stored as null.
			String group = row.getAsString("group_chat");
			row.put("conv", group != null ? group : row.getAsString("jid"));
		}
		if (!row.containsKey("is_group_chat")) {
			row.put("is_group_chat", row.getAsString("group_chat") != null ? 1 : 0);
		}
		// "jid" is the null-column hack that lets an empty row be inserted. insert returns -1 on
		// failure.
		long id = dbHelper.getWritableDatabase().insert(TABLE, "jid", row);
		if (id < 0) {
			throw new SQLException("Failed to insert row into " + uri);
		}
		Uri rowUri = ContentUris.withAppendedId(chatUri, id);
		notifyChanged();
		return rowUri;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int count;
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		switch (uriMatcher.match(uri)) {
		case CHATS:
		case CONVERSATIONS:
			// Both list URIs update whatever the selection matches, and a null selection updates
			// every row.
			count = db.update(TABLE, values, selection, selectionArgs);
			break;
		case CHAT_ID:
			count = db.update(TABLE, values, whereWithId(uri, selection), selectionArgs);
			break;
		default:
			throw new UnsupportedOperationException("Cannot update URL: " + uri);
		}
		// Observers are notified even when nothing changed.
		notifyChanged();
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int count;
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		switch (uriMatcher.match(uri)) {
		case CHATS:
		case CONVERSATIONS:
			count = db.delete(TABLE, selection, selectionArgs);
			break;
		case CHAT_ID:
			count = db.delete(TABLE, whereWithId(uri, selection), selectionArgs);
			break;
		default:
			throw new IllegalArgumentException("Cannot delete from URL: " + uri);
		}
		notifyChanged();
		return count;
	}

	private static String whereWithId(Uri uri, String selection) {
		// Example: "chats/7" with selection "read = 0" gives "_id=7 AND (read = 0)".
		String where = "_id=" + ContentUris.parseId(uri);
		if (!TextUtils.isEmpty(selection)) {
			where = where + " AND (" + selection + ")";
		}
		return where;
	}

	private void notifyChanged() {
		getContext().getContentResolver().notifyChange(chatUri, null);
		getContext().getContentResolver().notifyChange(conversationUri, null);
	}

	/**
	 * The chats table. from_me is 1 for own messages; read is the read flag of a received message
	 * and the delivery state of a sent one; pid is the XMPP packet id; chat_type 1 is a file whose
	 * path is kept, waiting 1 a received file not yet accepted, transfer_status -1 failed, 0 running,
	 * 1 done; msg_event_flag 1 once the read notice was sent.
	 */
	private static class ChatDatabaseHelper extends SQLiteOpenHelper {
		ChatDatabaseHelper(Context context) {
			super(context, "chat.db", null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// The stored num_unread column is shadowed in conversation queries by the computed
			// alias of the same name.
			db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, date INTEGER, "
					+ "user TEXT, jid TEXT, group_chat TEXT, conv TEXT, is_group_chat INTEGER DEFAULT 0, "
					+ "multicast INTEGER DEFAULT 0, from_me INTEGER DEFAULT 0, read INTEGER DEFAULT 0, "
					+ "message TEXT, html_message TEXT, pid TEXT, path TEXT, chat_type INTEGER DEFAULT 0, "
					+ "transfer_status INTEGER DEFAULT 0, waiting INTEGER DEFAULT 0, num_unread INTEGER DEFAULT 0, "
					+ "msg_event_flag INTEGER DEFAULT 0)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Any version change drops the table, losing all chat history, and then creates it
			// again.
			db.execSQL("DROP TABLE IF EXISTS " + TABLE);
			onCreate(db);
		}
	}
}
