/*
 * Downloads one mail attachment in the background for the AttachmentView that owns the task.
 * doInBackground builds a query URL from the owning activity's mail parameters, downloads into the
 * name and directory of the given File, and records the stored file on the attachment.
 * onPostExecute marks the owner downloaded, notifies it, opens the file if asked to, and registers
 * it with the media scanner.
 */
package com.zalvitec.android.control;

import android.media.MediaScannerConnection;
import android.net.Uri;
import android.util.Log;

import com.zalvitec.android.activity.mail.MailComposeActivity;
import com.zalvitec.android.activity.mail.MailViewDetailActivity;
import com.zalvitec.android.bizbean.mail.AttachmentInfo;
import com.zalvitec.android.bizbean.mail.MailDetailParamInfo;
import com.zalvitec.android.common.CompatAsyncTask;
import com.zalvitec.android.config.ServerConfig;
import com.zalvitec.android.utils.FileDownloader;

import java.io.File;

import org.springframework.web.util.UriUtils;

class AttachmentDownloadTask extends CompatAsyncTask {
	/**
	 * Read only after the download finishes, so a later setOpenAfterDownload call still changes
	 * whether the file is opened.
	 */
	private boolean openAfterDownload = true;
	
	final AttachmentView owner;
	
	AttachmentDownloadTask(AttachmentView owner) {
		this.owner = owner;
	}
	
	protected File downloadFile(File... files) {
		AttachmentInfo attachment = owner.attachment;
		// Stays null for any other activity type; the resulting NullPointerException is caught
		// below and the method returns null.
		MailDetailParamInfo param = null;
		
		if (owner.activity instanceof MailViewDetailActivity) {
			param = ((MailViewDetailActivity)owner.activity).getParamInfo();
		} else if (owner.activity instanceof MailComposeActivity) {
			param = ((MailComposeActivity)owner.activity).getDetailParam();
		}
		
		try {
			// Builds the URL for querying the attachment.
			String url = "";
			url += ServerConfig.SERVER_URL;
			url += "downloadfile.html?";
			url += "action=download";
			url += "&id=" + param.getIdMail();
			// Only the file and folder names are percent-encoded; the id, session id and user name
			// are appended as they are.
			url += "&filename=" + UriUtils.encodeQueryParam(attachment.getFileName(), "UTF-8");
			url += "&folderName=" + UriUtils.encodeQueryParam(param.getFolderName(), "UTF-8");
			url += "&sessionId=" + param.getSessionId();
			url += "&userName=" + param.getUserName();
			
			// Only the first element is used.
			File localFile = files[0];
			
			File storedFile = FileDownloader.download(url, localFile.getName(), localFile.getParent());
			attachment.setFile(storedFile);
			
			return storedFile;
		} catch (Exception e) {
			Log.e("", e.getMessage());
		}
		
		return null;
	}
	
	protected void onDownloadComplete(File storedFile) {
		// Runs even when storedFile is null, so a failed download still marks the owner downloaded
		// and notifies it.
		owner.downloaded = true;
		owner.notifyDownloadDone();
		
		if (openAfterDownload && storedFile != null) {
			owner.openDownloadedFile(Uri.fromFile(storedFile));
		}
		
		// Has the media scanner add the new file, so it shows up in other apps.
		if (storedFile != null) {
			MediaScannerConnection.scanFile(owner.activity,
					new String[] { storedFile.getAbsolutePath() }, null, null);
		}
	}

	public void setOpenAfterDownload(boolean openAfterDownload) {
		this.openAfterDownload = openAfterDownload;
	}

	@Override
	protected Object doInBackground(Object... params) {
		return downloadFile((File[]) params);
	}

	@Override
	protected void onPostExecute(Object result) {
		
		onDownloadComplete((File)result);
	}
}
