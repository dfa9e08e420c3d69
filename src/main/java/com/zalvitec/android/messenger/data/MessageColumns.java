/*
 * Exposes the Android base row columns plus four message column names, returned as a new list in
 * the order date, from_me, jid, message on every call.
 */
package com.zalvitec.android.messenger.data;

import android.provider.BaseColumns;

import java.util.ArrayList;

public final class MessageColumns implements BaseColumns
{

	public static ArrayList getColumns()
	{
		ArrayList list = new ArrayList();
		list.add("date");
		list.add("from_me");
		list.add("jid");
		list.add("message");
		return list;
	}
}
