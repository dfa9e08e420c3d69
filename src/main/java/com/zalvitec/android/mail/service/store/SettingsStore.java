/*
 * Contract for persisting mail settings and signatures per account, loading settings by user name
 * and reading one signature by its int id.
 */
package com.zalvitec.android.mail.service.store;

import com.zalvitec.android.bizbean.mail.AccountInfo;
import com.zalvitec.android.bizbean.mail.MailSettingsInfo;
import com.zalvitec.android.bizbean.mail.SignatureResultInfo;

import java.util.List;

public abstract interface SettingsStore {
  public abstract void saveSignatures(List signatures,
      AccountInfo accountInfo);

  public abstract boolean hasSettings(AccountInfo accountInfo);

  /**
   * Key and value are an untyped String and Object, so nothing in this contract ties a key to a
   * value type.
   */
  public abstract void saveSetting(String userName, String key,
      Object value);

  public abstract void saveSettings(MailSettingsInfo settings,
		  AccountInfo accountInfo);

  public abstract MailSettingsInfo loadSettings(String userName);

  public abstract SignatureResultInfo getSignature(int signatureId,
		  AccountInfo accountInfo);

  public abstract List listSignatures(AccountInfo accountInfo);

  /**
   * Takes an int where saveSetting takes a second String.
   */
  public abstract String saveSettingByIndex(String userName, int field,
      Object value);
}
