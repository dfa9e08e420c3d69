package com.zalvitec.android;

import android.util.Log;

import com.zalvitec.android.bizbean.mail.LoginParamsInfo;
import com.zalvitec.android.common.CompatAsyncTask;
import com.zalvitec.android.messenger.data.ChatProvider;
import com.zalvitec.android.transport.MailTransport;

import org.json.JSONObject;

/**
 * Checks the stored login against the server in the background and logs out when the answer
 * requires it.
 */
class LoginTask extends CompatAsyncTask {
	
	final DubuApplication app;
		
	LoginTask(DubuApplication app) {
		super();
		this.app = app;
	}
	protected String request(LoginParamsInfo[] loginParam) {
		
		return MailTransport.getInstance().login(loginParam[0]);
	} 
		
	/**
	 * Result 1 or 2 clears chat data and logs out. Any other result, no "result" key, or no
	 * readable answer (the server was not reached) keeps the session.
	 */
	protected void handleResponse(String response) {
		try {
			JSONObject jsonObj = new JSONObject(response);
			if (jsonObj.has("result")) {
				int result = jsonObj.getInt("result");
				if (result == 1
						|| result == 2) {
					app.getContentResolver().delete(ChatProvider.chatUri, null, null);
					app.logout();
				}
			}
		} catch (Exception e) {
			Log.e("Dubu Login", "", e);
		}
	}
	
	@Override
	protected Object doInBackground(Object... params) {
		// This cast holds only because login passes a LoginParamsInfo[] as the varargs array.
		return request((LoginParamsInfo[])params);
	}
	@Override
	protected void onPostExecute(Object result) {
		handleResponse((String)result);
	}
	
}
