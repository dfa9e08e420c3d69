/*
 * Turns GCM push messages into mail notifications. onMessage passes the "message" and "id" extras
 * to handleNotificationPayload. That method Base64-decodes the user name and message count and
 * calls generateNotification. generateNotification restores the account and mail settings from the
 * "myPref" preferences when the application holds none. It shows a notification and starts a
 * MailDetailTask only if the session is present, status is 1, notifications are set to 1 and the
 * id equals the hash of the user name.
 */
package com.zalvitec.android.messenger;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Log;

import com.zalvitec.android.DubuApplication;
import com.zalvitec.android.bizbean.mail.AccountInfo;
import com.zalvitec.android.bizbean.mail.MailDetailParamInfo;
import com.zalvitec.android.bizbean.mail.MailSettingsInfo;
import com.zalvitec.android.common.task.MailDetailTask;
import com.zalvitec.android.config.ServerConfig;
import com.zalvitec.android.exception.AppException;
import com.zalvitec.android.messenger.service.NotificationService;
import com.zalvitec.android.utils.CommonUtils;
import com.zalvitec.android.utils.AppUtils;
import com.zalvitec.android.utils.HashUtils;
import com.google.android.gcm.GCMBaseIntentService;

import org.apache.commons.lang.StringUtils;

public class GCMIntentService extends GCMBaseIntentService {
	public GCMIntentService() {
		// The sender id goes to the base class, which uses it when registering with GCM.
		super(ServerConfig.GCM_SENDER_ID);
	}
	/**
	 * The context is cast straight to the application class, so it must be the application object
	 * itself. Any exception is logged and rethrown as AppException.
	 */
	private static void generateNotification(final Context context, final String userName, final String messageCount,
			final String notificationId) {
		try {
			if (!(StringUtils.isBlank(notificationId))) {
				final MailDetailParamInfo mailDetailParamInfo = new MailDetailParamInfo();
				boolean accountRestored = false;

				final DubuMessengerApplication dubuMessengerApplication = ((DubuMessengerApplication) context);
				AccountInfo accountInfo = dubuMessengerApplication
						.getAccount();
				// The stored login is restored only when account, password and session id are all
				// present; otherwise the method returns without notifying. Missing integer keys
				// read as 0, so a restored status stays 0 unless one was stored.
				if (accountInfo == null) {
					SharedPreferences preferences = context
							.getApplicationContext().getSharedPreferences(
									"myPref",
									Context.MODE_PRIVATE);
					
					String account = preferences.getString("login_account", null);
					// This assignment happens before the presence check, so it runs even when the
					// restore then gives up.
					ServerConfig.encodedLogin = CommonUtils.encode(account);

					String password = preferences.getString("login_password", null);
					
					String sessionId = preferences.getString("sessionId", null);
					String fullName = preferences.getString("fullName", null);
					
					int accountId = preferences.getInt("accountId", 0);
					int domainId = preferences.getInt("domainId", 0);
					int status = preferences.getInt("status", 0);
					
					if ((account != null) && (password != null) && (sessionId != null)) {
						
						accountInfo = new AccountInfo();
												
						accountInfo.setAccountId(accountId);
						accountInfo.setDomainId(domainId);
						accountInfo.setUserName(account);
						accountInfo.setSessionId(sessionId);
						accountInfo.setFullName(fullName);
						accountInfo.setStatus(status);
						
						((DubuApplication) context).setAccount(accountInfo);
						accountRestored = true;
					} else {
						return;
					}
				}

				MailSettingsInfo mailSettingsInfo = dubuMessengerApplication
						.getMailSettings();
				// Settings are rebuilt only when the account was restored in this same call.
				// Notification defaults to 1, so a missing key still passes the check below.
				if ((mailSettingsInfo == null) && accountRestored) {
					mailSettingsInfo = new MailSettingsInfo();
					SharedPreferences pref = context
							.getApplicationContext().getSharedPreferences(
									"myPref",
									Context.MODE_PRIVATE);
					mailSettingsInfo.setFontSize(pref.getInt(
							"font_size", 1));

					mailSettingsInfo.setDefaultFolder(pref
							.getLong("default_folder", 1L));
					
					mailSettingsInfo.setNotification(pref.getInt(
							"notification", 1));
					mailSettingsInfo.setSyncMailBox(pref.getInt(
							"sync_mail_box", 0));
					
					mailSettingsInfo.setSignature(pref.getInt(
							"signature", 0));
					mailSettingsInfo.setUsedStorage(pref.getLong(
							"used_storage", 0));
					
					mailSettingsInfo.setDateFormat(pref
							.getString("date_format",
									""));
					mailSettingsInfo.setPreview(pref.getInt("preview",
									1));
					mailSettingsInfo.setDefaultSignatureContent(pref
							.getString("signature_content",
									""));
										
					dubuMessengerApplication
							.setMailSettings(mailSettingsInfo);
				}
				String myUserName = "";
				try {
					// The push id is compared case-insensitively with this hash, so only the
					// device logged in as the addressed user shows the notification.
					myUserName = HashUtils.hash(accountInfo.getUserName());
				} catch (Exception ex) {
					Log.e("Dubu Notification", ex.getMessage(), ex);
					throw new AppException("generateNotification", ex);
				}
				if((accountInfo != null) && !(StringUtils.isBlank(accountInfo.getSessionId())) 
						&& (accountInfo.getStatus() == 1)
						&& (mailSettingsInfo != null) && (mailSettingsInfo.getNotification() == 1)
						&& (notificationId.equalsIgnoreCase(myUserName))) {
					mailDetailParamInfo.setAccountId(accountInfo.getAccountId());
					mailDetailParamInfo.setDomainId(accountInfo.getDomainId());
					mailDetailParamInfo.setSessionId(accountInfo.getSessionId());
					mailDetailParamInfo.setUserName(accountInfo.getUserName());
					mailDetailParamInfo.setLoadType(2);
					NotificationService.instance.showNotification(userName, accountInfo.getUserName(), messageCount);
					// The notification is shown first, and then the detail task is started with an
					// empty argument array.
					new MailDetailTask(null, mailDetailParamInfo, null, context, 2).executeCompat(new String[0]);
				}
				
			}
		} catch (Exception ex) {
			Log.e("Dubu Notification", ex.getMessage(), ex);
			throw new AppException("generateNotification", ex);
		}
	}
	
