package com.zalvitec.android.mail.service.store;

import com.zalvitec.android.activity.BaseActivity;
import com.zalvitec.android.data.model.MessageRecord;
import com.zalvitec.android.bizbean.mail.AttachmentInfo;
import com.zalvitec.android.bizbean.mail.MessageDetailInfo;
import com.zalvitec.android.bizbean.mail.MessageDetailLocalInfo;
import com.zalvitec.android.bizbean.mail.SearchInfo;

import java.util.List;

/**
 * Attachment and search-result storage. createSearch and openSearch take the same arguments and
 * both return a MessageRecord.
 */
public abstract interface AttachmentStore {
  public abstract MessageRecord createSearch(Long paramLong1, Long paramLong2,
      Long paramLong3, SearchInfo paramSearchInfo);

  /**
   * Deletes a batch of attachments. The boolean result is the only failure signal.
   */
  public abstract boolean deleteAttachments(AttachmentInfo[] paramArrayOfAttachmentInfo, String paramString);

  public abstract boolean updateLocalPath(Long paramLong,
      String paramString);

  public abstract boolean downloadAttachment(AttachmentInfo paramArrayOfAttachmentInfo);

  public abstract boolean cacheDetail(MessageDetailLocalInfo paramMessageDetailInfo);

  public abstract boolean saveAttachments(AttachmentInfo[] paramArrayOfAttachmentInfo, MessageDetailInfo paramMessageDetailInfo);

  public abstract List listAttachments(BaseActivity paramBaseActivity, MessageDetailInfo paramMessageDetailInfo);

  public abstract MessageRecord openSearch(Long paramLong1, Long paramLong2,
      Long paramLong3, SearchInfo paramSearchInfo);

  /**
   * Takes a single Long, unlike the three-Long search methods above.
   */
  public abstract MessageRecord openResults(Long paramLong);
}
