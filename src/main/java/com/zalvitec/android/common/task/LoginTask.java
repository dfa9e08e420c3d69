/*
 * Performs a login through the shared MailTransport on a background thread and hands the raw
 * response string to the starting activity on the UI thread.
 */
package com.zalvitec.android.common.task;

import com.zalvitec.android.activity.BaseActivity;
import com.zalvitec.android.activity.LoginActivity;
import com.zalvitec.android.activity.mail.AddAccountActivity;
import com.zalvitec.android.bizbean.mail.LoginParamsInfo;
import com.zalvitec.android.common.CompatAsyncTask;
import com.zalvitec.android.transport.MailTransport;

public class LoginTask extends CompatAsyncTask {
	private BaseActivity	activity;

	public LoginTask(BaseActivity activity) {
		this.activity = activity;
	}

	/**
	 * Only LoginActivity and AddAccountActivity receive the response, each through its own
	 * handler; any other BaseActivity gets nothing.
	 */
	protected void deliverResult(String result) {
		if (activity instanceof LoginActivity) {
			((LoginActivity)activity).handleLoginResponse(result);
		}
		else if (activity instanceof AddAccountActivity) {
			((AddAccountActivity)activity).handleLoginResult(result);
		}
	}

	/**
	 * The first argument must be a LoginParamsInfo; any further arguments are ignored.
	 */
	protected String login(Object ... params) {
		LoginParamsInfo loginParams = (LoginParamsInfo)params[0];
		MailTransport apiClient = MailTransport.getInstance();
		return apiClient.login(loginParams);
	}
	@Override
	protected Object doInBackground(Object ...params) {
		return login(params);
	}

	@Override
	protected void onPostExecute(Object result) {
		deliverResult((String)result);
	}
}
