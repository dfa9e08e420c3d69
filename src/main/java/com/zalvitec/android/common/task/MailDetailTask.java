/*
 * Fetches one message's detail through the shared MailTransport, then routes the result by
 * displayMode when the task finishes. Mode 2 stores the detail with its folder id in the local
 * database and posts a mail notification. Mode 1 pushes the HTML body and attachment names into
 * the open MailViewDetailActivity, but only if it still shows that message. Any other mode loads
 * the body and attachments into a MailComposeActivity draft. A null result from cancellation or
 * the transport leaves every screen untouched, and the context must be the DubuApplication because
 * mode 2 casts it.
 */
package com.zalvitec.android.common.task;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.zalvitec.android.DubuApplication;
import com.zalvitec.android.activity.BaseActivity;
import com.zalvitec.android.activity.mail.MailComposeActivity;
import com.zalvitec.android.activity.mail.MailViewDetailActivity;
import com.zalvitec.android.bizbean.mail.AccountInfo;
import com.zalvitec.android.bizbean.mail.FolderInfo;
import com.zalvitec.android.bizbean.mail.MailDetailParamInfo;
import com.zalvitec.android.bizbean.mail.MailSettingsInfo;
import com.zalvitec.android.bizbean.mail.MessageDetailLocalInfo;
import com.zalvitec.android.bizbean.mail.NotificationMessageInfo;
import com.zalvitec.android.common.CompatAsyncTask;
import com.zalvitec.android.control.DubuWebView;
import com.zalvitec.android.messenger.R;
import com.zalvitec.android.service.mailapi.MessageDetailService;
import com.zalvitec.android.service.impl.mail.MailFolderHelper;
import com.zalvitec.android.service.impl.mail.MessageDetailServiceImpl;
import com.zalvitec.android.transport.MailTransport;

import org.apache.commons.lang.StringUtils;

/**
 * Load the message content
 */
public class MailDetailTask extends CompatAsyncTask {
    
    /**
     * Screen that receives the body in modes other than 2; its runtime type decides whether the
     * branch for that mode does anything.
     */
    private BaseActivity activity;
    /**
     * Identifies the message to fetch and is passed unchanged to the transport.
     */
    private MailDetailParamInfo paramInfo;
    /**
     * Shared transport singleton, fetched once in the constructor.
     */
    private MailTransport detailManager;
    
    // Display mode:
    // 1: display content to mail detail activity
    // 2: show a notification
    // other: show content in the compose activity
    private int displayMode = 1;
    
    static MailDetailTask instance = null;
    
    private Context context;
    
    /**
     * Sender and subject for the alert; onMessageLoaded assigns it just before calling
     * showNotification, which reads it.
     */
    private NotificationMessageInfo notificationInfo;

    /**
     * type replaces the default displayMode of 1. cont must be the DubuApplication instance, since
     * mode 2 casts it to read the account and settings.
     */
    public MailDetailTask(BaseActivity a, MailDetailParamInfo param,
            DubuWebView contentView, Context cont, int type) {
        activity = a;
        paramInfo = param;
        detailManager = MailTransport.getInstance();
        context = cont;
        displayMode = type;
    }

