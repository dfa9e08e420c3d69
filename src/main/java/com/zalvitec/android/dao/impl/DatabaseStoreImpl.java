/*
 * Keeps one SQLiteOpenHelper per database name and application context in a static map, so every
 * store that calls open with the same name gets the same connection. The helper creates every
 * table in TABLES on first use and runs them again on a version change. An instance is the
 * lifecycle hook: onStart opens its database and holds the connection, and onStop removes and
 * closes the shared helper so the next open builds a new one. The listener callbacks only log.
 */
package com.zalvitec.android.dao.impl;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.zalvitec.android.failure.MailFailure;
import com.zalvitec.android.mail.service.MessageServiceListener;
import com.zalvitec.android.service.impl.DbHelperBase;

import java.util.HashMap;
import java.util.Map;

/**
 * The local mail database. It holds the tables of every local store (accounts, folders, messages,
 * attachments, settings, signatures and address book contacts), and AccountManager starts
 * and stops it on login.
 *
 * Like every store, it is built with the user name and then the database name; AccountManager
 * calls these provider and userName, so setProvider sets the user and setUserName the database.
 */
public class DatabaseStoreImpl extends DbHelperBase implements MessageServiceListener {
	/**
	 * Raising this makes the helper call onUpgrade, which only reruns the CREATE TABLE IF NOT
	 * EXISTS statements: missing tables are added, but the columns of existing tables do not
	 * change.
	 */
	private static final int DATABASE_VERSION = 1;

	/** One open helper per database file of an application, shared by every store on that file. */
	private static final Map<String, SQLiteOpenHelper> helpers = new HashMap<String, SQLiteOpenHelper>();

	/**
	 * Every statement uses IF NOT EXISTS, so running them all again on an existing file leaves the
	 * existing tables and their rows as they are.
	 */
	private static final String[] TABLES = {
		"CREATE TABLE IF NOT EXISTS account (user_name TEXT PRIMARY KEY, password TEXT, session_id TEXT,"
			+ " full_name TEXT, account_id INTEGER, domain_id INTEGER, status INTEGER)",
		"CREATE TABLE IF NOT EXISTS folder (id INTEGER PRIMARY KEY AUTOINCREMENT, folder_id INTEGER,"
			+ " path TEXT, type INTEGER, level INTEGER, parent_id INTEGER, position INTEGER,"
			+ " total INTEGER, num_unread INTEGER, total_local INTEGER, revision INTEGER,"
			+ " account_id INTEGER, domain_id INTEGER)",
		"CREATE TABLE IF NOT EXISTS message (id INTEGER PRIMARY KEY AUTOINCREMENT, mes_id TEXT, uid INTEGER,"
			+ " folder_id INTEGER, sender TEXT, to_list TEXT, cc_list TEXT, bcc_list TEXT, subject TEXT,"
			+ " html_content TEXT, text_content TEXT, date INTEGER, dt_str TEXT, star INTEGER, seen INTEGER,"
			+ " attachment INTEGER, status INTEGER, loaded_content INTEGER)",
		"CREATE TABLE IF NOT EXISTS attachment (attachment_id INTEGER PRIMARY KEY, message_id INTEGER,"
			+ " file_name TEXT, file_type TEXT, size INTEGER, content_uri TEXT, file_path TEXT)",
		"CREATE TABLE IF NOT EXISTS settings (user_name TEXT PRIMARY KEY, font_size INTEGER,"
			+ " default_folder INTEGER, notification INTEGER, sync_mail_box INTEGER, signature INTEGER,"
			+ " preview INTEGER, used_storage INTEGER, date_format TEXT, short_format TEXT,"
			+ " hour_format TEXT, default_signature_content TEXT)",
		"CREATE TABLE IF NOT EXISTS signature (user_name TEXT, signature_id INTEGER, content TEXT,"
			+ " PRIMARY KEY (user_name, signature_id))"
	};

	private SQLiteDatabase database = null;

	public DatabaseStoreImpl(Context context, String provider, String userName) {
		super(context, provider, userName);
	}

	/**
	 * Opens (and on first use creates) the named database with every local table. The same
	 * connection is handed to every caller until onStop closes it.
	 */
	public static SQLiteDatabase open(Context context, String databaseName) {
		// A null name falls back to this default; onStop applies the same default so that both
		// compute the same key.
		if (databaseName == null) {
			databaseName = "zalvitec.db";
		}
		// The application context is used for both the helper and the key, so stores built with
		// different activity contexts of one app share one helper.
		Context application = context.getApplicationContext();
		SQLiteOpenHelper helper;
		// Lookup and insert happen under one lock, so two threads opening the same name at once
		// end up with a single helper.
		synchronized (helpers) {
			helper = helpers.get(helperKey(application, databaseName));
			if (helper == null) {
				helper = new SQLiteOpenHelper(application, databaseName, null, DATABASE_VERSION) {
					@Override
					public void onCreate(SQLiteDatabase db) {
						for (String table : TABLES) {
							db.execSQL(table);
						}
					}

					@Override
					public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
						onCreate(db);
					}
				};
				helpers.put(helperKey(application, databaseName), helper);
			}
		}
		// This call runs outside the lock; on the first call for a file, this is where onCreate or
		// onUpgrade runs.
		return helper.getWritableDatabase();
	}

	private static String helperKey(Context application, String databaseName) {
		// The key has the form "name@hash", where hash is the identity hash of the application
		// object, so the same name under two application contexts gets two helpers.
		return databaseName + "@" + System.identityHashCode(application);
	}

	/**
	 * Opens this store's database; a database that cannot be opened is reported as MailFailure.
	 */
	@Override
	public void onStart() throws MailFailure {
		try {
			// The connection is kept in the field; onStop only checks it to decide whether there
			// is anything to close.
			this.database = open(this.context, this.databaseName);
		} catch (Exception e) {
			// The cause is logged here because MailFailure is thrown without it.
			Log.e("Dubu Database", "open " + this.databaseName, e);
			throw new MailFailure();
		}
	}

	/**
	 * Closes the database; the next open reconnects.
	 */
	@Override
	public void onStop() {
		if (this.database != null) {
			// This must match the default in open, or the key would miss and the helper would stay
			// open.
			String name = this.databaseName == null ? "zalvitec.db" : this.databaseName;
			synchronized (helpers) {
				// Removing the helper closes it for every store on this database, not just this
				// one; the next open call builds a new helper.
				SQLiteOpenHelper helper = helpers.remove(helperKey(this.context.getApplicationContext(), name));
				if (helper != null) {
					helper.close();
				}
			}
			this.database = null;
		}
	}

	@Override
	public void onSuccess(String message) {
		Log.d("Dubu Database", message);
	}

	@Override
	public void onFailure(String message) {
		Log.e("Dubu Database", message);
	}

	@Override
	public void bindContext(Context context) {
		this.context = context;
	}

	public void setUserName(String userName) {
		this.databaseName = userName;
	}

	public void setProvider(String provider) {
		this.userName = provider;
	}
}
