/*
 * Runs the mail compose screen. It builds a ComposeMessageInfo from the signed-in account, wires
 * the buttons, recipient rows and body editor to one ComposeController, and then fills the form
 * from the launch Intent according to its "cmd" extra. Replies and forwards quote the source
 * message in a web view and can fetch its body or attachments through MailDetailTask or
 * ComposeLoadTask. Files the user picks are attached locally and uploaded with ComposeUploadTask.
 * Each add or remove keeps the attachment views, the count label and the controller's attachment
 * visibility in step. initComposeView must run before bindMessageFromIntent, because every later
 * step reads composeInfo and composeListener.
 */
package com.zalvitec.android.activity.mail;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalvitec.android.DubuApplication;
import com.zalvitec.android.activity.BaseActivity;
import com.zalvitec.android.bizbean.addressbook.GroupInfo;
import com.zalvitec.android.bizbean.mail.AccountInfo;
import com.zalvitec.android.bizbean.mail.AttachmentInfo;
import com.zalvitec.android.bizbean.mail.ComposeMessageInfo;
import com.zalvitec.android.bizbean.mail.GetMessage2ComposeInfo;
import com.zalvitec.android.bizbean.mail.MailDetailParamInfo;
import com.zalvitec.android.bizbean.mail.MessageDetailInfo;
import com.zalvitec.android.common.ShiftUtils;
import com.zalvitec.android.common.task.ComposeController;
import com.zalvitec.android.common.task.ComposeLoadTask;
import com.zalvitec.android.common.task.ComposeUploadTask;
import com.zalvitec.android.common.task.MailDetailTask;
import com.zalvitec.android.control.AttachmentView;
import com.zalvitec.android.control.DubuEditText;
import com.zalvitec.android.control.DubuWebView;
import com.zalvitec.android.control.EmoticonPanel;
import com.zalvitec.android.control.RecipientLayout;
import com.zalvitec.android.exception.AppException;
import com.zalvitec.android.messenger.R;
import com.zalvitec.android.service.impl.mail.MessageDetailServiceImpl;
import com.zalvitec.android.utils.CommonUtils;
import com.zalvitec.android.utils.ActivityUtils;
import com.zalvitec.android.utils.NetworkUtils;
import com.zalvitec.android.view.DubuCheckBox;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;

public class MailComposeActivity extends BaseActivity {
    /**
     * Set from the uid of the first listed message when a draft or an existing message is bound;
     * it stays null for a new, empty message and for cmd 4 and 8.
     */
    public String mailUid;
    /**
     * Created in initComposeView only when an account exists; it holds the ids, the session, the
     * attachment totals and the quoted original content that other methods read.
     */
    private ComposeMessageInfo composeInfo;
    private EmoticonPanel emoticonPanel;
    /**
     * Written only by setContentFocused; toggleEmoticonPanel does nothing while this is false.
     */
    boolean contentFocused;
    /**
     * Refilled on each call by addOriginalAttachment and replaced by downloadAttachment;
     * getDetailParam returns null until one of them has run.
     */
    private MailDetailParamInfo detailParam;
    private String messageId;
    private MessageDetailServiceImpl mailService;
    /**
     * Read from the "messageDetailList" extra; element 0 is the message that draft saving and
     * attachment download work on.
     */
    private ArrayList messageDetailList;
    private ComposeController composeListener = null;
    int screenHeight = 0;
    /**
     * Taken from getScreenHeight in onCreate before the form is bound, and used as the page height
     * that the keyboard height is subtracted from.
     */
    private int messagePageHeight = 0;
    int keyboardHeight = 0;
    private RecipientLayout recipientLayout;
    /**
     * Created lazily by the first attachment add, and never reset here.
     */
    private List attachmentViews = null;
    /**
     * At most one original-content fetch runs at a time; loadOriginalContent cancels the previous
     * one before it starts a new one.
     */
    private MailDetailTask originalContentTask = null;
    /**
     * Shared by single-message and multi-message loads, so a new load request always cancels the
     * pending one.
     */
    private ComposeLoadTask loadTask;

    /**
     * Shows the attachment header and inflates one AttachmentView into the content container. It
     * does not register the attachment with composeInfo. updateAttachmentCount reads composeInfo's
     * totals, so callers must add to composeInfo first, as attachUri and addOriginalAttachment do,
     * or the label lags by one file.
     */
    private AttachmentView addAttachmentView(File file, AttachmentInfo attachmentInfo, Uri uri) {
        final LinearLayout attachmentsHeader = (LinearLayout) findViewById(R.id.mail_compose_attachments_header);
        attachmentsHeader.setVisibility(View.VISIBLE);

        final LinearLayout attachmentsCtn = (LinearLayout) findViewById(R.id.mail_compose_attachments_content);

        AttachmentInfo attachment = null;
        // A local file wins: its name, length and Uri make a fresh AttachmentInfo, and the
        // attachmentInfo argument is ignored.
        if (file != null) {
            attachment = new AttachmentInfo(file.getName(), file.length(), file, uri);
        } else {
            attachment = attachmentInfo;
        }

        AttachmentView attachmentView = new AttachmentView(R.layout.mail_compose_attachment, this,
                attachmentsCtn, attachment);
        if (attachmentViews == null) {
            attachmentViews = new ArrayList();
        }
        attachmentViews.add(attachmentView);
        this.updateAttachmentCount();
        this.composeListener.setAttachmentsVisible(View.VISIBLE);

        return attachmentView;
    }

    /**
     * The list goes in as a Serializable extra. bindMessageFromIntent reads element 0 of it, or
     * every element for cmd 8, and "folderName" can override cmd when it names the draft folder.
     */
    public static void launch(Context context, String folderName, ArrayList messDetailList, int cmd) {
        Intent intent = new Intent(context, MailComposeActivity.class);
        intent.putExtra("folderName", folderName);
        intent.putExtra("cmd", cmd);
        intent.putExtra("messageDetailList", messDetailList);
        context.startActivity(intent);
    }

