/*
 * Loads server data for the compose screen off the UI thread and, back on it, turns the response's
 * "attachments" array into AttachmentInfo objects for the activity. doInBackground posts the
 * GetMessage2ComposeInfo to composemessage.html through the shared MailTransport, and
 * onPostExecute parses whatever string it returned.
 */
package com.zalvitec.android.common.task;

import android.util.Log;

import com.zalvitec.android.activity.mail.MailComposeActivity;
import com.zalvitec.android.bizbean.mail.AttachmentInfo;
import com.zalvitec.android.bizbean.mail.GetMessage2ComposeInfo;
import com.zalvitec.android.common.CompatAsyncTask;
import com.zalvitec.android.config.ServerConfig;
import com.zalvitec.android.transport.MailTransport;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ComposeLoadTask extends CompatAsyncTask {
	private MailComposeActivity activity;
	public ComposeLoadTask(MailComposeActivity activity) {
		this.activity = activity;
	}

	/**
	 * The request is sent for every type, but the body is handed on only for type 12. Any other
	 * type yields null, which parseAttachments ignores.
	 */
	protected String fetchComposeMessage(GetMessage2ComposeInfo... paramsArray) {

		String url = ServerConfig.baseUrl + "composemessage.html";

		GetMessage2ComposeInfo params = paramsArray[0];
		String result = null;
		MailTransport apiClient = MailTransport.getInstance();
		result = (String) apiClient.requestObject(url, params, String.class);

		// only type 12 carries the attachment list back to the composer
		if (params.getType().intValue() == 12) {
			return result;
		}
		else {
			return null;
		}
	}

	/**
	 * Builds the whole list before calling addAttachments, so a missing key or bad value part way
	 * through adds no attachments to the activity. Such JSON errors, and a response without an
	 * "attachments" key, are caught and logged. An empty array adds nothing.
	 */
	protected void parseAttachments(String result) {
		try {
			if (result != null) {
				JSONObject objResults = new JSONObject(result);
				JSONArray attachments = objResults.getJSONArray("attachments");
				if (attachments != null && attachments.length() > 0) {
					List<AttachmentInfo> atts = new ArrayList<AttachmentInfo>();
					for (int i = 0; i < attachments.length(); i++) {
						AttachmentInfo attachment = new AttachmentInfo();
						attachment.setFileName(attachments.getJSONObject(i).getString(
								"fileName"));
						attachment.setSize(attachments.getJSONObject(i).getLong("size"));
						attachment.setFileType(attachments.getJSONObject(i).getString(
								"fileType"));
						atts.add(attachment);
					}
					activity.addAttachments(atts);
				}
			}
		} catch (Exception e) {
			Log.e("Dubu Compose", e.getMessage(), e);
		}
	}

	/**
	 * params[0] must be a GetMessage2ComposeInfo; it is passed on as a one-element varargs array.
	 */
	@Override
	protected Object doInBackground(Object... params) {
		return fetchComposeMessage((GetMessage2ComposeInfo) params[0]);
	}

	@Override
	protected void onPostExecute(Object result) {
		parseAttachments((String) result);
	}

}
