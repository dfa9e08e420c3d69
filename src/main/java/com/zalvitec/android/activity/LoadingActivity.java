/*
 * Shows a loading screen and checks a saved login against the server. onCreate starts a Timer that
 * runs CountdownTimerTask at once and then every second. checkSavedLogin reads the saved account
 * and password from the "myPref" preferences and asks loginRemote. It sends the user to
 * LoginActivity when nothing is saved, when the server cannot be asked, or when the login is
 * refused. loginRemote posts a form to the server and reads an integer "result" from the JSON
 * reply; 0 means the login was accepted.
 */
package com.zalvitec.android.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;

import com.zalvitec.android.config.ServerConfig;
import com.zalvitec.android.exception.AppException;
import com.zalvitec.android.messenger.R;

import java.util.Timer;

import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.http.converter.FormHttpMessageConverter;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.http.converter.json.GsonHttpMessageConverter;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;
import org.json.JSONObject;

public class LoadingActivity extends BaseActivity {

	/**
	 * True when the server accepts the login, false when it refuses it; a request or reply that
	 * fails throws AppException.
	 */
	public boolean loginRemote(String userName, String password) {
		try {

			// A new client is built on every call; the three converters are appended to the ones
			// the template already has. The form converter writes the MultiValueMap as the request
			// body, and the String converter reads the reply as text.
			RestTemplate httpClient = new RestTemplate();
			httpClient.setRequestFactory(new SimpleClientHttpRequestFactory());
			String uriAPI = ServerConfig.BASE_URL + "logMobile.html";
			// The login travels encoded in the form body, not in the URL.
			MultiValueMap<String, String> form = new LinkedMultiValueMap<String, String>();
			form.add("action", "login");
			form.add("account", userName);
			form.add("password", password);

			GsonHttpMessageConverter converter = new GsonHttpMessageConverter();

			StringHttpMessageConverter secondConverter = new StringHttpMessageConverter();

			httpClient.getMessageConverters().add(new FormHttpMessageConverter());
			httpClient.getMessageConverters().add(converter);
			httpClient.getMessageConverters().add(secondConverter);

			String result = httpClient.postForObject(uriAPI, form,
					String.class);

			JSONObject resultObject = new JSONObject(result);
			// getInt throws if "result" is missing or not a number, and that becomes an
			// AppException. Any code other than 0 falls through to false.
			int resultCode = resultObject.getInt("result");
			if (resultCode == 0) {
				return true;
			}
		} catch (Exception e) {
			throw new AppException("loginRemote", e);
		}
		return false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestNoTitleBar();
		setContentView(R.layout.activity_loading);

		Timer timer = new Timer();
		CountdownTimerTask countdownTask = new CountdownTimerTask(this, timer);
		// Delay 0 and period 1000 ms: the first run is immediate. The task receives both the
		// activity and the timer.
		timer.schedule(countdownTask, 0, 1000);

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.loading, menu);
		return true;
	}

	/**
	 * When the saved login is accepted, this method does nothing further and the user stays on
	 * this screen.
	 */
	public void checkSavedLogin() {
		Context context = getApplicationContext();
		SharedPreferences pref = context.getSharedPreferences("myPref",
				Context.MODE_PRIVATE);
		String account = pref.getString("login_account", null);
		String password = pref.getString("login_password", null);

		// If either value is missing, nothing is sent to the server.
		if (account == null || password == null) {
			LoginActivity.launch(this);
		} else {
			boolean accepted;
			try {
				accepted = loginRemote(account, password);
			} catch (AppException e) {
				// The server could not be asked: the saved login stays for the next start.
				LoginActivity.launch(this);
				return;
			}
			// A refused login erases both saved values, so the next start goes straight to the
			// form instead of retrying. commit writes them before LoginActivity starts.
			if (!accepted) {
				SharedPreferences.Editor editor = pref.edit();
				editor.remove("login_account");
				editor.remove("login_password");
				editor.commit();
				LoginActivity.launch(this);
			}
		}
	}
}
