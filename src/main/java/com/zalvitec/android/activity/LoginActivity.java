/*
 * Signs the user in to mail and messenger, either from saved session data or through a login form,
 * and sends them on to the right screen. onCreate loads the emoticon tables and notification
 * settings into static fields, opens the account and settings stores and starts ZalviTecService.
 * It then takes one of three paths: a RUN intent logs in with the credentials it carries, a valid
 * saved session is restored by tryAutoLogin, or the form is shown. The form goes through
 * validateAndLogin and doLogin to a LoginTask. handleLoginResponse takes the server's JSON reply
 * and writes the account to "myPref", the local stores and the application object before opening
 * the mail manager.
 */
package com.zalvitec.android.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalvitec.android.DubuApplication;
import com.zalvitec.android.ZalviTecService;
import com.zalvitec.android.activity.addressbook.AddressBookActivity;
import com.zalvitec.android.activity.mail.MailManagerActivity;
import com.zalvitec.android.bizbean.mail.AccountInfo;
import com.zalvitec.android.bizbean.mail.FolderInfo;
import com.zalvitec.android.bizbean.mail.LoginParamsInfo;
import com.zalvitec.android.bizbean.mail.MailSettingsInfo;
import com.zalvitec.android.config.ServerConfig;
import com.zalvitec.android.common.task.EmailValidator;
import com.zalvitec.android.common.task.LoginButtonListener;
import com.zalvitec.android.common.task.LoginTask;
import com.zalvitec.android.control.LoadingDialog;
import com.zalvitec.android.messenger.DubuMessengerApplication;
import com.zalvitec.android.messenger.MessengerManagerActivity;
import com.zalvitec.android.messenger.R;
import com.zalvitec.android.service.impl.mail.MailFolderHelper;
import com.zalvitec.android.service.impl.mail.MailSettingsService;
import com.zalvitec.android.service.impl.mail.MailStore;
import com.zalvitec.android.utils.CommonUtils;
import com.zalvitec.android.utils.ActivityUtils;
import com.zalvitec.android.utils.DialogUtils;
import com.zalvitec.android.utils.NetworkUtils;

