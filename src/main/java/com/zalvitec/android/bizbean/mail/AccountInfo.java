/*
 * Holds the logged-in account's ids, user name, session id, full name, password and status as a
 * plain serializable bean. Nothing is derived or checked, so each field is whatever the caller
 * last set, with ints at 0 and strings at null by default.
 */
package com.zalvitec.android.bizbean.mail;

import java.io.Serializable;

/**
 * The logged-in mail account. Sent as the form of mobileMailBox.html and as "acctInfo".
 */
public class AccountInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private int accountId;
	private int domainId;
	private String userName;
	/**
	 * sessionId and password are ordinary non-transient fields, so both are included whenever the
	 * object is serialized.
	 */
	private String sessionId;
	private String fullName;
	private String password;
	private int status;

	public int getAccountId() {
		return accountId;
	}

	public void setAccountId(int accountId) {
		this.accountId = accountId;
	}

	public int getDomainId() {
		return domainId;
	}

	public void setDomainId(int domainId) {
		this.domainId = domainId;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	public String getFullName() {
		return fullName;
	}

	public void setFullName(String fullName) {
		this.fullName = fullName;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}
}
