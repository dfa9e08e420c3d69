/*
 * Checked exception type that only extends MailException and adds no fields, constructors or
 * behavior.
 */
package com.zalvitec.android.failure;

import com.zalvitec.android.mail.MailException;

@SuppressWarnings("serial")
public class MailFailure extends MailException {
}
