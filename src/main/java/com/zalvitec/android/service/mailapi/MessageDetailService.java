/*
 * Contract for message details. It loads a message's detail, moves to the previous or next message
 * within a folder and search, and downloads an attachment to a file. It also caches detail data,
 * HTML content and attachments locally.
 */
package com.zalvitec.android.service.mailapi;

import android.app.Activity;

import com.zalvitec.android.bizbean.mail.AttachmentInfo;
import com.zalvitec.android.bizbean.mail.MailDetailParamInfo;
import com.zalvitec.android.bizbean.mail.MessageDetailInfo;
import com.zalvitec.android.bizbean.mail.MessageDetailLocalInfo;
import com.zalvitec.android.bizbean.mail.SearchInfo;

import java.io.File;

public interface MessageDetailService {
	public MessageDetailInfo getMessageDetail(MessageDetailInfo detail);
	public MessageDetailInfo getPreviousMessageDetail(MessageDetailInfo detail, Long folderId, SearchInfo searchInfo);
	public File downloadAttachment(Activity activity, AttachmentInfo attach, MailDetailParamInfo param);
	public boolean cacheMessageDetail(MessageDetailLocalInfo localInfo);
	public boolean saveHtmlContent(Long messageId, String htmlContent);
	public boolean saveAttachments(AttachmentInfo[] attach, MessageDetailInfo detail);
	public MessageDetailInfo getNextMessageDetail(MessageDetailInfo detail, Long folderId, SearchInfo searchInfo);
}
