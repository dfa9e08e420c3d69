/*
 * Stores each user's mail settings as one row of the "settings" table, keyed by user_name, and
 * their signatures as Gson JSON in the "signature" table. Every method gets the database from
 * DatabaseStoreImpl.open, using the context and database name held by DbHelperBase. Settings are
 * written either whole, where saveSettings writes every column, or one field at a time by
 * preference key or by index. Both single-field paths end in saveField, which makes sure a row
 * exists and then updates a single column. KEYS and COLUMNS are parallel, so index i links a key
 * to its column. Signature reads all go through querySignatures.
 */
package com.zalvitec.android.data.impl.local;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.Gson;
import com.zalvitec.android.bizbean.mail.AccountInfo;
import com.zalvitec.android.bizbean.mail.MailSettingsInfo;
import com.zalvitec.android.bizbean.mail.SignatureResultInfo;
import com.zalvitec.android.dao.impl.DatabaseStoreImpl;
import com.zalvitec.android.mail.service.store.SettingsStore;
import com.zalvitec.android.service.impl.DbHelperBase;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Mail settings, one row per user name, and each user's signature list (each signature kept as
 * its JSON).
 */
public class LocalSettingsStore extends DbHelperBase implements SettingsStore {

	/**
	 * The settings fields by number, as the preference keys the app keeps them under; 5 is the
	 * used storage.
	 */
	private static final String[] KEYS = { "font_size", "default_folder", "notification", "sync_mail_box",
		"signature", "used_storage", "date_format", "shortFormat", "hourFormat", "preview", "signature_content" };

	/** The column of each field, in the order of KEYS. */
	private static final String[] COLUMNS = { "font_size", "default_folder", "notification", "sync_mail_box",
		"signature", "used_storage", "date_format", "short_format", "hour_format", "preview", "default_signature_content" };

	public LocalSettingsStore(Context context, String userName, String databaseName) {
		super(context, userName, databaseName);
	}

	/**
	 * Each call asks DatabaseStoreImpl.open again. The methods here close their cursors but never
	 * close the returned database.
	 */
	private SQLiteDatabase open() {
		return DatabaseStoreImpl.open(this.context, this.databaseName);
	}

