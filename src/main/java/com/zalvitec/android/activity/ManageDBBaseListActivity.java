/*
 * Base activity that gives subclasses an AccountManager in dbService. It is built in the
 * constructor with fallbackName and dbName, and onCreate logs it into that database right after
 * the base setup.
 */
package com.zalvitec.android.activity;

import android.os.Bundle;

import com.zalvitec.android.service.impl.AccountManager;

public class ManageDBBaseListActivity extends BaseActivity {
	protected AccountManager dbService = null;

	public ManageDBBaseListActivity() {
		if (dbService == null) {
			dbService = new AccountManager(this, fallbackName, dbName);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// login database
		dbService.login(fallbackName, dbName);
	}
}
