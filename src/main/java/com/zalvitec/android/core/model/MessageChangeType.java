/*
 * Has one constant, so every reported change is a deletion.
 */
package com.zalvitec.android.core.model;

/**
 * A change the server reports on a stored mail; DELETED means the server no longer has it.
 */
public enum MessageChangeType {
	DELETED
}
