package com.zalvitec.android.mail.service.store;

import com.zalvitec.android.bizbean.mail.AccountInfo;
import com.zalvitec.android.bizbean.mail.MailSettingsInfo;
import com.zalvitec.android.bizbean.mail.SignatureResultInfo;

import java.util.List;

/**
 * Mail settings and signatures, kept per account.
 */
public abstract interface SettingsStore {
  public abstract void saveSignatures(List paramList,
      AccountInfo paramUser);

  public abstract boolean hasSettings(AccountInfo paramUser);

  /**
   * Returns nothing, so any result must be delivered outside this call.
   */
  public abstract void sendRequest(String paramString1, String paramString2,
      Object paramObject);

  public abstract void saveSettings(MailSettingsInfo paramMailSettingsInfo,
		  AccountInfo paramUser);

  public abstract MailSettingsInfo loadSettings(String paramString);

  public abstract SignatureResultInfo getSignature(int paramInt,
		  AccountInfo paramUser);

  public abstract List listSignatures(AccountInfo paramUser);

  /**
   * Takes an int where sendRequest takes a second String.
   */
  public abstract String formatRequest(String paramString1, int paramInt,
      Object paramObject);
}
