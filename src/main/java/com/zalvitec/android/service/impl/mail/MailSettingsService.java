/*
 * Reads and writes mail settings and signatures through a settings store opened for one user's
 * database. Single-setting saves write to the store first. When the context is a BaseActivity,
 * they then copy the same value into that activity's preferences.
 */
package com.zalvitec.android.service.impl.mail;

import android.content.Context;

import com.zalvitec.android.activity.BaseActivity;
import com.zalvitec.android.bizbean.mail.AccountInfo;
import com.zalvitec.android.bizbean.mail.MailSettingsInfo;
import com.zalvitec.android.bizbean.mail.SignatureResultInfo;
import com.zalvitec.android.mail.service.store.SettingsStore;
import com.zalvitec.android.data.impl.local.LocalSettingsStore;

import java.util.List;

public class MailSettingsService {
	/**
	 * Checked with instanceof on each single-setting save to decide whether the preference copy is
	 * written.
	 */
	Context context;
	SettingsStore settingsStore;
	public MailSettingsService(Context context, String userName, String databaseName) {
		this.context = context;
		this.settingsStore = new LocalSettingsStore(context, userName, databaseName);
	}

	/**
	 * Settings are looked up by the account's user name. A null account returns null without
	 * reaching the store.
	 */
	public MailSettingsInfo getMailSettings(AccountInfo accountInfo) {
		if (accountInfo != null) {
			return this.settingsStore.loadSettings(accountInfo.getUserName());
		}
		return null;
	}

	public SignatureResultInfo getSignature(int signatureType,
			AccountInfo accountInfo) {
		return this.settingsStore.getSignature(signatureType, accountInfo);
	}

	public void saveMailSettings(MailSettingsInfo settingsInfo,
			AccountInfo accountInfo) {
		this.settingsStore.saveSettings(settingsInfo,accountInfo);
	}

	/**
	 * The preference key comes from saveSettingByIndex. The String overload below stores the value
	 * under key itself. Either way, the preference is saved only when the context is a
	 * BaseActivity.
	 */
	public void saveSetting(String userName, int field, Object value) {
		// The store write has to happen first, because its return value supplies the preference
		// key.
		String key = this.settingsStore.saveSettingByIndex(userName, field, value);
		if(this.context instanceof BaseActivity){
			((BaseActivity)this.context).savePreference(key, value);
		}
	}

	public void saveSetting(String userName, String key, Object value) {
		this.settingsStore.saveSetting(userName, key, value);
		if(this.context instanceof BaseActivity){
			((BaseActivity)this.context).savePreference(key, value);
		}
	}

	/**
	 * A null or empty list returns without touching the store, so existing signatures are kept.
	 * Otherwise hasSettings is called for the account before the list is saved.
	 */
	public void resetSignatures(List signatures, AccountInfo accountInfo) {
		if(signatures == null || signatures.size() == 0){
			return;
		}
		this.settingsStore.hasSettings(accountInfo);
		this.settingsStore.saveSignatures(signatures, accountInfo);
	}

	public List getSignatures(AccountInfo accountInfo) {
		return this.settingsStore.listSignatures(accountInfo);
	}
	
}