    private void addContactsFromIntent(Intent intent) {
        try {
            Bundle extras = intent.getExtras();
            int type = extras.getInt("type", 1);
            if (type == 1) {
                // The address book returns the picked addresses joined by ','.
                String contacts = extras.getString("jabberForward");
                if (recipientLayout != null && !StringUtils.isBlank(contacts)) {
                    for (String email : contacts.split(",")) {
                        recipientLayout.addContact(email);
                    }
                }
            } else if (type == 2) {
                int abType = extras.getInt("abType");
                String groupName = extras.getString("groupName");
                // getLong gives 0 when the extra is absent, and that value is autoboxed into the
                // Long.
                Long groupId = extras.getLong("groupId");
                int groupType = extras.getInt("groupType");
                int affProvId = extras.getInt("affProvId", 0);
                GroupInfo groupInfo = new GroupInfo();
                groupInfo.setAbType(abType);
                groupInfo.setName(groupName);
                groupInfo.setServerId(groupId);
                groupInfo.setGroupType(groupType);
                groupInfo.setAff_prov_id(affProvId);
                if (recipientLayout != null) {
                    recipientLayout.addGroup(groupInfo);
                }
            }
        } catch (Exception ex) {
            // Any failure, including missing extras, is logged and then rethrown as AppException,
            // so the caller sees an exception instead of a silently ignored result.
            Log.e("Acme Compose", StringUtils.EMPTY, ex);
            throw new AppException("addContactFromAB", ex);
        }
    }

    /**
     * Used when the source message has no HTML body at hand. It copies the session identity from
     * composeInfo and the folder and uid from the message, then lets MailDetailTask fill the
     * quoted web view asynchronously.
     */
    private void loadOriginalContent(MessageDetailInfo messageDetailInfo) {
        MailDetailParamInfo param = new MailDetailParamInfo();
        param.setAccountId(composeInfo.getAccountId());
        param.setDomainId(composeInfo.getDomainId());
        param.setSessionId(composeInfo.getSessionId());
        param.setUserName(composeInfo.getUserName());
        param.setFolderName(messageDetailInfo.getFolderName());
        // longValue() needs a non-null uid; a message without one throws here.
        param.setIdMail(messageDetailInfo.getUid().longValue());

        // Cancelling first keeps an older fetch from writing into the web view after a newer one.
        if (originalContentTask != null) {
            originalContentTask.cancel(true);
            originalContentTask = null;
        }
        DubuWebView origCont = (DubuWebView) findViewById(R.id.mail_compose_orig_content_txt);
        originalContentTask = new MailDetailTask(this, param, origCont, null, 3);
        originalContentTask.executeCompat((Object[]) new String[0]);
    }

