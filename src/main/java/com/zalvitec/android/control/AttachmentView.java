package com.zalvitec.android.control;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalvitec.android.DubuApplication;
import com.zalvitec.android.activity.BaseActivity;
import com.zalvitec.android.activity.mail.MailComposeActivity;
import com.zalvitec.android.activity.mail.MailViewDetailActivity;
import com.zalvitec.android.bizbean.mail.AttachmentInfo;
import com.zalvitec.android.bizbean.mail.MailDetailParamInfo;
import com.zalvitec.android.common.ShiftUtils;
import com.zalvitec.android.common.task.ThumbnailLoadTask;
import com.zalvitec.android.messenger.R;
import com.zalvitec.android.utils.CommonUtils;
import com.zalvitec.android.utils.DialogUtils;
import com.zalvitec.android.utils.FileUtils;
import com.zalvitec.android.utils.MimeTypeUtils;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * The attachment view, which is an item in a mail screen's attachment box.
 */
public class AttachmentView implements View.OnClickListener {
	
	/**
	 * The view's row inside the container; it is removed from there when the delete button is
	 * pressed.
	 */
	private View itemView;
	private ViewGroup container;
	private ImageView thumbnailView, loadingView;
	private TextView filenameView, filesizeView;
	private Button deleteButton;
	BaseActivity activity;
	private File localFile;
	private boolean hasUri = false;
	private boolean sdcardAccessed = false;
	private boolean saving = false;

	AttachmentInfo attachment;
	private ProgressDialog progressDialog = null;
	/**
	 * 0 opens the attachment from its uri; any other value downloads it first. 2 and 1 currently
	 * behave the same.
	 */
	private int action = 0;
	/**
	 * Set once the file exists locally, either found on disk or after a download attempt finishes.
	 */
	boolean downloaded = false;
	private AttachmentDownloadTask downloadTask = null;
	/**
	 * Mail shown when this view was built; setThumbnail compares it with the activity's current
	 * mail to drop late thumbnails.
	 */
	public String mailId;
	
	/**
	 * Inflates the view based on the specified layout ID.
	 * Sets up the mail thumbnail and the action button for each attachment. 
	 */
	public AttachmentView(int resourceId, BaseActivity activity, ViewGroup container, AttachmentInfo attachment) {
		this.container = container;
		this.attachment = attachment;
		if (this.attachment != null) {			
			this.localFile = this.attachment.getFile();
		}
		this.activity = activity;
		
		// While composing, attachments are opened directly (action 0);
		// elsewhere they are downloaded first (action 1).
		this.action = (activity instanceof MailComposeActivity) ? 0 : 1;
		
		// Inflated with attachToRoot false and added by hand, so itemView is the row itself and
		// not the container.
		itemView = this.activity.getLayoutInflater().inflate(resourceId, container, false);
		this.container.addView(itemView);
		
		if (this.activity instanceof MailViewDetailActivity) {
			mailId = ((MailViewDetailActivity) this.activity).getMessageUid();
		} else if (this.activity instanceof MailComposeActivity) {
			mailId = ((MailComposeActivity) this.activity).getMailUid();
		}
		
		int fontSize = ShiftUtils.applyShift(15, DubuApplication.getInstance().getMailSettings().getFontSize());
		
		filenameView = (TextView) itemView.findViewById(R.id.attachment_filename);
		filenameView.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
		filenameView.setText(attachment.getFileName());
		
		filesizeView = (TextView) itemView.findViewById(R.id.attachment_filesize);
		filesizeView.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
		filesizeView.setText("(" + CommonUtils.formatFileSize(this.attachment.getSize()) + ")");
		
		deleteButton = (Button) itemView.findViewById(R.id.attachment_delete_btn);
		if (deleteButton != null) {
			deleteButton.setOnClickListener(this);
		}
		
		thumbnailView = (ImageView) itemView.findViewById(R.id.attachment_thumbnail_view);
		loadingView = (ImageView) itemView.findViewById(R.id.attachment_thumbnail_view_loading);
		// A failure while setting up the thumbnail is only logged, so the download button below
		// still gets its listener.
		try {
			thumbnailView.setOnClickListener(this);
			
			if (attachment.getUri() == null) {
				if (FileUtils.isImageFile(attachment.getFileName())) {
					// Loads the thumbnail asynchronously.
					startLoadingAnimation();
					loadThumbnailAsync(attachment);
				} else {
					// The attached file is not an image.
					showDefaultThumbnail();
				}
			} else {
				// A uri means the file is on the local device,
				// not a file on the server.
				hasUri = true;
				// openAttachment reads the uri from this tag when action is 0.
				thumbnailView.setTag(attachment);
				if (FileUtils.isImageFile(attachment.getFileName())) {
					// Gets the thumbnail first.
					try {
						Bitmap bm = MediaStore.Images.Media.getBitmap(activity.getContentResolver(),attachment.getUri());
						// Scaled to a 50x50 thumbnail; if no bitmap comes back, the async loader
						// is tried instead.
						bm = ThumbnailUtils.extractThumbnail(bm, 50, 50);
						if (bm != null) {
							thumbnailView.setImageBitmap(bm);				
							// Shows the thumbnail.
							showThumbnail();
						} else {
							// Load thumbnail asynchronously.
							startLoadingAnimation();
							loadThumbnailAsync(attachment);
						}
					} catch (FileNotFoundException fnfe) {
						// Load thumbnail asynchronously.
						startLoadingAnimation();
						loadThumbnailAsync(attachment);
					}
				} else {
					// The attached file is not an image.
					// Sets the thumbnail to the default resource id.
					showDefaultThumbnail();
				}
			}			
		} catch (Exception e) {
			Log.e("", "", e);
		}
		
		ImageButton downloadButton = (ImageButton) itemView.findViewById(R.id.attachment_download_btn);
		if (downloadButton != null) {
			downloadButton.setOnClickListener(this); 
		}
	}

