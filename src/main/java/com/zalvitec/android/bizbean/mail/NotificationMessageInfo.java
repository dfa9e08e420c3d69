/*
 * A read-only holder of a new mail's sender personal name, sender address and subject; the class
 * offers only getters and no constructor arguments.
 */
package com.zalvitec.android.bizbean.mail;

import java.io.Serializable;

/**
 * Sender and subject of a new mail, shown in the new-mail notification.
 */
public class NotificationMessageInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private String personal;
	private String address;
	private String subject;

	public String getPersonal() {
		return personal;
	}

	public String getAddress() {
		return address;
	}

	public String getSubject() {
		return subject;
	}
}