    // Command types: 2 reply, 7 reply all, 3 forward, 6 forward keeping the subject,
    // 5 draft, 4 shared content
    private void bindMessageInfo(MessageDetailInfo messageDetailInfo, int type) {
        try {
            // Only non-reply, non-forward types (draft, shared content and the rest) pull the body
            // into the editor. Replies and forwards leave contentStr empty and quote the full HTML
            // through buildOriginalContent instead.
            String fullContent = messageDetailInfo.getHtmlContent();
            String contentStr = "";
            if (!StringUtils.isBlank(fullContent)
                    && (type != 2 && type != 7 && type != 3 && type != 6)) {
                // The cleaner keeps entities, special characters and reserved characters as
                // written and drops comments. Only the inner HTML of the first body element
                // survives, so "<html><body><p>Hi</p></body></html>" yields "<p>Hi</p>".
                org.htmlcleaner.HtmlCleaner document = new org.htmlcleaner.HtmlCleaner();
                org.htmlcleaner.CleanerProperties config = document.getProperties();
                config.setAdvancedXmlEscape(false);
                config.setTranslateSpecialEntities(false);
                config.setOmitComments(true);
                config.setRecognizeUnicodeChars(false);
                config.setTransResCharsToNCR(false);
                config.setUseEmptyElementTags(false);
                contentStr = document.getInnerHtml(document.clean(
                        fullContent).findElementByName("body", true));
            }

            if (type == 2 || type == 3 || type == 6 || type == 5 || type == 7) {
                RecipientLayout recipLayout = (RecipientLayout) findViewById(R.id.mail_compose_to_ctn_1);
                RecipientLayout ccRecipLayout = (RecipientLayout) findViewById(R.id.mail_compose_cc_ctn_1);
                // A reply addresses only the original sender; Cc stays empty.
                if (type == 2) {
                    recipLayout.addRecipient(messageDetailInfo.getSenderStr());
                } else if (type == 5) {
                    for (String toEmail : CommonUtils.parseAddresses(messageDetailInfo.getTo())) {
                        recipLayout.addRecipient(toEmail);
                    }
                } else if (type == 7) {
                    recipLayout.addRecipient(messageDetailInfo.getSenderStr());

                    String ccStr = messageDetailInfo.getCc();
                    String toStr = messageDetailInfo.getTo();
                    List<String> ccList = CommonUtils.parseAddresses(ccStr);
                    List<String> toList = CommonUtils.parseAddresses(toStr);
                    AccountInfo accountInfo = ((DubuApplication) getApplication()).getAccount();
                    for (String toEmail : toList) {
                        if (toEmail.indexOf(accountInfo.getUserName()) < 0) {
                            recipLayout.addRecipient(toEmail);
                        }
                    }
                    for (String ccEmail : ccList) {
                        if (ccEmail.indexOf(accountInfo.getUserName()) < 0) {
                            ccRecipLayout.addRecipient(ccEmail);
                        }
                    }
                }

                LinearLayout origContentCt = (LinearLayout) findViewById(R.id.mail_compose_reply_content);
                View separator = findViewById(R.id.mail_compose_separator_org_msg);
                DubuWebView origContentTxt = (DubuWebView) findViewById(R.id.mail_compose_orig_content_txt);
                EditText subject = (EditText) findViewById(R.id.mail_compose_subject_txt);
                DubuEditText content = (DubuEditText) findViewById(R.id.mail_compose_content_txt);

                // Reply and forward types show the quote area. buildOriginalContent must run
                // before loadContent, because it stores the HTML that loadContent reads from
                // composeInfo.
                if (type == 2 || type == 3 || type == 6 || type == 7) {
                    separator.setVisibility(View.VISIBLE);
                    origContentCt.setVisibility(View.VISIBLE);
                    buildOriginalContent(messageDetailInfo, contentStr, type);
                    origContentTxt.loadContent(composeInfo.getOrigMessContent(),
                            "text/html");
                    if (type == 2 || type == 7) {
                        subject.setText(getString(R.string.compose_subject_reply,
                                messageDetailInfo.getSubject()));
                    } else if (type == 3 || type == 6) {
                        if (type == 3) {
                            subject.setText(getString(R.string.compose_subject_forward,
                                    messageDetailInfo.getSubject()));
                        } else {
                            subject.setText(messageDetailInfo.getSubject());
                        }
                        // Only forwards carry the source attachments; replies never load them.
                        loadAttachments(messageDetailInfo, messageDetailInfo.getAttachments(), type);
                    }
                    // The signature goes into the still-empty editor, above the quoted block.
                    applySignature();
                } else {
                    // A draft keeps its uid on composeInfo. Its body goes straight into the editor
                    // with no signature added, and its Cc list and attachments are restored.
                    composeInfo.setUid(messageDetailInfo.getUid());
                    separator.setVisibility(View.GONE);
                    subject.setText(messageDetailInfo.getSubject());
                    content.setHtml(contentStr);
                    for (String ccEmail : CommonUtils.parseAddresses(messageDetailInfo.getCc())) {
                        ccRecipLayout.addRecipient(ccEmail);
                    }
                    loadAttachments(messageDetailInfo, messageDetailInfo.getAttachments(), type);
                }

                // Reply and draft start typing in the body, while forwards start in the To row,
                // since that row is still empty.
                if (type == 2 || type == 5 || type == 7) {
                    content.requestFocus();
                } else if (type == 3 || type == 6) {
                    recipLayout.setActive(true);
                }
            } else if (type == 4) {
                // Shared content places the message's sender string in the To row, then attaches
                // whatever the launching Intent sent as EXTRA_STREAM.
                RecipientLayout from = (RecipientLayout) findViewById(R.id.mail_compose_to_ctn_1);
                from.addRecipient(messageDetailInfo.getSenderStr());

                applySignature();

                EditText subject = (EditText) findViewById(R.id.mail_compose_subject_txt);
                subject.requestFocus();

                Bundle extras = getIntent().getExtras();
                if (extras != null && extras.containsKey(Intent.EXTRA_STREAM)) {
                    Object uri = extras.get(Intent.EXTRA_STREAM);
                    // EXTRA_STREAM may hold one Uri or a list of them; each goes through attachUri
                    // and so starts its own upload.
                    if (uri instanceof Uri) {
                        attachUri((Uri) uri);
                    } else if (uri instanceof ArrayList) {
                        ArrayList<Uri> uris = (ArrayList<Uri>) uri;
                        if (uris != null) {
                            for (Uri u : uris) {
                                attachUri(u);
                            }
                        }
                    }
                }
            } else {
                // Every other type gets the signature first and then the cleaned body through
                // setHtml.
                applySignature();
                DubuEditText content = (DubuEditText) findViewById(R.id.mail_compose_content_txt);
                content.setHtml(contentStr);
            }
        } catch (Exception ex) {
            // Binding failures are logged and rethrown, and onCreate rethrows them again.
            Log.e("Acme Compose", StringUtils.EMPTY, ex);
            throw new AppException("bindingInfo2GUI", ex);
        }
    }

    /**
     * Registers one attachment taken from the source message. It refreshes detailParam so later
     * downloads know the folder and uid, and it adds the attachment to composeInfo before creating
     * the view so the count includes it. It then marks the view with action 2 and starts a
     * prefetch.
     */
    private void addOriginalAttachment(MessageDetailInfo messageDetailInfo,
            AttachmentInfo attachmentInfo) {
        try {
            Uri uri = null;
            if (detailParam == null) {
                detailParam = new MailDetailParamInfo();
            }

            detailParam.setAccountId(composeInfo.getAccountId());
            detailParam.setDomainId(composeInfo.getDomainId());
            detailParam.setSessionId(composeInfo.getSessionId());
            detailParam.setUserName(composeInfo.getUserName());
            detailParam.setFolderName(messageDetailInfo.getFolderName());
            detailParam.setIdMail(messageDetailInfo.getUid());

            // A stored content Uri, when there is one, is parsed and kept on the info so the view
            // can refer to the local copy.
            if (!StringUtils.isBlank(attachmentInfo.getContentUri())) {
                uri = Uri.parse(attachmentInfo.getContentUri());
                attachmentInfo.setUri(uri);
            }
            composeInfo.addAttachment(attachmentInfo);
            AttachmentView attView = addAttachmentView(null, attachmentInfo, uri);
            attView.setAction(2);
            attView.prefetchAttachment(true);
        } catch (Exception ex) {
            Log.e("Acme Compose", StringUtils.EMPTY, ex);
        }
    }

