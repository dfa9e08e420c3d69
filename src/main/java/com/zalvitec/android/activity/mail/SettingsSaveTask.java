/*
 * Applies a settings result from the server to SettingsActivity. It stores the used storage,
 * clears the selected signature if the server list no longer contains it, replaces the stored
 * signatures and then refreshes the screen. Any exception is logged, and the remaining steps are
 * skipped.
 */
package com.zalvitec.android.activity.mail;

import android.util.Log;

import com.zalvitec.android.bizbean.mail.SettingResultInfo;
import com.zalvitec.android.bizbean.mail.SignatureResultInfo;

import java.util.List;

class SettingsSaveTask implements Runnable
{
	private final int signatureId;
	final SettingsActivity activity;
	private final SettingResultInfo settingResult;

	SettingsSaveTask(SettingsActivity settingsActivity,
			SettingResultInfo result, int signId)
	{
		activity = settingsActivity;
		settingResult = result;
		signatureId = signId;
	}

	@Override
	public void run()
	{
		try
		{
			// Used storage is saved for the current account under setting key 5.
			activity.mailDatabase.saveSetting(activity.account.getUserName(),
					5, settingResult.getUsedStorage());

			List<SignatureResultInfo> signList = settingResult
					.getSignatureList();

			// Clear the selected signature when it is no longer in the list
			if (signatureId != 0 && signList != null)
			{
				boolean deleteSignature = true;
				for (SignatureResultInfo sign : signList)
				{
					if (sign.getSignatureId().equals(signatureId))
					{
						deleteSignature = false;
						break;
					}
				}
				if (deleteSignature)
				{
					activity.selectSignature(null, false);
				}
			}

			// The stored signatures are replaced after the selection check, so the refresh and the
			// signature display that follow reflect both changes.
			activity.mailDatabase.resetSignatures(signList, activity.account);
			activity.refreshSettings();
			activity.showSignatures(signList);
		}
		catch (Exception ex)
		{
			Log.e("Dubu Mail Settings", "", ex);
		}
	}
}
