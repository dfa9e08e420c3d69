/*
 * Turns locally stored message records into MessageDetailInfo objects for display, including the
 * previous and next message relative to a given one, and downloads attachments into a local cache.
 * A LocalMessageStore built in the constructor serves every lookup and save. fillMessageDetail
 * copies a record's fields, formats its date with the app's date setting and, for records flagged
 * with attachments, loads their list. A downloaded attachment is given a content URI from
 * AvatarProvider and then recorded in the store.
 */
package com.zalvitec.android.service.impl.mail;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.net.Uri;
import android.util.Log;

import com.zalvitec.android.DubuApplication;
import com.zalvitec.android.activity.BaseActivity;
import com.zalvitec.android.bizbean.mail.AttachmentInfo;
import com.zalvitec.android.bizbean.mail.MailDetailParamInfo;
import com.zalvitec.android.bizbean.mail.MailSettingsInfo;
import com.zalvitec.android.bizbean.mail.MessageDetailInfo;
import com.zalvitec.android.bizbean.mail.MessageDetailLocalInfo;
import com.zalvitec.android.bizbean.mail.SearchInfo;
import com.zalvitec.android.format.DateFormatter;
import com.zalvitec.android.config.ServerConfig;
import com.zalvitec.android.mail.service.store.AttachmentStore;
import com.zalvitec.android.data.impl.local.LocalMessageStore;
import com.zalvitec.android.data.model.MessageRecord;
import com.zalvitec.android.mail.provider.AvatarProvider;
import com.zalvitec.android.service.mailapi.MessageDetailService;
import com.zalvitec.android.utils.FileDownloader;

import java.io.File;
import java.net.URLEncoder;
import java.util.Date;

public class MessageDetailServiceImpl implements MessageDetailService {
	private AttachmentStore messageStore = null;
	/**
	 * Stays null when the service is built from a non-Activity context. It is passed to
	 * listAttachments whenever attachments are loaded.
	 */
	private BaseActivity context = null;
	
	public MessageDetailServiceImpl(Context context, String userName, String databaseName) {
		messageStore = new LocalMessageStore(context, userName, databaseName);
		if(context instanceof Activity){
			this.context = (BaseActivity)context;
		}
	}
	
	@Override
	public MessageDetailInfo getMessageDetail(MessageDetailInfo messageDetailInfo) {
		MessageRecord localRecord = this.messageStore.findMessageById(messageDetailInfo.getId());
		MessageDetailInfo resultDetail = new MessageDetailInfo();
		fillMessageDetail(localRecord, resultDetail);
		return resultDetail;
	}

	@Override
	public MessageDetailInfo getPreviousMessageDetail(MessageDetailInfo detailInfo, Long folderId, SearchInfo searchInfo) {
		MessageDetailInfo resultDetail = null;
		if(detailInfo == null){
			return null;
		}
		try {
			MessageRecord localRecord = this.messageStore.findPreviousMessage(detailInfo.getDate(), detailInfo.getUid(),folderId, searchInfo);
			resultDetail = new MessageDetailInfo();
			fillMessageDetail(localRecord, resultDetail);
		} catch (Exception ex) {
			Log.e("", ex.getMessage());
		}
		return resultDetail;
	}
	
	/**
	 * Does nothing for a null record. Otherwise it copies fields onto resultDetail in place, so
	 * the caller's own object carries the result.
	 */
	private void fillMessageDetail(MessageRecord localRecord, MessageDetailInfo resultDetail){
		if(localRecord != null){
			if(resultDetail == null){
				resultDetail = new MessageDetailInfo();
			}
			resultDetail.setId(localRecord.getId());
			resultDetail.setMesId(localRecord.getMesId());
			resultDetail.setUid(localRecord.getUid());
			resultDetail.setFolderId(localRecord.getFolderId());
			resultDetail.setSubject(localRecord.getSubject());
			resultDetail.setSenderStr(localRecord.getSenderStr());
			resultDetail.setHtmlContent(localRecord.getHtmlContent());
			resultDetail.setTextContent(localRecord.getTextContent());
			resultDetail.setDate(Long.valueOf(localRecord.getDate()));
			MailSettingsInfo mailSettings = DubuApplication.getInstance().getMailSettings();
			String dateFormat;
			// Without loaded mail settings, the date falls back to the fixed pattern below, which
			// shows day-month-year, the weekday name and the time.
			if(mailSettings != null){
				dateFormat = mailSettings.getDateFormat();
			} else {
				dateFormat = "dd-MM-yyyy (EEEE) H:mm a";
			}
			resultDetail.setReceiveDateStr(DateFormatter.format(new Date(resultDetail.getDate().longValue()),dateFormat));
			// Attachments are listed only when the flag is exactly 1. Any other value leaves
			// attachedFile and attachments unset.
			if(localRecord.getAttachmentFlag() == 1){
				resultDetail.setAttachedFile(true);
				resultDetail.setAttachments(this.messageStore.listAttachments(this.context, resultDetail));
			}
			resultDetail.setTo(localRecord.getTo());
			resultDetail.setCc(localRecord.getCc());
			resultDetail.setBcc(localRecord.getBcc());
			resultDetail.setStar(localRecord.isStar());
			resultDetail.setLoadedContent(localRecord.isLoadedContent());
			resultDetail.setSeen(localRecord.isSeen());
		}
	}