import java.io.InputStream;
import java.util.Locale;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class LoginActivity extends BaseActivity {

	/**
	 * Static; set to the application context in every onCreate that is not an exit request.
	 */
	private static Context appContext = null;

	/**
	 * Starts a new instance from any context; LoadingActivity uses it whenever the user must sign
	 * in again.
	 */
	public static void launch(Context context) {
		context.startActivity(new Intent(context, LoginActivity.class));
	}

	/**
	 * Set in onCreate from the default locale; loadEmoticonNames compares it to choose a
	 * properties file, so it must be set first.
	 */
	public static String displayLanguage;
	/**
	 * Static tables filled by loadEmoticonNames and loadEmoticonIcons on every onCreate;
	 * Properties.load adds or overwrites keys but never clears the table.
	 */
	public static final Properties emoticonNames = new Properties();
	public static final Properties emoticonIcons = new Properties();

	private LoginButtonListener loginListener;
	private MailStore accountService;
	private MailSettingsService settingsService;
	private LoadingDialog loadingDialog;
	private EditText userNameInput;
	private EditText passwordInput;
	/**
	 * Lets onBackPressed call the default back handling only once.
	 */
	private boolean exiting = false;
	private int screenHeight = 0;
	int keyboardOffset = 0;
	boolean isLandscape = false;
	int keyboardHeight = 0;

	/**
	 * Codes 3 (empty field) and 4 (malformed e-mail) come from the local checks in doLogin and
	 * validateAndLogin; codes 1 and 2 come from the server reply or a failed response. Any other
	 * code only hides an error that is currently visible.
	 */
	void showError(int resultCode) {
		TextView errText = (TextView) findViewById(R.id.textView_LoginError);
		if (resultCode == 1) {
			errText.setText(R.string.login_activity_text_unregistered);
			errText.setVisibility(View.VISIBLE);
		} else if (resultCode == 2) {
			errText
					.setText(R.string.login_activity_text_id_or_password_not_match);
			errText.setVisibility(View.VISIBLE);
		} else if (resultCode == 3) {
			errText.setText(R.string.login_activity_text_empty);
			errText.setVisibility(View.VISIBLE);
		} else if (resultCode == 4) {
			errText.setText(R.string.login_activity_text_invalid_email);
			errText.setVisibility(View.VISIBLE);
		} else {
			if (errText.getVisibility() == View.VISIBLE) {
				errText.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Hands the code to a LoginResultRunnable through runOnUiThread, so it runs on the UI thread
	 * whatever thread calls this.
	 */
	private void postResult(int result) {
		runOnUiThread(new LoginResultRunnable(this, result));
	}

	/**
	 * Must run after setContentView and after loginListener is created, or the button gets no
	 * listener. It also records the screen height and registers a KeyboardSizeListener on the root
	 * layout's tree.
	 */
	private void setupViews() {
		((Button) findViewById(R.id.button_Login))
				.setOnClickListener(loginListener);

		RelativeLayout rootLayout = (RelativeLayout) findViewById(R.id.login_activity_layout);

		screenHeight = getScreenHeight();

		rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(
				new KeyboardSizeListener(this, rootLayout));
	}

	private void resetState() {
	}

	/**
	 * No saved session: the user has to sign in with the form.
	 */
	private void prepareLoginForm() {
		DubuMessengerApplication.loginRequired = true;
	}

	/**
	 * Codes 1 and 2 are refusals: only the loading dialog is closed. Every other code, 0 included,
	 * counts as success and requires sessionId, accountId, domainId, fullName, dateFormat and
	 * defaultSig. If any of these is missing, a JSONException goes to the final catch, which posts
	 * code 1.
	 */
	public void handleLoginResponse(String resp) {
		try {
			String email = userNameInput.getText().toString();
			String password = passwordInput.getText().toString();
			CheckBox checkBoxAutoLogin = (CheckBox) (findViewById(R.id.checkbox_AutoLogin));
			CheckBox checkBoxRememberUserName = (CheckBox) (findViewById(R.id.checkbox_remember_username));
			CheckBox checkBoxRememberPassword = (CheckBox) (findViewById(R.id.checkbox_remember_password));

			JSONObject jsonObject = new JSONObject(resp);
			int resultCode = jsonObject.getInt("result");
			// The code is posted before the reply is parsed further, so its message shows even if
			// a later step fails; a failure then posts a second result, 1.
			postResult(resultCode);

			if (resultCode != 1 && resultCode != 2) {
				String sessionId = jsonObject.getString("sessionId");
				int accountId = jsonObject.getInt("accountId");
				int domainId = jsonObject.getInt("domainId");
				String fullName = jsonObject.getString("fullName");
				String dateFormat = jsonObject.getString("dateFormat");
				int signature = jsonObject.getInt("defaultSig");

				String signatureContent = "";
				// The signature text is optional: if it is missing or cannot be decoded, the error
				// is logged and the text stays empty.
				try {
					signatureContent = CommonUtils
							.decode(jsonObject.getString("defaultSigContent"));
				} catch (Exception e) {
					Log.e("Dubu Activity", e.getMessage(), e);
				}

				Context context = getApplicationContext();
				SharedPreferences pref = context.getSharedPreferences("myPref",
						Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = pref.edit();

				editor.putString("login_account", email);
				// The password is kept only for auto-login or when the user asks to remember it.
				if (checkBoxAutoLogin.isChecked() || checkBoxRememberPassword.isChecked()) {
					editor.putString("login_password", password);
				} else {
					editor.remove("login_password");
				}

				// tryAutoLogin later reads "status" back into the restored AccountInfo.
				editor.putString("addedAccount", "");
				editor.putInt("status", 1);

				editor.putBoolean("autoLogin", checkBoxAutoLogin.isChecked());
				editor.putBoolean("rememberUser", checkBoxRememberUserName
						.isChecked());
				editor.putBoolean("rememberPass", checkBoxRememberPassword
						.isChecked());

				DubuApplication application = (DubuApplication) getApplication();

				AccountInfo account = new AccountInfo();
				account.setAccountId(accountId);
				account.setDomainId(domainId);
				account.setUserName(email);
				account.setSessionId(sessionId);
				account.setFullName(fullName);
				account.setPassword(password);
				account.setStatus(1);
				application.setAccount(account);

				// The boolean from deleteAccount chooses the branch. True leads to removeAccount,
				// saving three individual settings and reloading the full settings from the store.
				// False saves the account and builds a new settings record with Inbox as the
				// default folder.
				if (accountService.deleteAccount(account)) {
					accountService.removeAccount(account);

					settingsService.saveSetting(account.getUserName(),
							"date_format", dateFormat);

					settingsService.saveSetting(account.getUserName(),
							"signature", signature);

					settingsService.saveSetting(account.getUserName(),
							"signature_content",
							signatureContent);

					application.setMailSettings(settingsService
							.getMailSettings(account));
				} else {
					accountService.saveAccount(account);
					MailSettingsInfo mailsettings = new MailSettingsInfo();
					MailFolderHelper folderHelper;
					folderHelper = new MailFolderHelper(this, fallbackName,
							dbName);

					// Inbox is looked up by name first. If it is absent, a new type-1 folder with
					// path "Inbox" is made and getFolderId supplies its id; a null id leaves the
					// folder's id unset.
					FolderInfo defaultFolder = folderHelper.getFolderByName(
							"Inbox", account);
					if (defaultFolder == null) {
						defaultFolder = new FolderInfo();
						defaultFolder.setPath("Inbox");
						defaultFolder.setType(1);
						Long folderId = folderHelper.getFolderId(
								defaultFolder, account);
						if (folderId != null) {
							defaultFolder.setId(folderId);
						}
					}

					mailsettings.setDefaultFolder(defaultFolder.getId());
					mailsettings.setDateFormat(dateFormat);
					mailsettings.setSignature(signature);
					mailsettings
							.setDefaultSignatureContent(signatureContent);
					settingsService.saveMailSettings(mailsettings, account);

					application.setMailSettings(mailsettings);
				}

				if (application != null) {
					application.onCreate();
				}

				// if we clicked the auto-login option
				if (checkBoxAutoLogin.isChecked()) {

					editor.putString("sessionId", sessionId);
					editor.putString("fullName", fullName);
					editor.putInt("accountId", accountId);
					editor.putInt("domainId", domainId);

					long lastloginMillis = System.currentTimeMillis();

					editor.putLong("lastLogin", lastloginMillis);
					MailSettingsInfo mailSettingsInfo = application
							.getMailSettings();
					editor.putInt("font_size", mailSettingsInfo.getFontSize());
					editor.putLong("default_folder", mailSettingsInfo
							.getDefaultFolder());
					editor.putInt("notification", mailSettingsInfo
							.getNotification());
					editor.putInt("sync_mail_box", mailSettingsInfo
							.getSyncMailBox());
					editor.putInt("signature", mailSettingsInfo.getSignature());
					editor.putLong("used_storage", mailSettingsInfo
							.getUsedStorage());

					editor.putString("date_format", mailSettingsInfo
							.getDateFormat());
					editor.putString("shortFormat", mailSettingsInfo
							.getShortFormat());
					editor.putString("hourFormat", mailSettingsInfo
							.getHourFormat());
					editor.putInt("preview", mailSettingsInfo.getPreview());

					editor.putString("signature_content", mailSettingsInfo
							.getDefaultSignatureContent());
				}

				// One commit writes every edit above, including those from the auto-login branch.
				editor.commit();

				SharedPreferences contactPref = getSharedPreferences(
						"contactPref", Context.MODE_PRIVATE);
				String lastUser = contactPref.getString("lastEmail", "");
				SharedPreferences.Editor contactEditor = contactPref.edit();
				// Contact preferences are cleared whenever the first user or a different user
				// signs in, so contact data of the previous account is not kept; lastEmail records
				// the new owner.
				if (StringUtils.isBlank(lastUser) || !lastUser.equals(email)) {
					contactEditor.clear();
					contactEditor.putString("lastEmail", email);
					contactEditor.commit();
				}

				openMailManager(false);
				resetState();
			} else {
				if (loadingDialog != null) {
					loadingDialog.close();
				}
			}
		} catch (Exception e) {
			Log.e("Dubu Activity", e.getMessage(), e);
			if (loadingDialog != null) {
				loadingDialog.close();
			}
			postResult(1);
		}
	}

	@Override
	public void finish() {
		// After finishing, the dialog is closed and the reference dropped, so a later call does
		// not close it again.
		super.finish();
		if (loadingDialog != null) {
			loadingDialog.close();
			loadingDialog = null;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request 3 is the chat opened from a Notification intent in onCreate. Whatever that chat
		// returns, the mail manager is opened next with the "noHistory" action and a fade
		// transition.
		if (requestCode == 3) {
			Intent intent = new Intent();
			intent.setAction("noHistory");
			intent.setClass(this, MailManagerActivity.class);
			startActivity(intent);
			overridePendingTransition(R.anim.splash_fade_in,
					R.anim.splash_fade_hold);
		}
	}

	@Override
	public void onBackPressed() {
		// The default back handling runs only on the first press, but finish is called on every
		// press.
		if (!exiting) {
			exiting = true;
			super.onBackPressed();
		}
		finish();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			isLandscape = true;
		} else {
			isLandscape = false;
		}
	}

	/**
	 * called when activity is created. starts the ZalviTecService, register
	 * listener to the login button, setups views, checks for last login
	 * session, restores auto-login checkbox value
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent exitIntent = getIntent();
		// An intent with the extra "exit" set to true ends the activity before any setup runs.
		boolean shouldExit = exitIntent.getBooleanExtra("exit", false);
		if (shouldExit) {
			finish();
			return;
		}
		appContext = getApplicationContext();

		requestNoTitleBar();

		displayLanguage = Locale.getDefault().getDisplayLanguage();
		loadEmoticonNames();
		loadEmoticonIcons();
		loadNotificationSettings();
		// Both stores are created before tryAutoLogin, which reads mail settings through
		// settingsService.
		accountService = new MailStore(this, fallbackName, dbName);
		settingsService = new MailSettingsService(this, fallbackName, dbName);
		
		this.startService(new Intent(this, ZalviTecService.class));
		Intent intent = getIntent();
		String action = intent.getAction();
		// The RUN action carries its own credentials, which fill the form while its second part
		// stays hidden. A restored session for the same user and password opens the mail manager
		// directly; any other case logs in with the supplied values. This path never calls
		// setupViews.
		if ("com.zalvitec.android.messenger.RUN".equals(action)) {
			setContentView(R.layout.activity_login);
			findViewById(R.id.login_part_two).setVisibility(View.GONE);
			final String userName = intent.getStringExtra("userName");
			final String pwd = intent.getStringExtra("pwd");
			this.userNameInput = (EditText) findViewById(R.id.editText_user);
			this.passwordInput = (EditText) findViewById(R.id.editText_password);

			this.userNameInput.setText(userName);
			this.passwordInput.setText(pwd);
			boolean autologin = tryAutoLogin();
			if (autologin) {
				AccountInfo account = ((DubuApplication) getApplication())
						.getAccount();
				if (userName.equals(account.getUserName())
						&& pwd.equals(account.getPassword())) {
					resetState();
					openMailManager(true);
				} else {
					doLogin();
				}
			} else {
				doLogin();
			}
		} else {
			boolean autologin = tryAutoLogin();
			if (autologin) {
				DubuMessengerApplication.loginRequired = false;
				resetState();
				// Share intents go to the address book together with their attached data instead
				// of opening mail.
				if (Intent.ACTION_SENDTO.equals(action)
						|| Intent.ACTION_SEND.equals(action)
						|| Intent.ACTION_SEND_MULTIPLE.equals(action)) {
					AddressBookActivity
							.startShareFile(LoginActivity.this, intent);

				} else { // open chat form
					// A Notification intent is reused and retargeted to the messenger with its jid
					// and room, then started for result 3. Any exception falls back to opening the
					// mail manager.
					if (action != null && action.equals("Notification")) {
						try {
							getIntent().getBooleanExtra("foreground", false);

							Intent chatIntent = getIntent();
							chatIntent.setClass(LoginActivity.this,
									MessengerManagerActivity.class);
							chatIntent.putExtra("jid", intent
									.getStringExtra("jid"));
							chatIntent.putExtra("room", intent
									.getStringExtra("room"));
							chatIntent.setAction("noHistory");
							startActivityForResult(chatIntent, 3);
						} catch (Exception e) {
							openMailManager(false);
						}
					} else {
						openMailManager(true);
					}
				}
			} else {
				// No session could be restored, so the form is built and filled from the saved
				// preferences.
				prepareLoginForm();

				setContentView(R.layout.activity_login);

				loginListener = new LoginButtonListener(this);

				setupViews();

				this.userNameInput = (EditText) findViewById(R.id.editText_user);
				this.passwordInput = (EditText) findViewById(R.id.editText_password);

				// hide error message
				TextView errText = (TextView) findViewById(R.id.textView_LoginError);
				errText.setVisibility(View.GONE);

				Context context = getApplicationContext();
				SharedPreferences pref = context.getSharedPreferences("myPref",
						Context.MODE_PRIVATE);

				// get auto-login status
				String account = pref.getString("login_account", null);
				String password = pref.getString("login_password", null);

				// Auto-login defaults to checked when never saved, and an "autoLogin" extra in the
				// intent overrides the saved value.
				boolean checkAutoLogin = pref.getBoolean("autoLogin", true);
				boolean rememberUserName = pref.getBoolean("rememberUser", false);
				boolean rememberPassword = pref.getBoolean("rememberPass", false);
				if (getIntent().getExtras() != null) {
					if (getIntent().getExtras().containsKey("autoLogin")) {
						checkAutoLogin = getIntent().getBooleanExtra("autoLogin",
								true);
					}
				}
				((CheckBox) (findViewById(R.id.checkbox_AutoLogin)))
						.setChecked(checkAutoLogin);
				// The saved user name and password fill the form only when their matching remember
				// flag is set.
				if (rememberUserName) {
					this.userNameInput.setText(account);
					((CheckBox) (findViewById(R.id.checkbox_remember_username)))
							.setChecked(true);
				}
				if (rememberPassword) {
					this.passwordInput.setText(password);
					((CheckBox) (findViewById(R.id.checkbox_remember_password)))
							.setChecked(true);
				}

			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.login, menu);
		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The dialog is closed but the reference is kept, so finish may close it again later.
		if (loadingDialog != null) {
			loadingDialog.close();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	/**
	 * Only a display language equal to "Korean" picks the Korean names; every other language gets
	 * the English file. On failure the trace is printed and the table keeps whatever it already
	 * held.
	 */
	public void loadEmoticonNames() {
		AssetManager am = getResources().getAssets();
		try {
			InputStream stream = null;
			if (displayLanguage.equals("Korean")) {
				stream = am.open("emoticontooltip_name_ko.properties");
			} else {
				stream = am.open("emoticontooltip_name_en.properties");
			}

			emoticonNames.load(stream);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void loadEmoticonIcons() {
		AssetManager am = getResources().getAssets();
		try {
			InputStream stream = null;
			stream = am.open("emoticontooltip_icon.properties");
			emoticonIcons.load(stream);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Each value read here is copied to the static field in the same position: "message" goes to
	 * defaultFontSize, "vibration" to defaultFolder, "sound" to defaultNotification and
	 * "exceptionPC" to defaultSyncMailBox, each defaulting to 1. The sound falls back to the
	 * system's default notification URI.
	 */
	public void loadNotificationSettings() {
		Context context = getApplicationContext();
		SharedPreferences notificationPrefs = context.getSharedPreferences(
				"dubuSettingGeneralNotification", Context.MODE_PRIVATE);
		int defaultFontSize = notificationPrefs.getInt("message", 1);
		int defaultFolder = notificationPrefs.getInt("vibration", 1);
		int defaultNotification = notificationPrefs.getInt("sound", 1);
		int defaultSyncMailBox = notificationPrefs.getInt("exceptionPC", 1);
		String ringtoneUri = notificationPrefs.getString("selectSound",
				RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
						.toString());
		String defaultRingtoneName = notificationPrefs.getString(
				"nameSound", getResources().getString(
						R.string.setting_list_default_sound_select));
		DubuMessengerApplication.defaultFontSize = defaultFontSize;
		DubuMessengerApplication.defaultFolder = defaultFolder;
		DubuMessengerApplication.defaultNotification = defaultNotification;
		DubuMessengerApplication.defaultSyncMailBox = defaultSyncMailBox;
		DubuMessengerApplication.ringtoneUri = ringtoneUri;
		DubuMessengerApplication.defaultRingtoneName = defaultRingtoneName;
	}

	/**
	 * The blank and e-mail checks are repeated here because the RUN path in onCreate calls this
	 * method directly. The loading dialog opened here is closed by handleLoginResponse, onPause or
	 * finish. Any exception is only logged.
	 */
	public void doLogin() {

		try {

			String userName = this.userNameInput.getText().toString();
			String password = this.passwordInput.getText().toString();

			if (StringUtils.isBlank(userName) || StringUtils.isBlank(password)) {
				showError(3);
				return;
			}

			boolean isValid = new EmailValidator().isValid(userName);
			if (!isValid) {
				showError(4);
				return;
			}

			loadingDialog = new LoadingDialog(this, 0);

			// ServerConfig.server is static and is chosen from the user name before the task
			// starts.
			ServerConfig.server = CommonUtils
					.resolveServer(userName);

			LoginParamsInfo params = new LoginParamsInfo();
			params.setAction("login");
			params.setUserName(userName);
			params.setPassword(password);

			LoginTask loginTask = new LoginTask(this);

			loginTask.executeCompat(params);

		} catch (Exception e) {
			Log.e("Dubu Activity", "", e);
		}

	}

	/**
	 * Same checks as doLogin, plus hiding the keyboard. When no network is available, a message is
	 * shown and no login starts.
	 */
	public void validateAndLogin() {
		try {

			String userName = this.userNameInput.getText().toString();
			String password = this.passwordInput.getText().toString();

			if (StringUtils.isBlank(userName) || StringUtils.isBlank(password)) {
				showError(3);
				return;
			}

			boolean isValid = new EmailValidator().isValid(userName);
			if (!isValid) {
				showError(4);
				return;
			}

			ActivityUtils.hideKeyboard(this);
			if (isNetworkAvailable()) {
				Log.i("Login", "Network is available");

				doLogin();

			} else {
				Log.i("Login", "Network is not available");
				DialogUtils.showMessage(this, getString(R.string.msg_alert_no_connection));
			}

		} catch (Exception e) {
			Log.e("Dubu Activity", "", e);
		}
	}

	/**
	 * 
	 * checks for last login session
	 * 
	 * @return true if there is a successful last login session. false otherwise
	 */

	public boolean tryAutoLogin() {
		// Needs the saved account, password and sessionId. It rebuilds the AccountInfo from the
		// preferences (ids and status default to 0), sets it on the application, picks the server
		// and loads the mail settings from the local store. It then marks the user logged in,
		// stamps lastLogin and asks DubuApplication to log in. It returns true once that call
		// returns without throwing; any exception gives false.
		boolean loggedIn = false;
		try {
			Context context = getApplicationContext();
			SharedPreferences pref = context.getSharedPreferences("myPref",
					Context.MODE_PRIVATE);
			if (!NetworkUtils.isNetworkAvailable(this)) {
				// Offline the saved login cannot be checked: the form shows and the login is kept.
				return false;
			}
			
			String account = pref.getString("login_account", null);
			String password = pref.getString("login_password", null);
			String sessionId = pref.getString("sessionId", null);
			String fullName = pref.getString("fullName", null);
			int accountId = pref.getInt("accountId", 0);
			int domainId = pref.getInt("domainId", 0);

			if (account != null && password != null && sessionId != null) {
				DubuApplication application = (DubuApplication) getApplication();

				AccountInfo accountInfo = new AccountInfo();
				accountInfo.setAccountId(accountId);
				accountInfo.setDomainId(domainId);
				accountInfo.setUserName(account);
				accountInfo.setSessionId(sessionId);
				accountInfo.setFullName(fullName);
				accountInfo.setPassword(password);
				accountInfo.setStatus(pref.getInt("status", 0));

				application.setAccount(accountInfo);

				ServerConfig.server = CommonUtils
						.resolveServer(account);

				application
						.setMailSettings(settingsService
								.getMailSettings(accountInfo));
				application.setLoggedIn(true);

				SharedPreferences.Editor editor = pref.edit();
				long lastloginMillis = System.currentTimeMillis();
				editor.putLong("lastLogin", lastloginMillis);
				editor.commit();

				LoginParamsInfo params = new LoginParamsInfo();

				params.setAction("login");
				params.setUserName(account);
				params.setPassword(password);

				DubuApplication.getInstance().login(params);
				loggedIn = true;
			}
		} catch (Exception e) {
			Log.e("Dubu Activity", "", e);
			loggedIn = false;
		}
		return loggedIn;
	}

}
