/*
 * Wraps an AccountStoreImpl opened with the given context, user name and database. saveAccount
 * returns the store's verifyAccount result. removeAccount and updateAccount both call the store's
 * updateAccount, and updateAccount then reports whether the store still has the account.
 */
package com.zalvitec.android.service.impl.mail;

import android.content.Context;

import com.zalvitec.android.bizbean.mail.AccountInfo;
import com.zalvitec.android.mail.service.store.AccountStore;
import com.zalvitec.android.dao.impl.mail.AccountStoreImpl;

public class MailStore {
    AccountStore store;

    public MailStore(Context context, String userName, String databaseName) {
        store = new AccountStoreImpl(context, userName, databaseName);
    }

    public boolean saveAccount(AccountInfo account) {
        return store.verifyAccount(account);
    }

    public AccountInfo findAccount(String currentUser, String userName) {
        return store.findAccount(currentUser, userName);
    }

    public void removeAccount(AccountInfo account) {
        store.updateAccount(account);
    }

    public boolean updateAccount(AccountInfo account) {
        store.updateAccount(account);
        return store.hasAccount(account);
    }

    public boolean deleteAccount(AccountInfo account) {
        return store.deleteAccount(account);
    }

}