	/**
	 * Stores the user's signature list in place of the one stored before.
	 */
	@Override
	public void saveSignatures(List signatures, AccountInfo accountInfo) {
		// An empty list is not skipped: it still deletes all of the user's stored signatures and
		// inserts nothing.
		if (accountInfo == null || signatures == null) {
			return;
		}
		SQLiteDatabase db = open();
		Gson gson = new Gson();
		// The delete and the inserts commit together, so an exception from any insert rolls back
		// the delete and the old list stays.
		db.beginTransaction();
		try {
			// All of the user's rows go first, so signatures left out of the new list do not
			// remain.
			db.delete("signature", "user_name = ?", new String[] { accountInfo.getUserName() });
			for (Iterator it = signatures.iterator(); it.hasNext();) {
				SignatureResultInfo signature = (SignatureResultInfo) it.next();
				ContentValues values = new ContentValues();
				values.put("user_name", accountInfo.getUserName());
				values.put("signature_id", signature.getSignatureId());
				// The whole object is stored as JSON; querySignatures turns it back with
				// Gson.fromJson.
				values.put("content", gson.toJson(signature));
				db.insertWithOnConflict("signature", null, values, SQLiteDatabase.CONFLICT_REPLACE);
			}
			// Without this call, endTransaction in the finally block rolls back every change.
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * True when a settings row exists for the user, and false for a null account or user name.
	 * Only user_name is selected because the caller needs existence, not values.
	 */
	@Override
	public boolean hasSettings(AccountInfo accountInfo) {
		if (accountInfo == null || accountInfo.getUserName() == null) {
			return false;
		}
		Cursor cursor = open().query("settings", new String[] { "user_name" }, "user_name = ?",
				new String[] { accountInfo.getUserName() }, null, null, null);
		try {
			return cursor.moveToFirst();
		} finally {
			cursor.close();
		}
	}

	/**
	 * Stores one setting of the user, named by its preference key.
	 */
	@Override
	public void saveSetting(String userName, String key, Object value) {
		// A linear search over KEYS. A key that is not listed stores nothing and gives no error.
		for (int i = 0; i < KEYS.length; i++) {
			if (KEYS[i].equals(key)) {
				saveField(userName, i, value);
				return;
			}
		}
	}

	/**
	 * Returns without storing anything for a null user or a field outside 0 to COLUMNS.length - 1,
	 * for example 11.
	 */
	private void saveField(String userName, int field, Object value) {
		if (userName == null || field < 0 || field >= COLUMNS.length) {
			return;
		}
		SQLiteDatabase db = open();
		ContentValues row = new ContentValues();
		row.put("user_name", userName);
		// A row holding only user_name is added first because the update below changes nothing for
		// a user with no row. CONFLICT_IGNORE makes the insert do nothing when it cannot add the
		// row.
		db.insertWithOnConflict("settings", null, row, SQLiteDatabase.CONFLICT_IGNORE);
		ContentValues values = new ContentValues();
		if (value == null) {
			values.putNull(COLUMNS[field]);
		} else if (value instanceof Number) {
			values.put(COLUMNS[field], Long.valueOf(((Number) value).longValue()));
		} else if (value instanceof Boolean) {
			values.put(COLUMNS[field], ((Boolean) value).booleanValue() ? 1 : 0);
		} else {
			values.put(COLUMNS[field], value.toString());
		}
		// Only the one column in values changes; the other columns keep their stored values.
		db.update("settings", values, "user_name = ?", new String[] { userName });
	}

	/**
	 * Replaces the settings stored for the account's user.
	 */
	@Override
	public void saveSettings(MailSettingsInfo settings, AccountInfo accountInfo) {
		if (settings == null || accountInfo == null || accountInfo.getUserName() == null) {
			return;
		}
		ContentValues values = new ContentValues();
		values.put("user_name", accountInfo.getUserName());
		values.put("font_size", settings.getFontSize());
		values.put("default_folder", settings.getDefaultFolder());
		values.put("notification", settings.getNotification());
		values.put("sync_mail_box", settings.getSyncMailBox());
		values.put("signature", settings.getSignature());
		values.put("used_storage", settings.getUsedStorage());
		values.put("date_format", settings.getDateFormat());
		values.put("short_format", settings.getShortFormat());
		values.put("hour_format", settings.getHourFormat());
		values.put("preview", settings.getPreview());
		values.put("default_signature_content", settings.getDefaultSignatureContent());
		// With CONFLICT_REPLACE a conflicting row is replaced whole, so every column takes its
		// value from settings. saveField, by contrast, changes just one column.
		open().insertWithOnConflict("settings", null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	/**
	 * The user's settings, or null when none are stored.
	 */
	@Override
	public MailSettingsInfo loadSettings(String userName) {
		if (userName == null) {
			return null;
		}
		MailSettingsInfo settings = null;
		// Every column is read by name, and getColumnIndexOrThrow throws IllegalArgumentException
		// when one is missing. Only the first matching row is used.
		Cursor cursor = open().query("settings", null, "user_name = ?", new String[] { userName }, null, null, null);
		try {
			if (cursor.moveToFirst()) {
				settings = new MailSettingsInfo();
				settings.setFontSize(cursor.getInt(cursor.getColumnIndexOrThrow("font_size")));
				settings.setDefaultFolder(cursor.getLong(cursor.getColumnIndexOrThrow("default_folder")));
				settings.setNotification(cursor.getInt(cursor.getColumnIndexOrThrow("notification")));
				settings.setSyncMailBox(cursor.getInt(cursor.getColumnIndexOrThrow("sync_mail_box")));
				settings.setSignature(cursor.getInt(cursor.getColumnIndexOrThrow("signature")));
				settings.setUsedStorage(cursor.getLong(cursor.getColumnIndexOrThrow("used_storage")));
				settings.setDateFormat(cursor.getString(cursor.getColumnIndexOrThrow("date_format")));
				settings.setShortFormat(cursor.getString(cursor.getColumnIndexOrThrow("short_format")));
				settings.setHourFormat(cursor.getString(cursor.getColumnIndexOrThrow("hour_format")));
				settings.setPreview(cursor.getInt(cursor.getColumnIndexOrThrow("preview")));
				settings.setDefaultSignatureContent(cursor.getString(cursor.getColumnIndexOrThrow("default_signature_content")));
			}
		} finally {
			cursor.close();
		}
		return settings;
	}

	@Override
	public SignatureResultInfo getSignature(int signatureId, AccountInfo accountInfo) {
		if (accountInfo == null) {
			return null;
		}
		// The id is passed as text in the selection arguments.
		List<SignatureResultInfo> signatures = querySignatures("user_name = ? AND signature_id = ?",
				new String[] { accountInfo.getUserName(), String.valueOf(signatureId) });
		// Only the first match is returned, and null when none exists.
		return signatures.isEmpty() ? null : signatures.get(0);
	}

	@Override
	public List listSignatures(AccountInfo accountInfo) {
		// A null account gives an empty list, not null.
		if (accountInfo == null) {
			return new ArrayList<SignatureResultInfo>();
		}
		return querySignatures("user_name = ?", new String[] { accountInfo.getUserName() });
	}

	private List<SignatureResultInfo> querySignatures(String selection, String[] selectionArgs) {
		List<SignatureResultInfo> signatures = new ArrayList<SignatureResultInfo>();
		Gson gson = new Gson();
		// Only the content column is selected, which is why index 0 is read below. Rows come back
		// in ascending signature_id order.
		Cursor cursor = open().query("signature", new String[] { "content" }, selection, selectionArgs, null, null, "signature_id");
		try {
			while (cursor.moveToNext()) {
				signatures.add(gson.fromJson(cursor.getString(0), SignatureResultInfo.class));
			}
		} finally {
			cursor.close();
		}
		return signatures;
	}

	/**
	 * Stores setting number field of the user and returns its preference key.
	 */
	@Override
	public String saveSettingByIndex(String userName, int field, Object value) {
		saveField(userName, field, value);
		// Out-of-range fields store nothing and return the number as text. For example, 5 gives
		// "used_storage" while 11 gives "11".
		return field >= 0 && field < KEYS.length ? KEYS[field] : String.valueOf(field);
	}
}