    /**
     * Builds the quoted HTML kept in composeInfo. Types 2, 3 and 7 prepend a header with From, To,
     * optional Cc, Date and Subject. Type 6 stores the raw HTML with no header, and any other type
     * leaves the stored quote unchanged.
     */
    private void buildOriginalContent(MessageDetailInfo messageDetailInfo, String contentStr,
            int type) {
        if (type == 2 || type == 3 || type == 7) {
            // When there is no body, the quote is cleared now and filled later by the
            // MailDetailTask started in loadOriginalContent.
            if (StringUtils.isBlank(messageDetailInfo.getHtmlContent())) {
                composeInfo.setOrigMessContent("");
                loadOriginalContent(messageDetailInfo);
            } else {
                StringBuffer mailOrgContent = new StringBuffer("");

                mailOrgContent.append("<br />");
                mailOrgContent.append("<hr size=\"1\" />");

                mailOrgContent.append("<b>" + getString(R.string.compose_reply_from)
                        + ":</b> " + StringEscapeUtils.escapeHtml(messageDetailInfo.getSenderStr()));
                mailOrgContent.append("<br />");

                mailOrgContent.append("<b>" + getString(R.string.compose_reply_to)
                        + ":</b> " + StringEscapeUtils.escapeHtml(messageDetailInfo.getTo()));
                mailOrgContent.append("<br />");

                // The Cc line appears only when the source message had a non-blank Cc.
                if (!StringUtils.isBlank(messageDetailInfo.getCc())) {
                    mailOrgContent.append("<b>" + getString(R.string.compose_reply_cc)
                            + ":</b> " + StringEscapeUtils.escapeHtml(messageDetailInfo.getCc()));
                    mailOrgContent.append("<br />");
                }

                mailOrgContent.append("<b>" + getString(R.string.compose_reply_date)
                        + ":</b> " + StringEscapeUtils.escapeHtml(messageDetailInfo.getReceiveDateStr()));
                mailOrgContent.append("<br />");
                mailOrgContent.append("<b>" + getString(R.string.compose_reply_subject)
                        + ":</b> " + StringEscapeUtils.escapeHtml(messageDetailInfo.getSubject()));
                mailOrgContent.append("<br />");
                mailOrgContent.append("<br>");

                mailOrgContent.append(messageDetailInfo.getHtmlContent());

                composeInfo.setOrigMessContent(mailOrgContent.toString());
            }
        } else if (type == 6) {
            composeInfo.setOrigMessContent(messageDetailInfo.getHtmlContent());
        }
    }

    /**
     * Only messages flagged with attached files get here. For a forward on a live network with no
     * attachment list in hand, a ComposeLoadTask of type 2 is started for this message, and the
     * list passed in is then walked.
     */
    private void loadAttachments(MessageDetailInfo messageDetailInfo, List attachments, int type) {
        try {
            if (messageDetailInfo.attachedFile) {
                if ((type == 3 || type == 6) && NetworkUtils.isNetworkAvailable(this)) {
                    if (attachments == null || attachments.size() == 0) {
                        GetMessage2ComposeInfo loadInfo = new GetMessage2ComposeInfo();
                        loadInfo.setUserName(composeInfo.getUserName());
                        loadInfo.setSessionId(composeInfo.getSessionId());
                        loadInfo.setDomainId(composeInfo.getDomainId());
                        loadInfo.setAccountId(composeInfo.getAccountId());
                        loadInfo.setAction("loadContentMessage");
                        loadInfo.setComposeId(composeInfo.getComposeId());
                        loadInfo.setFolderFullName(messageDetailInfo.getFolderName());
                        // The server request takes the uid as a decimal string.
                        loadInfo.setMailId(String.valueOf(messageDetailInfo.getUid()));
                        loadInfo.setType(2);
                        // Cancelling the pending load keeps two load results from both adding
                        // attachments.
                        if (loadTask != null) {
                            loadTask.cancel(true);
                        }
                        loadTask = new ComposeLoadTask(this);
                        loadTask.executeCompat((Object[]) new GetMessage2ComposeInfo[] {loadInfo});
                    }
                }

                for (Iterator iter = attachments.iterator(); iter.hasNext();) {
                    AttachmentInfo attachmentInfo = (AttachmentInfo) iter.next();
                    addOriginalAttachment(messageDetailInfo, attachmentInfo);
                }
            }

        } catch (Exception ex) {
            Log.e("Acme Compose", StringUtils.EMPTY, ex);
        }
    }

    /**
     * Used for cmd 8. One request covers every listed message, and folderNames and mailIdList are
     * filled in the same order. Two messages, INBOX uid 10 and Sent uid 4, give ["INBOX", "Sent"]
     * and ["10", "4"]. An empty list, another cmd or no network sends nothing.
     */
    private void loadMultipleMessages(ArrayList msgDetailInfoList, int type) {
        try {
            if (msgDetailInfoList != null && msgDetailInfoList.size() > 0
                    && type == 8 && NetworkUtils.isNetworkAvailable(this)) {
                GetMessage2ComposeInfo loadInfo = new GetMessage2ComposeInfo();
                loadInfo.setUserName(composeInfo.getUserName());
                loadInfo.setSessionId(composeInfo.getSessionId());
                loadInfo.setDomainId(composeInfo.getDomainId());
                loadInfo.setAccountId(composeInfo.getAccountId());
                loadInfo.setAction("loadContentMessage");
                loadInfo.setComposeId(composeInfo.getComposeId());
                for (int i = 0; i < msgDetailInfoList.size(); i++) {
                    MessageDetailInfo msgDetailInfo = (MessageDetailInfo) msgDetailInfoList.get(i);
                    loadInfo.getFolderNames().add(msgDetailInfo.getFolderName());
                    loadInfo.getMailIdList().add(String.valueOf(msgDetailInfo.getUid()));
                }
                loadInfo.setType(12);

                if (loadTask != null) {
                    loadTask.cancel(true);
                }
                loadTask = new ComposeLoadTask(this);
                loadTask.executeCompat((Object[]) new GetMessage2ComposeInfo[] {loadInfo});
            }
        } catch (Exception ex) {
            Log.e("Acme Compose", StringUtils.EMPTY, ex);
        }
    }

