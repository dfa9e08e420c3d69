/*
 * Sends one folder operation, chosen by the params' action, through MailTransport.getMailBoxes in
 * the background and reports the JSON result to the screen that started it. add and rename go to
 * MailBoxEditNameActivity.finishWithResult with the folder's resulting dotted path, and delete
 * goes to MailBoxEditActivity.onDialogResult. emptyfolder goes to whichever of MailBoxEditActivity
 * or MailManagerActivity started it. A blank response, an unknown action or any exception produces
 * no callback.
 */
package com.zalvitec.android.common.task;

import android.app.Activity;

import com.zalvitec.android.activity.mail.MailBoxEditActivity;
import com.zalvitec.android.activity.mail.MailBoxEditNameActivity;
import com.zalvitec.android.activity.mail.MailManagerActivity;
import com.zalvitec.android.bizbean.mail.BaseParamInfo;
import com.zalvitec.android.bizbean.mail.FolderInfo;
import com.zalvitec.android.bizbean.mail.MailBoxParamInfo;
import com.zalvitec.android.common.CompatAsyncTask;
import com.zalvitec.android.transport.MailTransport;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class MailBoxEditTask extends CompatAsyncTask {
	private MailTransport	apiClient;
	private FolderInfo folder;
	private Activity		activity;
	private BaseParamInfo params;

	public MailBoxEditTask(Activity activity, FolderInfo folder, BaseParamInfo params) {
		apiClient = MailTransport.getInstance();
		this.activity = activity;
		this.params = params;
		this.folder = folder;
	}
	/**
	 * The execute arguments are ignored; the request is built entirely from the params given to
	 * the constructor.
	 */
	protected String sendRequest(String ... params) {
		return apiClient.getMailBoxes(this.params);
	}

	protected void handleResult(String result) {
		try {
			if (!StringUtils.isBlank(result)) {
				JSONObject objResult = new JSONObject(result);
				// A missing "success" key throws and ends in the empty catch, so no screen is
				// notified.
				boolean success = objResult.getBoolean("success");
				if (params.getAction().equals("add")) {
					// newId is read only on success. For add, folder is the parent, so parent path
					// "INBOX" and new name "Work" give "INBOX.Work".
					Long folderId = success ? Long.valueOf(objResult.getLong("newId")) : null;
					String path = folder.getPath()+"."+((MailBoxParamInfo)params).getNewNameFolder();
					((MailBoxEditNameActivity)activity).finishWithResult(success, folderId, path);
				}
				else if (params.getAction().equals("rename")) {
					// Keeps everything up to and including the last dot and appends the new name,
					// so "INBOX.Old" renamed to "New" gives "INBOX.New". A path with no dot has
					// lastIndexOf -1, so the prefix is empty and the path is just "New".
					String path = folder.getPath().subSequence(0, folder.getPath().lastIndexOf(".")+1)
							+((MailBoxParamInfo)params).getNewNameFolder();
					((MailBoxEditNameActivity)activity).finishWithResult(success, null, path);
				}
				else if (params.getAction().equals("delete")) {
					((MailBoxEditActivity)activity).onDialogResult(success);
				}
				else if (params.getAction().equals("emptyfolder")) {
					// Emptying can start from either screen, so the result goes to the edit
					// screen's dialog handler or to the manager's folder controller.
					if (activity instanceof MailBoxEditActivity) {
						((MailBoxEditActivity)activity).onDialogResult(success);
					} else if (activity instanceof MailManagerActivity) {
						((MailManagerActivity)activity).getFolderController().handleOperationResult(success);
					}
				}
			}
		}
		catch (Exception e) {}
	}

	@Override
	protected Object doInBackground(Object... params) {
		return sendRequest((String[])params);
	}

	@Override
	protected void onPostExecute(Object result) {
		handleResult((String)result);
	}
}
