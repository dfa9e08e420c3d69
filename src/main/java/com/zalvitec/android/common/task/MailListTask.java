/*
 * Runs a message-list operation, described by the MailListParamInfo given at construction, on a
 * background thread. The execute arguments are ignored, and the task finishes with null and
 * delivers no result.
 */
package com.zalvitec.android.common.task;

import com.zalvitec.android.bizbean.mail.MailListParamInfo;
import com.zalvitec.android.common.CompatAsyncTask;
import com.zalvitec.android.transport.MailTransport;

public class MailListTask extends CompatAsyncTask{
	private MailTransport		apiClient;
	private MailListParamInfo	params;
	public MailListTask(MailListParamInfo params) {
		this.params = params;
		apiClient = MailTransport.getInstance();
	}
	protected String sendRequest(String ... params) {
		apiClient.runMessageOperation(this.params);
		return null;
	}
	@Override
	protected Object doInBackground(Object... params) {
		return sendRequest();
	}
}
