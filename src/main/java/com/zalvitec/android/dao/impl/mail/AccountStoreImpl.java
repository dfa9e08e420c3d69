/*
 * Reads and writes rows of the shared account table, keyed by user_name, through the connection
 * DatabaseStoreImpl.open hands out for this store's database name. findAccount maps one row back
 * into an AccountInfo. verifyAccount adds a row only when none exists, updateAccount overwrites or
 * adds, and deleteAccount removes the row. Every method returns false, null or nothing for a null
 * account or user name without touching the database.
 */
package com.zalvitec.android.dao.impl.mail;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zalvitec.android.bizbean.mail.AccountInfo;
import com.zalvitec.android.dao.impl.DatabaseStoreImpl;
import com.zalvitec.android.mail.service.store.AccountStore;
import com.zalvitec.android.service.impl.DbHelperBase;

/**
 * The stored mail accounts, one row per user name in table account.
 */
public class AccountStoreImpl extends DbHelperBase implements AccountStore {

	public AccountStoreImpl(Context context, String userName, String databaseName) {
		super(context, userName, databaseName);
	}

	private SQLiteDatabase open() {
		// Fetches the shared connection on every call instead of keeping one, so the store still
		// works after onStop has closed the old helper.
		return DatabaseStoreImpl.open(this.context, this.databaseName);
	}

	private ContentValues toValues(AccountInfo account) {
		// Keys are the account table's column names; string fields that are null are stored as SQL
		// NULL.
		ContentValues values = new ContentValues();
		values.put("user_name", account.getUserName());
		values.put("password", account.getPassword());
		values.put("session_id", account.getSessionId());
		values.put("full_name", account.getFullName());
		values.put("account_id", account.getAccountId());
		values.put("domain_id", account.getDomainId());
		values.put("status", account.getStatus());
		return values;
	}

	/**
	 * Looks the account up by userName, or by currentUser when no userName is given. Returns null
	 * when it is not stored.
	 */
	@Override
	public AccountInfo findAccount(String currentUser, String userName) {
		// userName wins over currentUser: ("a", null) looks up "a", and ("a", "b") looks up "b".
		String name = userName != null ? userName : currentUser;
		if (name == null) {
			return null;
		}
		AccountInfo account = null;
		// user_name is the primary key, so at most one row matches.
		Cursor cursor = open().query("account", null, "user_name = ?", new String[] { name }, null, null, null);
		try {
			if (cursor.moveToFirst()) {
				account = new AccountInfo();
				account.setUserName(cursor.getString(cursor.getColumnIndexOrThrow("user_name")));
				account.setPassword(cursor.getString(cursor.getColumnIndexOrThrow("password")));
				account.setSessionId(cursor.getString(cursor.getColumnIndexOrThrow("session_id")));
				account.setFullName(cursor.getString(cursor.getColumnIndexOrThrow("full_name")));
				account.setAccountId(cursor.getInt(cursor.getColumnIndexOrThrow("account_id")));
				account.setDomainId(cursor.getInt(cursor.getColumnIndexOrThrow("domain_id")));
				account.setStatus(cursor.getInt(cursor.getColumnIndexOrThrow("status")));
			}
		} finally {
			cursor.close();
		}
		return account;
	}

	/**
	 * Makes sure the account is stored: a user not stored yet is added. Returns true when the
	 * account is stored afterwards.
	 */
	@Override
	public boolean verifyAccount(AccountInfo account) {
		if (account == null || account.getUserName() == null) {
			return false;
		}
		// An existing row is left as it is, so a changed password or session id is not written
		// here; updateAccount is the method that writes those.
		if (hasAccount(account)) {
			return true;
		}
		// insert returns -1 when the row could not be added.
		return open().insert("account", null, toValues(account)) != -1;
	}

	/**
	 * Removes the account's row. Returns true when there was one.
	 */
	@Override
	public boolean deleteAccount(AccountInfo account) {
		if (account == null || account.getUserName() == null) {
			return false;
		}
		// The count of deleted rows tells whether a row existed.
		return open().delete("account", "user_name = ?", new String[] { account.getUserName() }) > 0;
	}

	@Override
	public boolean hasAccount(AccountInfo account) {
		if (account == null || account.getUserName() == null) {
			return false;
		}
		Cursor cursor = open().query("account", new String[] { "user_name" }, "user_name = ?",
				new String[] { account.getUserName() }, null, null, null);
		try {
			// The result is true when the lookup found a row; the finally block closes the cursor
			// after that value is taken.
			return cursor.moveToFirst();
		} finally {
			cursor.close();
		}
	}

	/**
	 * Stores the account's current values, replacing the row of the same user or adding one.
	 */
	@Override
	public void updateAccount(AccountInfo account) {
		if (account == null || account.getUserName() == null) {
			return;
		}
		// CONFLICT_REPLACE removes the old row with the same user_name and inserts a new one, so
		// every column takes the account's current value, nulls included.
		open().insertWithOnConflict("account", null, toValues(account), SQLiteDatabase.CONFLICT_REPLACE);
	}
}
