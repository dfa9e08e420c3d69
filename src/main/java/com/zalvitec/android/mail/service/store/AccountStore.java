/*
 * Contract for finding, checking, updating and deleting stored mail accounts; findAccount takes
 * both the current user and a user name.
 */
package com.zalvitec.android.mail.service.store;

import com.zalvitec.android.bizbean.mail.AccountInfo;

public abstract interface AccountStore {
  public abstract AccountInfo findAccount(String currentUser,
      String userName);

  public abstract boolean verifyAccount(AccountInfo account);

  public abstract boolean deleteAccount(AccountInfo account);

  public abstract boolean hasAccount(AccountInfo account);

  public abstract void updateAccount(AccountInfo account);
}