	/**
	 * Opens the mail attachment using integrated third-party applications.
	 */
	private void openAttachment(View view){
		// With action 0, nothing happens if the view has no tag or the tag has no uri.
		if (action == 0) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			if (view.getTag() != null) {
				AttachmentInfo taggedAttachment = (AttachmentInfo) view.getTag();
				Uri imageUri = taggedAttachment.getUri();
				if (imageUri != null) {
					intent.setDataAndType(imageUri, taggedAttachment.getFileType());
					// The read grant lets the receiving app open a content uri it doesn't own.
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET | Intent.FLAG_GRANT_READ_URI_PERMISSION);
					try {
						activity.startActivity(intent);
					} catch (Exception e) {
						DialogUtils.showMessage(activity, activity.getResources().getString(R.string.compose_dialog_attachment_noapp));
					}
				}
			}
		} else if (action == 2) {
			downloadAttachment(false);
		} else {
			downloadAttachment(false);
		}
	}
	
	/**
	 * Shows the default thumbnail and stops the loading animation.
	 */
	private void showDefaultThumbnail() {
		// The loading view only exists in some layouts; its background must be an
		// AnimationDrawable.
		if (loadingView != null) {
			((AnimationDrawable)loadingView.getBackground()).stop();
			loadingView.setVisibility(View.GONE);
		}
		
		thumbnailView.setImageResource(R.drawable.thumb_attachment);
		showThumbnail();
	}

	/**
	 * Loads the thumbnail asynchronously.
	 * @param attachment The attachment whose thumbnail will be loaded.
	 */
	private void loadThumbnailAsync(AttachmentInfo attachment) {
		// Sets the thumbnail as unclickable before it is loaded.
		thumbnailView.setClickable(false);
		
		// Loads the thumbnail
		ThumbnailLoadTask task = new ThumbnailLoadTask(this, thumbnailView, activity, attachment);
		task.executeCompat(new Integer[0]);
	}
	
	/**
	 * Starts the loading animation if the loading view exists.
	 */
	private void startLoadingAnimation() {
		if (loadingView != null) {
			((AnimationDrawable)loadingView.getBackground()).start();
		}
	}
	
	/**
	 * Shows the thumbnail and hides the animation if the loading view exists.
	 */
	private void showThumbnail() {
		thumbnailView.setVisibility(View.VISIBLE);
		
		if (loadingView != null) {
			loadingView.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Shows the progress dialog while the attachment is being loaded.
	 */
	private void showProgressDialog() {
		// Displays the progress dialogue while the image is being loaded.
		if (progressDialog == null) {
			progressDialog = new ProgressDialog(activity);
			progressDialog.setTitle(activity.getResources().getString(R.string.compose_dialog_attachment_title));
			progressDialog.setMessage(activity.getResources().getString(R.string.compose_dialog_attachment_loading));
			progressDialog.setIndeterminate(true);
			progressDialog.setCanceledOnTouchOutside(false);
		}
		progressDialog.show();
	}
	
	/**
	 * When saving, no dialog was shown, so only the activity is told. The cast requires the detail
	 * screen, which is why action must be 1. When opening, the progress dialog from
	 * showProgressDialog is dismissed.
	 */
	final void notifyDownloadDone () {
		if (saving == true) {
			
			if (action == 1) {
				// Only displays for download file.
				((MailViewDetailActivity)this.activity).onLoadingViewDone(this);
			}
		} else {
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
		}
	}
	
	public void setAction(int action) {
		this.action = action;
	}
	
	/**
	 * A null bitmap falls back to the default icon. If the activity has moved to another mail, the
	 * bitmap is recycled rather than shown in a stale row.
	 */
	public void setThumbnail(Bitmap bm, AttachmentInfo attachment) {
		
		if (bm == null) {
			this.showDefaultThumbnail();
		} else {
			String attachmentMailId = null;
	        if (this.activity instanceof MailViewDetailActivity) {
				attachmentMailId = ((MailViewDetailActivity)this.activity).messageUid;
	        } else if (this.activity instanceof MailComposeActivity) {
	           	attachmentMailId = ((MailComposeActivity)this.activity).mailUid;
	        }
	        
	        if (attachmentMailId != null && attachmentMailId.equals(mailId)) {
	        	
	        	if (loadingView != null) {
					loadingView.setVisibility(View.GONE);
				}
	        	
	        	thumbnailView.setImageBitmap(bm);
				
				// At this time, the thumbnail has already been loaded and can be made clickable.
				thumbnailView.setClickable(true);
				// The tag lets a later click on the thumbnail find the attachment.
				thumbnailView.setTag(attachment);
				showThumbnail();
	        } else {
	        	if (bm != null) {
	        		bm.recycle();
	        	}
	        }
		}
	}
	
	/**
	 * Does nothing with action 0. When saving while the mail has more than one attachment, the
	 * saved path is shown instead of opening each file.
	 */
	public void openDownloadedFile(Uri uri) {
		if (action != 0) {
			
			int size = 0;
			if (activity instanceof MailViewDetailActivity) {
				size = ((MailViewDetailActivity)activity).getViewCount();
			}
			
			if (saving && size > 1) {
				// localFile is set by downloadAttachment or prefetchAttachment before this runs.
				String message = activity.getString(R.string.mail_detail_process_save_file, this.localFile.getAbsolutePath());
				DialogUtils.showMessage(activity, message);
			} else {
				// For download, integrate activities to open the downloaded file.
				Intent intent = new Intent(Intent.ACTION_VIEW);
				// MIME type comes from the file name's extension, not from the attachment's stored
				// type.
				intent.setDataAndType(uri, MimeTypeUtils.getMimeType(MimeTypeUtils.getExtension(attachment.getFileName()),attachment.getFileName()));
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET | Intent.FLAG_GRANT_READ_URI_PERMISSION);
				try {
					activity.startActivity(intent);
				} catch (Exception e) {
					DialogUtils.showMessage(activity, activity.getResources().getString(R.string.compose_dialog_attachment_noapp));
				}
			}
		}
	}
	
	/**
	 * Copies into the existing attachment object instead of replacing it, so the download task
	 * keeps seeing the same instance.
	 */
	public void updateAttachment(AttachmentInfo attachment) {
		hasUri = true;
		this.attachment.setUri(attachment.getUri());
		this.attachment.setFile(attachment.getFile());
	}

	/**
	 * If external storage isn't mounted, shows a message and stops. If the activity gives no
	 * detail params, does nothing.
	 */
	public void downloadAttachment(boolean saving) {
		this.saving = saving;
		
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			// External is not accessible.
			DialogUtils.showMessage(activity, activity.getResources().getString(R.string.compose_dialog_attachment_install_sdcard));
		} else {
			sdcardAccessed = true;
			
			MailDetailParamInfo param = null;
			String refId = null;
			
			if (activity instanceof MailViewDetailActivity) {
				param = ((MailViewDetailActivity)activity).getParamInfo();
				refId = ((MailViewDetailActivity)activity).getMessageId();
			} else if (activity instanceof MailComposeActivity) {
				param = ((MailComposeActivity)activity).getDetailParam();
				refId = ((MailComposeActivity)activity).getMessageId();
			}
			
			if (param != null) {
				// Gets the directory for saving the downloaded file.
				File saveDir = new File(Environment.getExternalStorageDirectory(), "DubuMessenger");
				
				// If the save directory doesn't exist, create it.
				if (!saveDir.exists()) {
					saveDir.mkdirs();
				}
				
				// create the local filename with the form <refId>_<file.name>
				String localFilename = refId + "_" + attachment.getFileName();
				localFilename = CommonUtils.sanitizeFileName(localFilename);
				File localFile = new File(saveDir, localFilename);
				this.localFile = localFile;
				attachment.setFile(localFile);
				// Checks if the attachment has been downloaded before,
				// if downloaded, open the downloaded file.
				if (localFile.exists()){
					downloaded = true;
					// notify download done if save file.
					if (this.saving == true) {
						notifyDownloadDone();
					}
					openDownloadedFile(Uri.fromFile(localFile));
				} else {
					if (!saving) {
						// shows progress dialogue while the attachment is being loaded
						// when download to open
						showProgressDialog();
					}
					
					// At most one task per view. A repeated request only changes whether the
					// running task opens the file when done.
					if (downloadTask == null) {
						downloadTask = new AttachmentDownloadTask(this);
						downloadTask.setOpenAfterDownload(true);
						// The cast passes the File array as the varargs array itself, so
						// doInBackground can cast its params back to File[].
						downloadTask.executeCompat((Object[]) new File[]{localFile});
					} else {
						downloadTask.setOpenAfterDownload(true);
					}
				}
			}
		}
	}
	
	public boolean isDownloaded () {
		return downloaded;
	}
	
	/**
	 * Same as downloadAttachment, but silent: no message, no progress dialog and nothing is
	 * opened.
	 */
	public void prefetchAttachment(boolean saving) {
		this.saving = saving;
		
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			// External is not accessible.
		} else {
			sdcardAccessed = true;
			
			MailDetailParamInfo param = null;
			String refId = null;
			
			if (activity instanceof MailViewDetailActivity) {
				param = ((MailViewDetailActivity)activity).getParamInfo();
				refId = ((MailViewDetailActivity)activity).getMessageId();
			} else if (activity instanceof MailComposeActivity) {
				param = ((MailComposeActivity)activity).getDetailParam();
				refId = ((MailComposeActivity)activity).getMessageId();
			}
			if (param != null) {
				// Gets the directory for saving the downloaded file.
				File saveDir = new File(Environment.getExternalStorageDirectory(), "DubuMessenger");

				// If the save directory doesn't exist, create it.
				if (!saveDir.exists()) {
					saveDir.mkdirs();
				}
				
				// create the local filename with the form <refId>_<file.name>;
				String localFilename = refId + "_" + attachment.getFileName();
				localFilename = CommonUtils.sanitizeFileName(localFilename);
				File localFile = new File(saveDir, localFilename);
				this.localFile = localFile;
				attachment.setFile(localFile);
				// Checks if the attachment has been downloaded before.
				if (localFile.exists()) {
					downloaded = true;
					// notify download done if save file.
					if (this.saving == true) {
						notifyDownloadDone();
					}
				} else {
					if (downloadTask == null) {
						downloadTask = new AttachmentDownloadTask(this);
						downloadTask.setOpenAfterDownload(false);
						downloadTask.executeCompat((Object[]) new File[]{localFile});
					} else {
						// A later downloadAttachment call sets this back to true, so a prefetch
						// still opens the file if the user asked meanwhile.
						downloadTask.setOpenAfterDownload(false);
					}
				}
			}
		}
	
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.attachment_thumbnail_view:
			openAttachment(v);
			break;
		case R.id.attachment_delete_btn:
			container.removeView(itemView);
			// Only the compose screen keeps an attachment list to update. Elsewhere the row just
			// disappears.
			if (activity instanceof MailComposeActivity) {
				((MailComposeActivity)activity).removeAttachment(attachment);
			}
			break;
		case R.id.attachment_download_btn:
			downloadAttachment(false);
			break;
		default:
			break;
		}
	}
}
