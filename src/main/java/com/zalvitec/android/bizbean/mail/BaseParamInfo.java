/*
 * Supplies the account id, domain id, session id, user name and action shared by every request
 * form bean. Subclasses only add their own fields, so each request carries these five plus its
 * own. A caller fills them before sending; ints left unset stay 0 and strings null.
 */
package com.zalvitec.android.bizbean.mail;

import java.io.Serializable;

/**
 * Common form fields of a mail server request: the account, its session and the action.
 * FileDownloader.toRequest sends each property under its field name.
 */
public class BaseParamInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private int accountId;
	private int domainId;
	private String sessionId;
	private String userName;
	private String action;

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

	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		this.action = action;
	}
}
