/*
 * Sets the sign-in status of the current account.
 */
package com.zalvitec.android.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.zalvitec.android.DubuApplication;
import com.zalvitec.android.bizbean.mail.AccountInfo;

/**
 * Changes to the signed-in account.
 */
public class AccountUtils {

	/**
	 * Sets the status of the signed-in account (1 signed in, 0 signed out) on the account the
	 * application holds and in the "myPref" preferences. The caller stores the account afterwards.
	 */
	public static void setStatus(DubuApplication application, int status) {
		AccountInfo account = application.getAccount();
		// With no account held, only the preference is written.
		if (account != null) {
			account.setStatus(status);
		}
		SharedPreferences.Editor editor = application.getSharedPreferences("myPref",
				Context.MODE_PRIVATE).edit();
		editor.putInt("status", status);
		// commit() writes synchronously, so the new status is on disk when this method returns.
		editor.commit();
	}
}
