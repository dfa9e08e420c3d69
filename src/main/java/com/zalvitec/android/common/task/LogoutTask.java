/*
 * Tells the server about a logout in the background by sending a "logout" log entry with the
 * account's user name and session id. The task always completes with null and has no UI-thread
 * step.
 */
package com.zalvitec.android.common.task;

import android.app.Activity;

import com.zalvitec.android.bizbean.mail.AccountInfo;
import com.zalvitec.android.bizbean.mail.BaseParamInfo;
import com.zalvitec.android.common.CompatAsyncTask;
import com.zalvitec.android.transport.MailTransport;

public class LogoutTask extends CompatAsyncTask{
	private MailTransport		apiClient;
	private Activity			activity;
	private AccountInfo			account;
	public LogoutTask(Activity activity, AccountInfo account) {
		apiClient = MailTransport.getInstance();
		this.activity = activity;
		this.account = account;
	}
	protected String logout(String ... params) {
		BaseParamInfo paramInfo = new BaseParamInfo();
		// With no account, nothing is sent.
		if (account != null) {
			paramInfo.setAction("logout");
			paramInfo.setUserName(account.getUserName());
			paramInfo.setSessionId(account.getSessionId());
			apiClient.sendLog(paramInfo);
		}
		return null;
	}
	@Override
	protected Object doInBackground(Object... params) {
		return logout((String[])params);
	}
}