	/*
	 * The message holds two Base64 parts separated by ';'
	 */
	private void handleNotificationPayload(final Context context, String id, String message, Intent intent ) {
		
		try 
		{
			if (!(StringUtils.isBlank(id)))
			{
				// With message "A;B", decoded A becomes the user name and decoded B the count;
				// parts after the second are ignored, and fewer than two parts do nothing.
				String[] parts = message.split(";");
				if (parts != null && parts.length >= 2) {
					String user = parts[0];
					
					String messageCount = parts[1];
					// A null message or invalid Base64 throws here, as does any AppException from
					// generateNotification; the catch below logs it, so nothing escapes to the
					// service. The decoded bytes become strings in the platform default charset.
					generateNotification(context, new String(Base64.decode(user, Base64.DEFAULT)), new String(Base64.decode(messageCount, Base64.DEFAULT)), id);
				}
			}
		}
		catch(Exception e) {
			Log.e("DubuGcmService", "processNotification", e);
		}
	}
	
	/**
	 * Errors are ignored here.
	 */
	@Override
	protected void onError(Context context, String errorId) {
		
	}

	@Override
	protected void onMessage(Context context, Intent intent) {
		String message = intent.getStringExtra("message");

		String id = intent.getStringExtra("id");
		this.handleNotificationPayload(context, id, message, intent);
	}

	@Override
	protected boolean onRecoverableError(Context context, String errorId) {
		return super.onRecoverableError(context, errorId);
	}

	@Override
	protected void onRegistered(Context context, String registrationId) {
		// The new registration id is handed to AppUtils.
		AppUtils.register(context, registrationId);
	}

	@Override
	protected void onUnregistered(Context context, String registrationId) {
		
		// A failure is logged and then rethrown as AppException.
		try {
			AppUtils.unregister(context, registrationId);
		} catch (Exception ex) {
			Log.e("DubuGcmService", ex.getMessage(), ex);
			throw new AppException("onUnregistered", ex);
		}
	}

}
