/*
 * Keeps user-chosen conversation names in the private "chatNames" preferences file, keyed by chat
 * key. A null or unknown key reads as null.
 */
package com.zalvitec.android.messenger.data;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Conversation names chosen by the user, kept per chat key (a contact's jid or a room id).
 */
public class ChatNameStore {
	private final SharedPreferences prefs;

	public ChatNameStore(Context context) {
		prefs = context.getSharedPreferences("chatNames", Context.MODE_PRIVATE);
	}

	/**
	 * Returns the saved name, or null when none was saved for the key.
	 */
	public String getName(String jid) {
		if (jid == null) {
			return null;
		}
		return prefs.getString(jid, null);
	}

	/**
	 * commit writes synchronously. A null name removes the key, as putString(key, null) does.
	 */
	public void saveName(String name, String jid) {
		prefs.edit().putString(jid, name).commit();
	}
}
