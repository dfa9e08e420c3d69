/*
 * The one flag a mail list row can carry; setChanges maps change types onto it by name, so any new
 * change type needs a constant of the same name here.
 */
package com.zalvitec.android.config.mail;

/**
 * Flags that a mail list row can carry. DELETED marks a mail that the server has removed, so the
 * list drops it.
 */
public enum MessageFlag {
	DELETED
}
