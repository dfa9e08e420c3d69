/*
 * Creates the five roster tables on first open. On any version change it drops all five and
 * creates them again, discarding stored contacts. groups_roster links groups and contacts through
 * their _id values.
 */
package com.zalvitec.android.messenger.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Roster database behind RosterProvider: contacts, their groups, the links between both, the
 * members of group chats and contact profiles.
 */
class DatabaseHelper extends SQLiteOpenHelper {
	private static final String DATABASE_NAME = "roster.db";
	/**
	 * Raising this value runs onUpgrade, which clears every table.
	 */
	private static final int DATABASE_VERSION = 1;

	DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// user is the owning account's bare Jabber id, which keys the roster rows. The three
		// status_mode columns hold separate states per client kind.
		db.execSQL("CREATE TABLE roster (_id INTEGER PRIMARY KEY AUTOINCREMENT, user TEXT, jid TEXT, "
				+ "user_personal_name TEXT, user_comp_name TEXT, "
				+ "status_mode INTEGER DEFAULT 0, status_mode_mobile INTEGER DEFAULT 0, status_mode_web INTEGER DEFAULT 0, "
				+ "status_message TEXT, res_wclient TEXT, roster_group TEXT, modify_key TEXT, photo_key TEXT)");
		db.execSQL("CREATE TABLE groups (_id INTEGER PRIMARY KEY AUTOINCREMENT, user TEXT, roster_group TEXT, "
				+ "cat_type INTEGER DEFAULT 0, group_type INTEGER DEFAULT 1)");
		db.execSQL("CREATE TABLE groups_roster (group_id INTEGER, contact_id INTEGER)");
		db.execSQL("CREATE TABLE groups_chat (_id INTEGER PRIMARY KEY AUTOINCREMENT, room_id TEXT, room_name TEXT, "
				+ "user TEXT, chat_members TEXT)");
		db.execSQL("CREATE TABLE roster_profile (_id INTEGER PRIMARY KEY AUTOINCREMENT, mail TEXT, "
				+ "user_personal_name TEXT, user_comp_name TEXT, modify_key TEXT, photo_key TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS roster");
		db.execSQL("DROP TABLE IF EXISTS groups");
		db.execSQL("DROP TABLE IF EXISTS groups_roster");
		db.execSQL("DROP TABLE IF EXISTS groups_chat");
		db.execSQL("DROP TABLE IF EXISTS roster_profile");
		onCreate(db);
	}
}
