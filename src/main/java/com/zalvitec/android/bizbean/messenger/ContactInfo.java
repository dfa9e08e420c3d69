/*
 * Adds nothing to the address book ContactInfo except its own serialVersionUID, giving the
 * messenger package a separate serializable type with the same fields.
 */
package com.zalvitec.android.bizbean.messenger;

/**
 * Sender of a chat message: name, JID (email) and avatar URI, as the address book's contact holds
 * them.
 */
public class ContactInfo extends com.zalvitec.android.bizbean.addressbook.ContactInfo {

	private static final long serialVersionUID = 1L;
}
