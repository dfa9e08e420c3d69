/*
 * Stores muted chats as true flags in the private "chatSoundOff" preferences. Unmuting removes the
 * key rather than storing false. A null jid always reads as sound on.
 */
package com.zalvitec.android.messenger.data;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Per-chat sound switch. Only muted chats are stored, so a chat plays sound until muted.
 */
public class ChatSoundSettings {
	private final SharedPreferences prefs;

	public ChatSoundSettings(Context context) {
		prefs = context.getSharedPreferences("chatSoundOff", Context.MODE_PRIVATE);
	}

	/**
	 * True when the chat has been muted.
	 */
	public boolean contains(String jid) {
		return jid != null && prefs.getBoolean(jid, false);
	}

	public boolean isSoundOn(String jid) {
		return !contains(jid);
	}

	public void setSoundOn(String jid, boolean on) {
		if (on) {
			prefs.edit().remove(jid).commit();
		} else {
			prefs.edit().putBoolean(jid, true).commit();
		}
	}
}
