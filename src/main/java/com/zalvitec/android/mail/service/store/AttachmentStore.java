/*
 * Contract for keeping message details and attachments locally and for fetching message records.
 * Attachments can be saved against a detail, replaced by message id, downloaded or listed, and a
 * message's HTML content or detail can be cached. Records can be fetched by id or relative to a
 * date, uid, folder and search filter.
 */
package com.zalvitec.android.mail.service.store;

import com.zalvitec.android.activity.BaseActivity;
import com.zalvitec.android.data.model.MessageRecord;
import com.zalvitec.android.bizbean.mail.AttachmentInfo;
import com.zalvitec.android.bizbean.mail.MessageDetailInfo;
import com.zalvitec.android.bizbean.mail.MessageDetailLocalInfo;
import com.zalvitec.android.bizbean.mail.SearchInfo;

import java.util.List;

/**
 * Attachment and search-result storage. findPreviousMessage and findNextMessage take the same
 * arguments and both return a MessageRecord.
 */
public abstract interface AttachmentStore {
  public abstract MessageRecord findPreviousMessage(Long date, Long uid,
      Long folderId, SearchInfo searchInfo);

  /**
   * The message is keyed by a String id here, whereas saveHtmlContent and findMessageById take a
   * Long.
   */
  public abstract boolean replaceAttachments(AttachmentInfo[] attachments, String messageId);

  public abstract boolean saveHtmlContent(Long messageId,
      String htmlContent);

  public abstract boolean downloadAttachment(AttachmentInfo attachment);

  public abstract boolean cacheDetail(MessageDetailLocalInfo detail);

  public abstract boolean saveAttachments(AttachmentInfo[] attachments, MessageDetailInfo detail);

  public abstract List listAttachments(BaseActivity activity, MessageDetailInfo detail);

  public abstract MessageRecord findNextMessage(Long date, Long uid,
      Long folderId, SearchInfo searchInfo);

  public abstract MessageRecord findMessageById(Long id);
}
