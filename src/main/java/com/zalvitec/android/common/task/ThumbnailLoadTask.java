/*
 * Builds a small thumbnail for an image attachment in the background and shows it on its
 * attachment view. Only the mail detail and compose screens are handled. The attachment is
 * downloaded through the activity and the view is updated. A thumbnail is made only when the view
 * still holds the same mail. An empty file or a decoding error makes the task sleep one second and
 * try again, up to five retries, before it gives up with null.
 */
package com.zalvitec.android.common.task;

import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.ImageView;

import com.zalvitec.android.activity.BaseActivity;
import com.zalvitec.android.activity.mail.MailComposeActivity;
import com.zalvitec.android.activity.mail.MailViewDetailActivity;
import com.zalvitec.android.bizbean.mail.AttachmentInfo;
import com.zalvitec.android.common.CompatAsyncTask;
import com.zalvitec.android.control.AttachmentView;
import com.zalvitec.android.utils.FileUtils;

public class ThumbnailLoadTask extends CompatAsyncTask {
	private AttachmentInfo attachment;
	private BaseActivity activity;
	private AttachmentView controller;
	/**
	 * Counter shared by the recursive retries; with maxRetries 5 and a one-second sleep each,
	 * giving up adds about five seconds.
	 */
	private int retryCount = 0;
	private int maxRetries = 5;

	public ThumbnailLoadTask(AttachmentView imgControl, ImageView imgView,
	                         BaseActivity activity, AttachmentInfo attach) {
		this.activity = activity;
		this.attachment = attach;
		this.controller = imgControl;
	}

	@Override
	protected Object doInBackground(Object[] params) {
		return loadThumbnail((Integer[]) params);
	}

	@Override
	protected void onPostExecute(Object result) {
		showThumbnail((Bitmap) result);
	}

	protected Bitmap loadThumbnail(Integer[] dummy) {
		try {
			if ((this.activity instanceof MailViewDetailActivity)
					|| ((this.activity instanceof MailComposeActivity))) {
				String id = null;

				if ((this.activity instanceof MailViewDetailActivity)) {
					((MailViewDetailActivity) this.activity)
							.downloadAttachment(this.attachment);
					id = ((MailViewDetailActivity) activity).messageUid;
				} else if ((this.activity instanceof MailComposeActivity)) {
					((MailComposeActivity) this.activity)
							.downloadAttachment(this.attachment);
					id = ((MailComposeActivity) activity).mailUid;
				}
				this.controller.updateAttachment(this.attachment);
				if ((this.attachment.getUri() != null) && (id != null)
						&& (id.equals(this.controller.mailId))) {
					if (FileUtils.isImageFile(this.attachment.getFileName())) {
						// the file may still be downloading; retry a few times
						if (this.attachment.getFile().length() == 0L) {
							if (this.retryCount < this.maxRetries) {
								this.retryCount += 1;
								Thread.sleep(1000L);

								return loadThumbnail(new Integer[0]);
							}

							return null;
						}
						try {
							Bitmap bitmap = MediaStore.Images.Media.getBitmap(this.activity
									.getContentResolver(), this.attachment
									.getUri());
							// The thumbnail is a 50 dp square, so with a screen density of 2.0 it
							// is 100 by 100 pixels.
							int thumbSize = (int) (50.0F * this.activity
									.getScreenDensity());
							Bitmap thumb = ThumbnailUtils.extractThumbnail(
									bitmap, thumbSize, thumbSize);

							bitmap.recycle();

							return thumb;
						} catch (Exception e) {
							if (this.retryCount < this.maxRetries) {
								this.retryCount += 1;

								Thread.sleep(1000L);

								return loadThumbnail(new Integer[0]);
							}

							return null;
						}
					}
				}
			}
		} catch (Exception e) {
			// An interrupted sleep or any other exception lands here and yields null, so nothing
			// is shown.
			Log.e("Zephyr Mail Detail", e.getMessage(), e);
		}
		return null;
	}

	protected void showThumbnail(Bitmap thumb) {
		// A null result leaves the view as it was.
		if (thumb != null)
			this.controller.setThumbnail(thumb, this.attachment);
	}
}
