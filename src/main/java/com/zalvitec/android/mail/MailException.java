/*
 * Plain checked exception with no fields or constructors of its own; MailFailure extends it.
 */
package com.zalvitec.android.mail;

@SuppressWarnings("serial")
public class MailException extends Exception {
}
