/*
 * Collects an email and password, checks them locally, and passes them to a LoginTask; the
 * server's JSON reply comes back through handleLoginResult. A successful reply adds the user to
 * the "addedAccount" preference list, writes or refreshes the account and its mail settings in
 * local storage, and returns to LoginInformationActivity. performLogin and handleLoginResult share
 * integer codes, and showLoginError turns each known code into an alert. Button clicks go through
 * a SettingsClickListener, which is given this activity.
 */
package com.zalvitec.android.activity.mail;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.Menu;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.zalvitec.android.activity.BaseActivity;
import com.zalvitec.android.bizbean.mail.AccountInfo;
import com.zalvitec.android.bizbean.mail.FolderInfo;
import com.zalvitec.android.bizbean.mail.LoginParamsInfo;
import com.zalvitec.android.bizbean.mail.MailSettingsInfo;
import com.zalvitec.android.config.ServerConfig;
import com.zalvitec.android.common.task.EmailValidator;
import com.zalvitec.android.common.task.LoginTask;
import com.zalvitec.android.common.task.SettingsClickListener;
import com.zalvitec.android.control.LoadingDialog;
import com.zalvitec.android.messenger.R;
import com.zalvitec.android.service.impl.mail.MailFolderHelper;
import com.zalvitec.android.service.impl.mail.MailSettingsService;
import com.zalvitec.android.service.impl.mail.MailStore;
import com.zalvitec.android.utils.CommonUtils;
import com.zalvitec.android.utils.ActivityUtils;
import com.zalvitec.android.utils.DialogUtils;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class AddAccountActivity extends BaseActivity{
	
	private EditText userNameField;
	private EditText passwordField;
	
	private SettingsClickListener clickHandler;
	
	private MailStore accountStore;
	private MailSettingsService mailSettingsService;
	private LoadingDialog progressDialog;
	/**
	 * Codes 1 and 2 are compared with the server's "result" field, while 3 and 4 are raised only
	 * by performLogin. Each is a compile-time constant, which is what lets it serve as a case
	 * label in showLoginError.
	 */
	private final int unregisteredCode = 1;
	private final int wrongCredentialsCode = 2;
	private final int emptyCode = 3;	 
	private final int invalidEmailCode = 4;
	
	protected void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);			
		setContentView(R.layout.activity_add_account);
				
		// Both storage helpers are built from fallbackName and dbName inherited from BaseActivity,
		// and must exist before any login reply is handled.
		accountStore = new MailStore(this, fallbackName, dbName);
		
		mailSettingsService = new MailSettingsService(this, fallbackName, dbName);
		
		clickHandler = new SettingsClickListener(this);
        userNameField = (EditText)findViewById(R.id.editText_user);
        passwordField = (EditText)findViewById(R.id.editText_password);
        bindButtons();
        
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return false;
	}
	
	/**
	 * A code outside 1 to 4, such as any other server result, leaves the message empty, so no
	 * alert appears. handleLoginResult relies on this because it passes every result code here.
	 */
	private void showLoginError(int errorCode)
	{
		String errorMes = "";
		switch(errorCode) 
		{
			case unregisteredCode:
				errorMes = this.getString(R.string.login_activity_text_unregistered);
				break;			
			case wrongCredentialsCode:
				errorMes = this.getString(R.string.login_activity_text_id_or_password_not_match);
				break;						
			case emptyCode:
				errorMes = this.getString(R.string.login_activity_text_empty);
				break;	
			case invalidEmailCode:
				errorMes = this.getString(R.string.login_activity_text_invalid_email);
				break;	
		}
		if(!StringUtils.isBlank(errorMes)) {
			DialogUtils.showAlert(this, errorMes);		
		}
	}
	
	private void bindButtons() {
		LinearLayout prevBtn = (LinearLayout) findViewById(R.id.add_account_prev_btn);
		prevBtn.setOnClickListener(clickHandler);
		
		Button saveBtn = (Button) findViewById(R.id.add_account_save_btn);
		saveBtn.setOnClickListener(clickHandler);
	}

	@Override
    protected void onPause() {        
        super.onPause();                     
        // The loading dialog may still be open when the activity leaves the screen, so it is
        // dismissed here.
        if(progressDialog != null) {
        	progressDialog.dismiss();
        }                       
        return; 
                
    } 
	
	@Override
    public void onBackPressed(){
        // Back always opens LoginInformationActivity and closes this screen, rather than returning
        // to whatever was below it.
        Intent i = new Intent(AddAccountActivity.this, LoginInformationActivity.class);
        startActivity(i);
        finish();
    }
		
	/**
	 * Checks run in order: both fields non-blank, then email format, then connectivity. Only when
	 * all three pass is the request sent asynchronously, with its answer delivered to
	 * handleLoginResult.
	 */
	public void performLogin() {
		try {
			ActivityUtils.hideKeyboard(this);
			
			String userName = userNameField.getText().toString();
			String password = passwordField.getText().toString();
			
			if(StringUtils.isBlank(userName) || StringUtils.isBlank(password))
			{
				showLoginError(emptyCode);				
			} else {
				EmailValidator emailValidator = new EmailValidator();
				if(!emailValidator.isValid(userName)) {
					showLoginError(invalidEmailCode);
					return;
				}

				progressDialog = new LoadingDialog(this, 0);
				
				// The encoded login goes into a static ServerConfig field before the connectivity
				// check, so it is set even when no request is sent.
				ServerConfig.encodedLogin = CommonUtils.encode(userName);
				
				LoginParamsInfo loginParams = new LoginParamsInfo();
				loginParams.setAction("login");
				loginParams.setUserName(userName);
				loginParams.setPassword(password);
				
				if (!isNetworkAvailable()) {
					DialogUtils.showAlert(this,this.getString(R.string.msg_alert_no_connection));
				}
				else
				{	
					final LoginTask loginTask = new LoginTask(this);
					loginTask.executeCompat(loginParams);
				}
			}			
		} catch (Exception ex) {
			// Any failure here is logged and the dialog dismissed, but the user sees no alert.
			Log.e("Dubu Activity", "", ex);
			if(progressDialog != null) {
				progressDialog.dismiss();
			}				
		}		
	}
	
	/**
	 * handle login result
	 */
	public void handleLoginResult(String response) {
		try {
			// The name and password are read from the fields again, so they are the values stored
			// with the account.
			String userName = userNameField.getText().toString();
			String password = passwordField.getText().toString();
			
			JSONObject json = new JSONObject(response);
			int resultCode = json.getInt("result");
			showLoginError(resultCode);
			
			// Any code other than 1 or 2 counts as success. Every field read below must be
			// present, or getString/getInt throws into the outer catch.
			if(resultCode != unregisteredCode && resultCode != wrongCredentialsCode) {
				String session = json.getString("sessionId");
				int accId = json.getInt("accountId");
				int domain = json.getInt("domainId");
				String fullName = json.getString("fullName");
				String dateFormat = json.getString("dateFormat");
				int signature = json.getInt("defaultSig");
				String signatureBody;
				
				try 
				{
					// A missing or undecodable signature falls back to an empty body without
					// failing the login.
					signatureBody = CommonUtils.decode(json.getString("defaultSigContent"));
				} 
				catch (Exception ex) 
				{				
					Log.e("Dubu Activity", ex.getMessage(), ex);
					signatureBody = "";							
				}				
				
				Context context = this.getApplicationContext();
				SharedPreferences mPrefs = context.getSharedPreferences("myPref", Context.MODE_PRIVATE);
				// "addedAccount" holds Base64 entries of "userName;fullName" joined by ";", for
				// example "E1;E2" for two entries. An entry matches only when it decodes to
				// exactly two parts and the first equals the typed user name.
				String content = mPrefs.getString("addedAccount", "");
				SharedPreferences.Editor prefsPrivateEditor = mPrefs.edit();
				
				//check exist account
				boolean existUserName = false;							
				String[] strAddedSplit = content.split(";");
				if(strAddedSplit != null && strAddedSplit.length > 0)
				{
					for(String addedAcc : strAddedSplit)
					{
						String[] addedAccAry = new String(Base64.decode(addedAcc.getBytes(), Base64.DEFAULT),"UTF-8").split(";");
						if (addedAccAry.length == 2 && addedAccAry[0].equals(userName))
						{
							existUserName = true;
							break;
						}
					}
				}
				
				if(!existUserName)
				{
					// The separator is added only when the list already has content, so the first
					// entry is stored without a leading ";".
					content = !StringUtils.isBlank(content) ? content + ";" : content;
					content +=  Base64.encodeToString((userName + ";" + fullName).getBytes(), Base64.DEFAULT);
					prefsPrivateEditor.putString("addedAccount", content);				
				}
				
				AccountInfo accountInfo = new AccountInfo();
				accountInfo.setAccountId(accId);
				accountInfo.setDomainId(domain);
				accountInfo.setUserName(userName);
				accountInfo.setSessionId(session);
				accountInfo.setFullName(fullName);
				accountInfo.setPassword(password);
				
				// When deleteAccount returns true, the account is also removed and only the three
				// server settings are saved before settings are reloaded. Otherwise the account is
				// saved and a full settings record is built around an Inbox folder.
				if(accountStore.deleteAccount(accountInfo))
				{
					accountStore.removeAccount(accountInfo);					
					this.mailSettingsService.saveSetting(accountInfo.getUserName(), "date_format", dateFormat);
					this.mailSettingsService.saveSetting(accountInfo.getUserName(), "signature", signature);
					this.mailSettingsService.saveSetting(accountInfo.getUserName(), "signature_content", signatureBody);						
					
					this.mailSettingsService.getMailSettings(accountInfo);
				}
				else
				{
					accountStore.saveAccount(accountInfo);											
					MailSettingsInfo mailSettings = new MailSettingsInfo();				
					MailFolderHelper mailFolderHelper = new MailFolderHelper(this, fallbackName, dbName);
					
					FolderInfo folderInfo = mailFolderHelper.getFolderByName("Inbox",accountInfo);				
					// If no Inbox folder is stored yet, a type-1 "Inbox" folder is built and its
					// id looked up. When the lookup returns null, the id keeps FolderInfo's
					// default value.
					if(folderInfo == null)
					{
						folderInfo = new FolderInfo();
						folderInfo.setPath("Inbox");
						folderInfo.setType(1);
						Long id = mailFolderHelper.getFolderId(folderInfo,accountInfo);
						if (id != null){
							folderInfo.setId(id);
						}
					}				
					mailSettings.setDefaultFolder(folderInfo.getId());						
					mailSettings.setDateFormat(dateFormat);
					mailSettings.setSignature(signature);
					mailSettings.setDefaultSignatureContent(signatureBody);						
					this.mailSettingsService.saveMailSettings(mailSettings,accountInfo);
				}
				// The preference edit is written only here, after the account store calls, so an
				// exception before this point leaves the account list unchanged.
				prefsPrivateEditor.commit();
				
				Intent intent = new Intent(AddAccountActivity.this, LoginInformationActivity.class);
				AddAccountActivity.this.startActivity(intent);
				AddAccountActivity.this.finish();			
			} else if(progressDialog != null) {
				progressDialog.dismiss();
			}
		} catch (Exception exception) {
			// Any parsing or storage failure is shown to the user as the unregistered error.
			Log.e("Dubu Activity", exception.getMessage(), exception);
			if(progressDialog != null) {
				progressDialog.dismiss();
			}	
			showLoginError(unregisteredCode);			
		}
	}
		
}
