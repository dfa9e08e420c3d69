/*
 * Forwards taps on the login button to the login activity's validateAndLogin; taps on any other
 * view id are ignored.
 */
package com.zalvitec.android.common.task;

import android.view.View;

import com.zalvitec.android.activity.LoginActivity;
import com.zalvitec.android.messenger.R;

public class LoginButtonListener implements View.OnClickListener {
	private LoginActivity	activity;
	public LoginButtonListener(LoginActivity activity) {
		this.activity = activity;
	}
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.button_Login:
				activity.validateAndLogin();
				break;
		}
	}
}
