package com.zalvitec.android.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;

import com.zalvitec.android.messenger.R;

import java.util.Timer;

import org.b.c.a.k;
import org.b.e.a.l;
import org.json.JSONObject;

public class LoadingActivity extends BaseActivity {

	public boolean loginRemote(String userName, String password) {
		try {

			l httpClient = new l();
			httpClient.a(new k());
			String uriAPI = "https://mail.webmail.example/logMobile.html?action=login&account="
					+ userName + "&password=" + password;

			org.b.c.b.b.b converter = new org.b.c.b.b.b();

			org.b.c.b.j secondConverter = new org.b.c.b.j();

			httpClient.c().add(converter);
			httpClient.c().add(secondConverter);

			String result = (String)httpClient.a(uriAPI, null,
					String.class);

			JSONObject resultObject = new JSONObject(result);
			int resultCode = resultObject.getInt("result");
			if (resultCode == 0) {
				return true;
			}
		} catch (Exception e) {
			System.out.println(e.toString());
		}
		return false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestNoTitleBar();
		setContentView(R.layout.activity_loading);

		Timer time = new Timer();
		CountdownTimerTask countdownTask = new CountdownTimerTask(this, time);
		time.schedule(countdownTask, 0, 1000);

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.loading, menu);
		return true;
	}

	public void checkSavedLogin() {
		Context context = getApplicationContext();
		SharedPreferences pref = context.getSharedPreferences("myPref",
				Context.MODE_PRIVATE);
		String account = pref.getString("login_account", null);
		String password = pref.getString("login_password", null);

		if (account == null || password == null) {
			LoginActivity.launch(this);
		} else {
			if (!loginRemote(account, password)) {
				SharedPreferences.Editor editor = pref.edit();
				editor.remove("login_account");
				editor.remove("login_password");
				editor.commit();
				LoginActivity.launch(this);
			}
		}
	}
}