    /**
     * Resolves the Uri to a local path and registers the File with composeInfo before showing its
     * view, so the count label is correct. It then starts one ComposeUploadTask for this file.
     */
    private void attachUri(Uri uri) {
        String filePath = this.getPathFromUri(uri);
        File file = new File(filePath);
        composeInfo.addAttachment(file);
        addAttachmentView(file, null, uri);
        ComposeUploadTask uploadTask = new ComposeUploadTask(this, file, composeInfo);
        uploadTask.executeCompat((Object[]) new String[0]);
    }

    /**
     * Enabled state follows body focus through setContentFocused; initComposeView starts it
     * disabled.
     */
    private void setInsertEmoticonEnabled(boolean enabled) {
        RelativeLayout emoticonButton = (RelativeLayout) findViewById(R.id.mail_compose_insert_emoticon_btn);
        emoticonButton.setEnabled(enabled);
    }

    /**
     * Picks how the form is filled. The folder check comes first, so a case-insensitive
     * "INBOX.Draft" folder binds element 0 as a draft (type 5) whatever cmd says. After that come
     * cmd 4, cmd 8 and any other non-1 cmd. A missing or empty list returns early with an empty
     * form and no signature.
     */
    private void bindMessageFromIntent() {
        try {
            Intent intent = this.getIntent();
            // A missing "cmd" extra counts as 1, a new empty message that only gets the signature.
            int cmd = intent.getIntExtra("cmd", 1);
            String folderName = intent.getStringExtra("folderName");
            if ("INBOX.Draft".equalsIgnoreCase(folderName)) {
                messageDetailList = (ArrayList) intent.getSerializableExtra("messageDetailList");
                if (messageDetailList == null || messageDetailList.size() == 0) {
                    return;
                }
                MessageDetailInfo messageDetailInfo = (MessageDetailInfo) messageDetailList
                        .get(0);
                messageId = String.valueOf(messageDetailInfo.getId());
                mailUid = messageDetailInfo.getUid().toString();
                bindMessageInfo(messageDetailInfo, 5);
            } else if (cmd == 4) {
                // Shared content keeps the folder from the message itself and leaves messageId and
                // mailUid unset.
                messageDetailList = (ArrayList) intent.getSerializableExtra("messageDetailList");
                if (messageDetailList == null || messageDetailList.size() == 0) {
                    return;
                }
                MessageDetailInfo messageDetailInfo = (MessageDetailInfo) messageDetailList
                        .get(0);
                if (messageDetailInfo != null) {
                    bindMessageInfo(messageDetailInfo, cmd);
                }
            } else if (cmd == 8) {
                messageDetailList = (ArrayList) intent.getSerializableExtra("messageDetailList");
                if (messageDetailList == null || messageDetailList.size() == 0) {
                    return;
                }
                loadMultipleMessages(messageDetailList, cmd);
            } else if (cmd != 1) {
                messageDetailList = (ArrayList) intent.getSerializableExtra("messageDetailList");
                if (messageDetailList == null || messageDetailList.size() == 0) {
                    return;
                }
                MessageDetailInfo messageDetailInfo = (MessageDetailInfo) messageDetailList
                        .get(0);
                // The Intent's folder replaces the message's own folder, so later fetches from
                // loadOriginalContent, addOriginalAttachment and downloadAttachment ask that
                // folder.
                messageDetailInfo.setFolderName(folderName);
                messageId = String.valueOf(messageDetailInfo.getId());
                mailUid = messageDetailInfo.getUid().toString();
                if (messageDetailInfo != null) {
                    bindMessageInfo(messageDetailInfo, cmd);
                }
            } else {
                applySignature();
            }
        } catch (Exception ex) {
            Log.e("Acme Compose", StringUtils.EMPTY, ex);
            // Failures are logged and rethrown as AppException, and onCreate passes them on.
            throw new AppException("bindMessage2Composer", ex);
        }
    }

    /**
     * Replaces the editor contents with a leading line break and the default signature. The final
     * setSelection(0) leaves the cursor on the empty first line, above the signature. A blank
     * signature leaves the editor untouched, and errors are only logged.
     */
    private void applySignature() {
        try {
            DubuApplication application = DubuApplication.getInstance();
            String signature = application.getMailSettings().getDefaultSignatureContent();
            if (!StringUtils.isBlank(signature)) {
                final DubuEditText content = (DubuEditText) findViewById(R.id.mail_compose_content_txt);
                content.setHtml("<br/>" + signature);
                content.setSelection(1);
                content.extendSelection(0);
                content.setSelection(0);
            }
        } catch (Exception ex) {
            Log.e("Acme Compose", StringUtils.EMPTY, ex);
        }
    }