	@Override
	public File downloadAttachment(Activity context, AttachmentInfo attachmentInfo, MailDetailParamInfo paramInfo) {
		File file = null;
		try {
			StringBuffer urlStrBuff = new StringBuffer();
			urlStrBuff.append(ServerConfig.baseUrl).append("downloadfile.html?");
			urlStrBuff.append("action=download");
			urlStrBuff.append("&id=").append(paramInfo.getIdMail());
			// a file name may hold spaces, "&" or other letters, so it is sent encoded
			urlStrBuff.append("&filename=").append(URLEncoder.encode(attachmentInfo.getFileName(), "UTF-8"));
			urlStrBuff.append("&folderName=").append(paramInfo.getFolderName());
			urlStrBuff.append("&sessionId=").append(paramInfo.getSessionId());
			urlStrBuff.append("&userName=").append(paramInfo.getUserName());
			urlStrBuff.append("&fetchType=thumb");

			// The downloaded file is cached under the "zalvitec.db_ava" path in the app's database
			// directory, where AvatarProvider serves the content URI from.
			File dbFile = new ContextWrapper(context).getDatabasePath("zalvitec.db_ava");
			String cachePath = dbFile.toString();

			// A missing attachment id is replaced with the current time in milliseconds. That one
			// id names the cached file and is also the id in the content URI, so id 42 gives a
			// file named "42" and avatarUriForId("wms", 42).
			if(attachmentInfo.getAttachmentId() == null){
				attachmentInfo.setAttachmentId(System.currentTimeMillis());
			}
			String modifiedId = String.valueOf(attachmentInfo.getAttachmentId());
			file = FileDownloader.download(urlStrBuff.toString(), modifiedId, cachePath);
			Uri contentUri = AvatarProvider.avatarUriForId("wms", attachmentInfo.getAttachmentId().longValue());
			attachmentInfo.setContentUri(contentUri.toString());
			attachmentInfo.setUri(contentUri);
			attachmentInfo.setFile(file);
			// The store is updated last, after the file, URI and content URI string have been set
			// on the attachment.
			this.messageStore.downloadAttachment(attachmentInfo);
		} catch (Exception ex) {
			file = null;
			Log.e("", ex.getMessage());
		}
		return file;
	}

	@Override
	public boolean cacheMessageDetail(MessageDetailLocalInfo messageDetailInfo) {
		return this.messageStore.cacheDetail(messageDetailInfo);
	}

	@Override
	public boolean saveHtmlContent(Long messageId, String htmlContent) {
		return this.messageStore.saveHtmlContent(messageId, htmlContent);
	}

	@Override
	public boolean saveAttachments(AttachmentInfo[] attachmentInfos, MessageDetailInfo detailInfo) {
		return this.messageStore.saveAttachments(attachmentInfos,detailInfo);
	}

	/**
	 * Unlike the other save methods, this one is keyed by a message id string rather than by a
	 * MessageDetailInfo.
	 */
	public boolean replaceAttachments(AttachmentInfo[] attachmentInfos, String messageId) {
		return this.messageStore.replaceAttachments(attachmentInfos, messageId);
	}

	/**
	 * Same contract as getPreviousMessageDetail, but the record comes from findNextMessage.
	 */
	@Override
	public MessageDetailInfo getNextMessageDetail(MessageDetailInfo detailInfo, Long folderId, SearchInfo searchInfo) {
		MessageDetailInfo resultDetail = null;
		if(detailInfo == null){
			return null;
		}
		try {
			MessageRecord localRecord = this.messageStore.findNextMessage(detailInfo.getDate(), detailInfo.getUid(),folderId, searchInfo);
			resultDetail = new MessageDetailInfo();
			fillMessageDetail(localRecord, resultDetail);
		} catch (Exception ex) {
			Log.e("", ex.getMessage());
		}
		return resultDetail;
	}
	
	
}
