package com.zalvitec.android.service.impl;

import android.content.Context;

public abstract class DbHelperBase{
	protected String databaseName = "zalvitec.db";
	protected String userName = null;
	protected Context context = null;
	public DbHelperBase(Context context, String userName, String databaseName) {
		// The constructor always replaces the zalvitec.db default, even with null.
		this.databaseName = databaseName;
		this.userName = userName;
		this.context = context;
	}
}
