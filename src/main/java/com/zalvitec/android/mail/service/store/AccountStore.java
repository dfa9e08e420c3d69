package com.zalvitec.android.mail.service.store;

import com.zalvitec.android.bizbean.mail.AccountInfo;

/**
 * Account lookup and maintenance. updateAccount returns nothing, unlike the flag-returning verify
 * and delete methods.
 */
public abstract interface AccountStore {
  public abstract AccountInfo findAccount(String paramString1,
      String paramString2);

  public abstract boolean verifyAccount(AccountInfo paramAccountInfo);

  public abstract boolean deleteAccount(AccountInfo paramAccountInfo);

  public abstract boolean hasAccount(AccountInfo paramAccountInfo);

  public abstract void updateAccount(AccountInfo paramAccountInfo);
}