    /**
     * Builds the text as sender-subject, using the personal name when it is not blank and the
     * address otherwise; for example personal "Ann" and subject "Hi" give "Ann-Hi". The alert is
     * posted only when the application holds an account with a non-blank session id and the
     * settings report notification 1. In every other case nothing is shown.
     */
    private void showNotification(MessageDetailLocalInfo localInfo,
            MailFolderHelper folderHelper, FolderInfo folderInfo) {
        try {
            String notificationTitle = context.getString(R.string.mail_notification_title);

            StringBuilder mainContent = new StringBuilder();
            if (!StringUtils.isBlank(notificationInfo.getPersonal())) {
                mainContent.append(notificationInfo.getPersonal());
            } else {
                mainContent.append(notificationInfo.getAddress());
            }
            mainContent.append("-").append(notificationInfo.getSubject());

            AccountInfo selectedAccountInfo = ((DubuApplication) context).getAccount();
            MailSettingsInfo mailSettingsInfo = ((DubuApplication) context)
                    .getMailSettings();
            if (selectedAccountInfo != null 
                    && !StringUtils.isBlank(selectedAccountInfo.getSessionId())) {
                // Any notification value other than 1, or missing settings, suppresses the alert
                // without logging.
                if (mailSettingsInfo != null && mailSettingsInfo.getNotification() == 1) {
                    long when = System.currentTimeMillis();

                    NotificationManager nm = (NotificationManager) context
                            .getSystemService(Context.NOTIFICATION_SERVICE);

                    Intent notificationIntent = new Intent(context,
                            MailViewDetailActivity.class);
                    // These are the same extra keys MailListListener.onItemClick sends to
                    // MailViewDetailActivity, with ids converted to Strings and position fixed at
                    // 1.
                    notificationIntent.putExtra("message_id", 
                            String.valueOf(localInfo.getLocalMessageId()));
                    notificationIntent.putExtra("message_uid", 
                            String.valueOf(localInfo.getIdMail()));
                    notificationIntent.putExtra("folderName", folderInfo.getName());
                    notificationIntent.putExtra("folderInfo", folderInfo);
                    notificationIntent.putExtra("position", 1);

                    // If a MailViewDetailActivity is already in the task, the activities above it
                    // are cleared and, with SINGLE_TOP, that instance receives the intent instead
                    // of being recreated.
                    notificationIntent.setFlags(
                            Intent.FLAG_ACTIVITY_CLEAR_TOP
                            | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    // Request code 0 with FLAG_CANCEL_CURRENT cancels the earlier pending intent
                    // of this shape, so a tap opens the newest message's extras. FLAG_IMMUTABLE
                    // stops the receiver from filling in or changing those extras.
                    PendingIntent contentIntent = PendingIntent.getActivity(
                            context, 
                            0,
                            notificationIntent,
                            PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

                    // The notification is posted under the fixed id 0, so a new mail replaces the
                    // previous alert rather than adding another. Auto-cancel removes it when
                    // tapped.
                    Notification notification = new Notification.Builder(context)
                            .setSmallIcon(R.drawable.notify_mail)
                            .setTicker(notificationTitle)
                            .setWhen(when)
                            .setContentTitle(notificationTitle)
                            .setContentText(mainContent.toString())
                            .setContentIntent(contentIntent)
                            .setAutoCancel(true)
                            .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE)
                            .build();

                    // Send the notification.
                    nm.notify(0, notification);
                }
            }
        } catch (Exception e) {
            // Any failure while building or posting is logged and dropped, and the task still
            // completes.
            Log.e("Nimbo Mail Detail", "", e);
        }

    }
    
    /**
     * Cancellation is checked before the transport call, so a task cancelled before this point
     * returns null, which onMessageLoaded ignores.
     */
    protected MessageDetailLocalInfo loadMessage(String... args) {
    	MessageDetailLocalInfo ret = null;
    	if (!isCancelled()) {
    		ret = detailManager.getMessageDetail(paramInfo);
    	}
        return ret;
    }
	
    /**
     * Handle the loaded message
     * @param detailInfo
     */
    protected void onMessageLoaded(MessageDetailLocalInfo detailInfo) {
        
        if (detailInfo != null) {
            // Looks up the folder by name for the current account and sets its id on the detail
            // before caching, so the stored row carries that folder. The notification fields are
            // then read from the same detail.
            if (displayMode == 2) {
                //Show notification for services
                AccountInfo selectedAccountInfo = ((DubuApplication) context)
                        .getAccount();
                MessageDetailService messageDetailService = new 
                        MessageDetailServiceImpl(context, null,
                        "zalvitec.db");
                MailFolderHelper folderHelper = new 
                        MailFolderHelper(context, null,
                        "zalvitec.db");
                // A null folder from this lookup makes the next line throw, and this branch has no
                // try block around it.
                FolderInfo folderInfo = folderHelper
                        .getFolderByName(detailInfo.getFolderName(),
                                selectedAccountInfo);
                detailInfo.setFolderId(folderInfo.getFolderId());
                messageDetailService.cacheMessageDetail(detailInfo);
                notificationInfo = detailInfo.getNotificationInfo();
                showNotification(detailInfo, folderHelper, folderInfo);
            }else if (displayMode == 1) {
                //Show message on view detail activity
            	if(detailInfo != null && !isCancelled()) {
            	    try {
                        // Compares the loaded uid with the uid the detail screen currently shows,
                        // so a result that arrives after the user moved to another message is
                        // dropped.
                        if (detailInfo.getIdMail().toString().equals(
                                ((MailViewDetailActivity)activity).getMessageUid())) {
                            // Update the message content
                        	String content = detailInfo.getBodyMessage();
                        	
                        	if (activity instanceof MailViewDetailActivity) {
                        	    MailViewDetailActivity viewDetailActivity = 
                        	            (MailViewDetailActivity) activity;
                        	    // Saves the HTML before loading it into the web view, then scrolls
                        	    // to the top so the new message starts at its beginning.
                        	    viewDetailActivity.saveHtmlContent(content);
                        	    
                        	    viewDetailActivity.contentView.loadContent(content,
                                        "text/html");
                        	    
                        	    viewDetailActivity.contentView.scrollTo(0, 0);
                        	    
                        	    // Handle attachments if available
                                if (detailInfo.getAttachmentNames() != null 
                                        && detailInfo.getAttachmentNames().length > 0) {
                                    // Set attachment names to view
                                    ((MailViewDetailActivity) activity)
                                            .saveAttachments(detailInfo.getAttachmentNames());
                                }
                            }
                        }
            	    } catch (Exception e) {
            	        // Any failure is logged and the rest of the screen update is skipped.
            	        Log.e("Nimbo Mail Detail", e.getMessage(), e);
            	    }
                }
            }else {
                //Show content in drafts
            	if(detailInfo != null && !isCancelled()) {
            	    try {
            	        // Only a MailComposeActivity receives the draft; with any other activity
            	        // the body is read and not used.
            	        String content = detailInfo.getBodyMessage();
                    	
                    	//If current activity is MailComposeActivity
                    	if (activity instanceof MailComposeActivity) {
                    	    ((MailComposeActivity) activity).saveDraftContent(content);
                            
                            //Handle attachments if available
                            if (detailInfo.getAttachmentNames() != null 
                                    && detailInfo.getAttachmentNames().length > 0) {
                                // The detail's attachment names replace the stored attachments of
                                // the draft with the compose screen's message id, then are added
                                // to the compose view, so the database and the screen hold the
                                // same list.
                                MessageDetailServiceImpl composeServices = new MessageDetailServiceImpl(
                                        context, null, "zalvitec.db");
                                composeServices
                                        .replaceAttachments(
                                            detailInfo.getAttachmentNames(),
                                            ((MailComposeActivity) activity)
                                                    .getMessageId());
                                
                                ((MailComposeActivity) activity)
                                        .addAttachmentArray(detailInfo.getAttachmentNames());
                            }
                    	}
            	    } catch (Exception e) {
            	        Log.e("Nimbo Compose", e.getMessage(), e);
            	    }
                }
            }
        }
        
    }
    
    @Override
    protected Object doInBackground(Object... args) {
        // The cast requires the execute arguments to be a String array at runtime.
        return loadMessage((String[]) args);
    }
    
    @Override
    protected void onPostExecute(Object result) {
        // Receives loadMessage's return value, which is null after cancellation.
        onMessageLoaded((MessageDetailLocalInfo) result);
    }
}
