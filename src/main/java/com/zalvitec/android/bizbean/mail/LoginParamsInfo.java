/*
 * Adds only the password to the shared request fields; the inherited action and user name complete
 * the login form.
 */
package com.zalvitec.android.bizbean.mail;

/**
 * Form of the login request to mobileLog.html: action=login, userName, password.
 */
public class LoginParamsInfo extends BaseParamInfo {

	private static final long serialVersionUID = 1L;

	private String password;

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}
}