    private void initComposeView() {
        try {
            DubuApplication dubuApplication = (DubuApplication) getApplication();
            AccountInfo account = dubuApplication.getAccount();

            // Without an account nothing is wired, and composeInfo and composeListener stay null.
            // Later methods that read them then throw.
            if (account != null) {
                String userName = account.getUserName();
                String sessionId = account.getSessionId();
                int domainId = account.getDomainId();
                int accountId = account.getAccountId();
                composeInfo = new ComposeMessageInfo(domainId, accountId, userName,
                        sessionId);
                // The current time in milliseconds identifies this compose session, and both load
                // requests send it as the compose id.
                composeInfo.setComposeId(System.currentTimeMillis());
                composeInfo.setCboFrom(account.getFullName() + "<"
                        + composeInfo.getUserName() + ">");

                // One controller instance serves as the click, touch, focus and check listener for
                // every control wired below.
                composeListener = new ComposeController(this, composeInfo);
                Button sendBtn = (Button) findViewById(R.id.mail_compose_send_btn);
                sendBtn.setOnClickListener(composeListener);

                Button cancelBtn = (Button) findViewById(R.id.mail_compose_cancel_btn);
                cancelBtn.setOnClickListener(composeListener);

                RelativeLayout attachmentBtn = (RelativeLayout) findViewById(R.id.mail_compose_attach_btn);
                attachmentBtn.setOnClickListener(composeListener);

                RelativeLayout photoBtn = (RelativeLayout) findViewById(R.id.mail_compose_photo_btn);
                photoBtn.setOnClickListener(composeListener);

                RelativeLayout videoBtn = (RelativeLayout) findViewById(R.id.mail_compose_video_btn);
                videoBtn.setOnClickListener(composeListener);

                ImageButton showHideAtt = (ImageButton) findViewById(R.id.mail_compose_show_hide_att);
                showHideAtt.setOnClickListener(composeListener);

                LinearLayout attachmentTxt = (LinearLayout) findViewById(R.id.mail_compose_attachments_header);
                attachmentTxt.setOnClickListener(composeListener);

                RelativeLayout emoticonBtn = (RelativeLayout) findViewById(R.id.mail_compose_insert_emoticon_btn);
                emoticonBtn.setOnClickListener(composeListener);
                // Emoticons stay disabled until the body editor reports focus.
                emoticonBtn.setEnabled(false);

                ScrollView composeCtn = (ScrollView) findViewById(R.id.mail_compose_ctn);
                composeCtn.setOnTouchListener(composeListener);

                DubuEditText contentTxt = (DubuEditText) findViewById(R.id.mail_compose_content_txt);
                contentTxt.setOnClickListener(composeListener);
                contentTxt.setOnFocusChangeListener(composeListener);
                contentTxt.setOnTouchListener(composeListener);

                float density = getScreenDensity();

                final RelativeLayout messagePage = (RelativeLayout) findViewById(R.id.mail_compose_message_page);
                ViewTreeObserver vto = messagePage.getViewTreeObserver();
                // The listener gets this activity and the message page, and runs on every global
                // layout pass of that page.
                OnGlobalLayoutListener globalListener = new KeyboardLayoutListener(this, messagePage);
                vto.addOnGlobalLayoutListener(globalListener);

                DubuWebView origContentWeb = (DubuWebView) findViewById(R.id.mail_compose_orig_content_txt);

                origContentWeb.initSettings();

                DubuCheckBox includeOriginalMsg = (DubuCheckBox) findViewById(R.id.mail_compose_include_original_msg_chk);
                includeOriginalMsg.setOnCheckedChangeListener(composeListener);

                // The recipient rows use shiftBackward of the 15 sp base and the user's font-size
                // setting, while the subject label and field use applyShift of the same pair.
                int fontSize = DubuApplication.getInstance().getMailSettings().getFontSize();
                int baseFontSize = 15; // in sp
                int subFontSize = ShiftUtils.shiftBackward(baseFontSize, fontSize);
                RecipientLayout toLayout = (RecipientLayout) findViewById(R.id.mail_compose_to_ctn_1);
                // To, Cc and Bcc are set up alike apart from their row ids 1, 2 and 3. The From
                // row (id 4) is set up read-only with no listener and holds only the account's own
                // address.
                toLayout.setup(60, density, true,
                        R.layout.recipient_header_1, 1,
                        composeListener, subFontSize);

                RecipientLayout ccLayout = (RecipientLayout) findViewById(R.id.mail_compose_cc_ctn_1);
                ccLayout.setup(60, density, true,
                        R.layout.recipient_header_1, 2,
                        composeListener, subFontSize);

                RecipientLayout bccLayout = (RecipientLayout) findViewById(R.id.mail_compose_bcc_ctn_1);
                bccLayout.setup(60, density, true,
                        R.layout.recipient_header_1, 3, composeListener, subFontSize);

                RecipientLayout fromLayout = (RecipientLayout) findViewById(R.id.mail_compose_from_ctn_1);
                fromLayout.setup(60, density, false,
                        R.layout.recipient_header_1, 4, null, subFontSize);
                fromLayout.addRecipient(account.getFullName() + "<"
                        + composeInfo.getUserName() + ">");

                TextView subjectLabel = (TextView) findViewById(R.id.mail_compose_subject_label);
                subFontSize = ShiftUtils.applyShift(baseFontSize, fontSize);
                subjectLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, subFontSize);

                EditText subjectTxt = (EditText) findViewById(R.id.mail_compose_subject_txt);
                subjectTxt.setTextSize(TypedValue.COMPLEX_UNIT_SP, subFontSize);
                LinearLayout subjectCt = (LinearLayout) findViewById(R.id.mail_compose_subject_ctn);
                subjectCt.setOnClickListener(composeListener);
            }
        } catch (Exception ex) {
            Log.e("Acme Compose", StringUtils.EMPTY, ex);
        }
    }

    /**
     * Picks the singular string only when exactly one file is attached, so zero files use the
     * plural string. The total size is shown in brackets after CommonUtils formats it.
     */
    private void updateAttachmentCount() {
        TextView numberFile = (TextView) findViewById(R.id.mail_compose_num_file_txt);
        if (composeInfo.getTotalAttachment() == 1) {
            numberFile.setText(getResources()
                    .getString(
                            R.string.compose_attachment_file,
                            composeInfo.getTotalAttachment()));
        } else {
            numberFile.setText(getResources()
                    .getString(
                            R.string.compose_attachment_files,
                            composeInfo.getTotalAttachment()));
        }

        TextView numberSizeFiles = (TextView) findViewById(R.id.mail_compose_size_attachments);
        String fileSizeStr = CommonUtils.formatFileSize(composeInfo
                .getTotalSizeAttachment());
        numberSizeFiles.setText("[" + fileSizeStr
                + "]");
    }

    @Override
    public void onProgressChanged(long uploadedSize, long totalSize) {
    }

    /**
     * Removes the attachment from composeInfo only; when none remain, the header is hidden and the
     * controller is told to hide the attachment area.
     */
    public void removeAttachment(AttachmentInfo attachmentInfo) {
        composeInfo.removeAttachment(attachmentInfo);
        updateAttachmentCount();
        if (composeInfo.getTotalAttachment() == 0) {
            LinearLayout attachmentsHeader = (LinearLayout) findViewById(R.id.mail_compose_attachments_header);
            attachmentsHeader.setVisibility(View.GONE);
            composeListener.setAttachmentsVisible(View.GONE);
        }
    }

    public void setRecipientLayout(RecipientLayout recipientLayout) {
        this.recipientLayout = recipientLayout;
    }

    /**
     * Takes a list of AttachmentInfo. Each view gets a copy with only the name and size, with no
     * file and no Uri, while composeInfo receives the original object. The header is shown even
     * for an empty list, and the count is refreshed once after the loop.
     */
    public void addAttachments(List attachments) {
        try {
            LinearLayout attachmentsHeader = (LinearLayout) findViewById(R.id.mail_compose_attachments_header);
            attachmentsHeader.setVisibility(View.VISIBLE);

            LinearLayout attachmentsCtn = (LinearLayout) findViewById(R.id.mail_compose_attachments_content);

            for (Iterator iter = attachments.iterator(); iter.hasNext();) {
                AttachmentInfo attachment = (AttachmentInfo) iter.next();
                AttachmentInfo attachmentInfo = new AttachmentInfo(attachment.getFileName(),
                        attachment.getSize(), null, null);
                AttachmentView attachmentView = new AttachmentView(R.layout.mail_compose_attachment,
                        this, attachmentsCtn, attachmentInfo);
                if (attachmentViews == null) {
                    attachmentViews = new ArrayList();
                }
                attachmentViews.add(attachmentView);
                // Action 2 is the same marker that addOriginalAttachment sets on attachments
                // coming from the source message.
                attachmentView.setAction(2);
                composeInfo.addAttachment(attachment);
            }

            this.updateAttachmentCount();
            this.composeListener.setAttachmentsVisible(View.VISIBLE);
        } catch (Exception ex) {
            Log.e("Acme Compose", ex.getMessage(), ex);
        }
    }

    /**
     * Array form of addAttachments; the array is wrapped by Arrays.asList and no elements are
     * copied.
     */
    public void addAttachmentArray(AttachmentInfo[] attachments) {
        this.addAttachments(Arrays.asList(attachments));
    }

    /**
     * Downloads an attachment of element 0 of messageDetailList, rebuilding detailParam from
     * composeInfo's identity and that message's folder and uid. The service is created once and
     * reused. Any failure, such as an unset list, is logged and not rethrown.
     */
    public void downloadAttachment(AttachmentInfo attachmentInfo) {
        try {
            if (mailService == null) {
                mailService = new MessageDetailServiceImpl(this, fallbackName, dbName);
            }

            detailParam = new MailDetailParamInfo();
            detailParam.setAccountId(composeInfo.getAccountId());
            detailParam.setDomainId(composeInfo.getDomainId());
            detailParam.setSessionId(composeInfo.getSessionId());
            detailParam.setUserName(composeInfo.getUserName());

            MessageDetailInfo messageDetailInfo = (MessageDetailInfo) messageDetailList
                    .get(0);
            detailParam.setFolderName(messageDetailInfo.getFolderName());
            detailParam.setIdMail(messageDetailInfo.getUid());
            mailService.downloadAttachment(this, attachmentInfo, detailParam);
        } catch (Exception ex) {
            Log.e("Acme Mail Detail", StringUtils.EMPTY, ex);
        }
    }

    /**
     * Deactivates every To, Cc and Bcc row except the one given, comparing by identity; the From
     * row is never touched. The local variable shadows the recipientLayout field, so the field
     * keeps its value.
     */
    public void clearOtherRecipients(RecipientLayout selectedLayout) {
        RecipientLayout recipientLayout = (RecipientLayout) findViewById(R.id.mail_compose_to_ctn_1);
        if (selectedLayout != recipientLayout) {
            recipientLayout.deactivate();
        }
        recipientLayout = (RecipientLayout) findViewById(R.id.mail_compose_cc_ctn_1);
        if (selectedLayout != recipientLayout) {
            recipientLayout.deactivate();
        }
        recipientLayout = (RecipientLayout) findViewById(R.id.mail_compose_bcc_ctn_1);
        if (selectedLayout != recipientLayout) {
            recipientLayout.deactivate();
        }
    }

    /**
     * Hiding the panel returns the page to match_parent height. Showing it hides the soft
     * keyboard. Once screenHeight is known, the panel takes the space the keyboard used and the
     * page shrinks by the keyboard height: with screenHeight 1280, keyboardHeight 500 and
     * messagePageHeight 1200, the panel gets 780 and the page 700.
     */
    public void showEmoticonPanel(int visibility) {
        ScrollView emoticonContent = (ScrollView) findViewById(R.id.mail_compose_emoticon_content);
        emoticonContent.setVisibility(visibility);
        final DubuEditText content = (DubuEditText) findViewById(R.id.mail_compose_content_txt);
        final RelativeLayout messagePage = (RelativeLayout) findViewById(R.id.mail_compose_message_page);
        ViewGroup.LayoutParams layoutParams = messagePage.getLayoutParams();
        if (visibility == View.GONE) {
            layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
            messagePage.setLayoutParams(layoutParams);
        } else {
            if (screenHeight > 0) {
                ViewGroup.LayoutParams emoticonParams = emoticonContent.getLayoutParams();
                emoticonParams.height = screenHeight - keyboardHeight;
                emoticonContent.setLayoutParams(emoticonParams);
                layoutParams.height = messagePageHeight - keyboardHeight;
                messagePage.setLayoutParams(layoutParams);
            }
            ActivityUtils.setSoftKeyboardVisibility(View.GONE, this, content);
        }
    }

    /**
     * Losing body focus closes the emoticon panel, and gaining it deactivates the recipient row
     * last passed to setRecipientLayout. Either way the emoticon button follows the focus state.
     * Errors are logged and rethrown as AppException.
     */
    public void setContentFocused(boolean focused) {
        try {
            this.contentFocused = focused;
            if (!focused) {
                this.showEmoticonPanel(View.GONE);
            } else if (recipientLayout != null) {
                recipientLayout.deactivate();
            }
            setInsertEmoticonEnabled(focused);
        } catch (Exception ex) {
            Log.e("Acme Compose", StringUtils.EMPTY, ex);
            throw new AppException("focusOnEditableContent", ex);
        }
    }

    /**
     * Falls back to the Intent's list when none was bound, and that list must exist. The content
     * is stored under the message id and copied onto the in-memory message. The quote is then
     * rebuilt with the forward header (type 3) and reloaded into the web view. Blank content makes
     * buildOriginalContent fetch the body again through loadOriginalContent.
     */
    @SuppressWarnings("unchecked")
    public void saveDraftContent(String content) {
        if (messageDetailList == null) {
            messageDetailList = (ArrayList) getIntent()
                    .getSerializableExtra("messageDetailList");
        }

        if (messageDetailList.size() > 0) {
            MessageDetailInfo messageDetailInfo = (MessageDetailInfo) messageDetailList.get(0);

            if (mailService == null) {
                mailService = new MessageDetailServiceImpl(this, fallbackName,
                        dbName);
            }

            mailService.saveHtmlContent(messageDetailInfo.getId(), content);

            messageDetailInfo.setHtmlContent(content);
            buildOriginalContent(messageDetailInfo, null, 3);
            DubuWebView origContentWeb = (DubuWebView) findViewById(R.id.mail_compose_orig_content_txt);
            origContentWeb.loadContent(composeInfo.getOrigMessContent(), "text/html");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only successful results that carry data are handled. Request 1 attaches the single
        // returned Uri, request 2 adds picked contacts, and any other code is ignored.
        if (resultCode == Activity.RESULT_OK && data != null) {
            Uri uri;
            switch (requestCode) {
            case 1:
                uri = data.getData();
                attachUri(uri);
                break;
            case 2:
                addContactsFromIntent(data);
                break;
            default:
                break;
            }
        }
    }

    @Override
    public void onBackPressed() {
        // A root activity finishes directly instead of taking the default back behavior. The
        // keyboard is hidden afterwards in both cases.
        if (isTaskRoot()) {
            finish();
        } else {
            super.onBackPressed();
        }
        ActivityUtils.setSoftKeyboardVisibility(View.GONE, this,
                (DubuEditText) findViewById(R.id.mail_compose_content_txt));
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only shows a short toast for the keyboard state; the layout is not changed here. The
        // second test reads hardKeyboardHidden, while the first reads keyboardHidden.
        if (newConfig.keyboardHidden == Configuration.KEYBOARDHIDDEN_NO) {
            Toast.makeText(this, "keyboard visible", Toast.LENGTH_SHORT).show();
        } else if (newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_YES) {
            Toast.makeText(this, "keyboard hidden", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The title bar setting and onInit come before setContentView. initComposeView must run
        // before bindMessageFromIntent, and the page height is recorded between them.
        this.requestNoTitleBar();
        this.onInit();
        this.setContentView(R.layout.mail_compose_message);
        try {
            initComposeView();
            messagePageHeight = this.getScreenHeight();
            bindMessageFromIntent();
        } catch (Exception ex) {
            Log.e("Acme Compose", StringUtils.EMPTY, ex);
            throw new AppException("onCreate", ex);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.mail_compose, menu);
        return true;
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        // Save-draft and send are delegated to the controller, and true is returned for every
        // item, known or not.
        switch (item.getItemId()) {
        case R.id.mail_compose_menu_draft:
            composeListener.saveDraft();
            break;
        case R.id.mail_compose_menu_send:
            composeListener.send();
            break;
        default:
            break;
        }
        return true;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    /**
     * Works only while the body has focus. The panel object is built once on first use, and each
     * call flips the visibility of the emoticon scroll area between shown and hidden.
     */
    public void toggleEmoticonPanel() {
        if (contentFocused) {
            try {
                LinearLayout emoticonCt = (LinearLayout) findViewById(R.id.mail_compose_emoticon_ctn);
                if (emoticonPanel == null) {
                    emoticonPanel = new EmoticonPanel(this, emoticonCt);
                }

                ScrollView emoticonContent = (ScrollView) findViewById(R.id.mail_compose_emoticon_content);
                if (emoticonContent.getVisibility() == View.VISIBLE) {
                    showEmoticonPanel(View.GONE);
                } else {
                    showEmoticonPanel(View.VISIBLE);
                }
            } catch (Exception ex) {
                Log.e("Acme Compose", ex.getMessage(), ex);
            }
        }
    }

    public MailDetailParamInfo getDetailParam() {
        return detailParam;
    }

    public String getMessageId() {
        return messageId;
    }

    public String getMailUid() {
        return mailUid;
    }
}
