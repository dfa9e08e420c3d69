package com.zalvitec.android.bizbean.messenger;

import java.io.Serializable;

/**
 * Sender of a chat message: name, JID (email) and avatar URI.
 */
public class ContactInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private String name;
	private String email;
	private String avatar;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getAvatar() {
		return avatar;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}
}
