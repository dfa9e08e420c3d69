/*
 * Shows the mail accounts screen, or, when started with cmd 2, a version-information screen whose
 * button opens the app's store page. The signed-in account from application state is listed first
 * and checked. It is followed by other accounts decoded from the "addedAccount" entry in "myPref".
 * Clicks on rows and their logout icons come back through SettingsClickListener to
 * onAccountClicked and onAccountLogoutClicked. Switching accounts looks the account up in
 * MailStore, loads its settings, rewrites "myPref" and the contact preferences, and replaces the
 * account in application state before restarting the messenger service with a reconnect action.
 * Logging out either switches to the first remaining row or returns to LoginActivity.
 */
package com.zalvitec.android.activity.mail;

import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalvitec.android.DubuApplication;
import com.zalvitec.android.activity.BaseActivity;
import com.zalvitec.android.activity.LoginActivity;
import com.zalvitec.android.bizbean.mail.AccountInfo;
import com.zalvitec.android.bizbean.mail.MailSettingsInfo;
import com.zalvitec.android.common.task.LogoutTask;
import com.zalvitec.android.common.task.SettingsClickListener;
import com.zalvitec.android.exception.AppException;
import com.zalvitec.android.messenger.DubuMessengerApplication;
import com.zalvitec.android.messenger.R;
import com.zalvitec.android.messenger.data.DataManager;
import com.zalvitec.android.messenger.service.DubuMessengerService;
import com.zalvitec.android.service.impl.mail.MailSettingsService;
import com.zalvitec.android.service.impl.mail.MailStore;
import com.zalvitec.android.utils.AccountUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;

public class LoginInformationActivity extends BaseActivity {

    private final static String TAG = LoginInformationActivity.class.getName();
    private MailSettingsService settingsService;
    private MailStore accountService;
    private LinearLayout accountList;
    private SettingsClickListener clickHandler;
    /**
     * Value of the "cmd" intent extra, -1 when absent; 2 selects the version-information layout in
     * renderGui and makes handleLogoutButton open the store page instead of logging out.
     */
    private int command;
    /**
     * Checkbox of the row for the account in use; it is set in loadAccountList and moved whenever
     * onAccountClicked or switchToFirstAccount changes the account.
     */
    private CheckBox selectedCheckBox;
    private ServiceConnection serviceConnection;

    /**
     * Rewrites the stored account list and login data for the account being switched to.
     * "addedAccount" is a ';'-separated list of Base64 entries, each decoding to
     * "userName;fullName". The new account's entry is dropped and oldAccount, if given, is put
     * first. Example: stored entries A and B, switching from C to A leaves entries C then B. A
     * null oldAccount only removes the new account's entry.
     */
    private void saveLoginSettings(AccountInfo oldAccount, AccountInfo account, MailSettingsInfo mailSettings) {
        try {
            SharedPreferences prefs = getSharedPreferences("myPref", Context.MODE_PRIVATE);

            SharedPreferences.Editor localEditor = prefs.edit();

            boolean autoLogin = prefs.getBoolean("autoLogin", true);

            String addedAccount = prefs.getString("addedAccount", "");

            // The list is only rewritten when something is already stored; with a blank value the
            // key keeps its old value.
            if (!StringUtils.isBlank(addedAccount)) {
                String[] entries = addedAccount.split(";");
                if (entries != null && entries.length > 0) {
                    for (int i = 0; i < entries.length; i++) {
                        byte[] data = Base64.decode(entries[i], Base64.DEFAULT);
                        // Decoded entries that do not split into exactly two fields, such as a
                        // full name containing ';', never match and are kept unchanged.
                        String[] fields = (new String(data, "UTF-8")).split(";");
                        if (fields.length == 2) {
                            if (fields[0].equals(account.getUserName())) {
                                // Only the first matching entry is removed; the break also keeps
                                // the loop from indexing on into the shortened array.
                                entries = (String[]) ArrayUtils.remove(entries, i);
                                break;
                            }
                        }
                    }
                    // Rebuilt from scratch: the previous account first, then the surviving entries
                    // in their old order. The outer ';' cannot clash with the inner one because
                    // Base64 output has no ';'.
                    addedAccount = "";
                    if (oldAccount != null) {
                        String currentAccount = oldAccount.getUserName() + ";" + oldAccount.getFullName();
                        addedAccount = new String(Base64.encode(currentAccount.getBytes(), Base64.DEFAULT), "UTF-8");
                    }

                    // When oldAccount is null this leaves a leading ';'; the empty first piece
                    // decodes to a single field, so readers skip it.
                    if (entries.length > 0) {
                        addedAccount += (";" + StringUtils.join(entries, ';'));
                    }
                }
                localEditor.putString("addedAccount", addedAccount);
            }
            // The user name is always written, the password only for auto-login or when the user
            // asked to remember it. Session, identity and mail settings are only written when
            // autoLogin is on; null mail settings leave the stored ones.
            localEditor.putString("login_account", account.getUserName());
            if (autoLogin || prefs.getBoolean("rememberPass", false)) {
                localEditor.putString("login_password", account.getPassword());
            } else {
                localEditor.remove("login_password");
            }
            if (autoLogin) {
                localEditor.putString("sessionId", account.getSessionId());

                localEditor.putString("fullName", account.getFullName());
                localEditor.putInt("accountId", account.getAccountId());
                localEditor.putInt("domainId", account.getDomainId());
                localEditor.putLong("lastLogin", System.currentTimeMillis());
            }
            if (autoLogin && mailSettings != null) {
                localEditor.putInt("font_size", mailSettings.getFontSize());
                localEditor.putLong("default_folder", mailSettings.getDefaultFolder());
                localEditor.putInt("notification", mailSettings.getNotification());
                localEditor.putInt("sync_mail_box", mailSettings.getSyncMailBox());
                localEditor.putInt("signature", mailSettings.getSignature());
                localEditor.putLong("used_storage", mailSettings.getUsedStorage());
                localEditor.putString("date_format", mailSettings.getDateFormat());
                localEditor.putString("shortFormat", mailSettings.getShortFormat());
                localEditor.putString("hourFormat", mailSettings.getHourFormat());
                localEditor.putInt("preview", mailSettings.getPreview());

                localEditor.putString("signature_content", mailSettings.getDefaultSignatureContent());
            }

            localEditor.commit();

            SharedPreferences contactPreferences = getSharedPreferences("contactPref", Context.MODE_PRIVATE);
            String lastEmail = contactPreferences.getString("lastEmail", "");
            SharedPreferences.Editor contactEditor = contactPreferences.edit();
            // Contact preferences belong to one user: when the stored lastEmail is blank or
            // another user's, the whole file is cleared and tagged with the new user name.
            if (StringUtils.isBlank(lastEmail) || !lastEmail.equals(account.getUserName())) {
                contactEditor.clear();
                contactEditor.putString("lastEmail", account.getUserName());
                contactEditor.commit();
            }
        } catch (Exception e) {
            // Any failure, including a bad Base64 entry, is only logged, and edits not yet
            // committed are lost.
            Log.e("Dubu Mail Settings", e.getMessage(), e);
        }
    }

    /**
     * Makes userName the active account. With preStoredData false, findAccount gets the current
     * user's name and the current account is recorded in the stored list. With true, findAccount
     * gets null and nothing is recorded, which fits switchToFirstAccount after the logged-out row
     * is dropped. Nothing changes when findAccount returns null.
     */
    private void switchAccount(String userName, boolean preStoredData) {
        DubuApplication appState = (DubuApplication) getApplication();
        AccountInfo account = null;
        if (!preStoredData) {
            account = accountService.findAccount(appState.getAccount().getUserName(), userName);
        } else {
            account = accountService.findAccount(null, userName);
        }
        if (account != null) {
            MailSettingsInfo mailSettings = settingsService.getMailSettings(account);
            // Null settings keep the previous ones in app state and in the stored preferences.
            if (mailSettings != null) {
                appState.setMailSettings(mailSettings);
            }
            // saveLoginSettings must see the outgoing account, so it runs before setAccount
            // replaces it.
            if (!preStoredData) {
                saveLoginSettings(appState.getAccount(), account, mailSettings);
            } else {
                saveLoginSettings(null, account, mailSettings);
            }
            appState.setAccount(account);

            // The DataManager gets the new user name and password before the service is started
            // with the reconnect action.
            DataManager dm = DubuMessengerApplication.getDataManager(LoginInformationActivity.this);
            dm.password = account.getPassword();
            dm.userName = account.getUserName();
            dm.setUserName(dm.userName);
            DubuApplication.sessionState = 3;
            Intent dubuServiceIntent = new Intent(this, DubuMessengerService.class);
            dubuServiceIntent.setAction("reconnect");
            startService(dubuServiceIntent);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Order matters: clickHandler must exist before loadAccountList and bindEvents attach it to
     * rows and buttons. Failures are logged and rethrown as AppException.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_login_information);
            command = getIntent().getIntExtra("cmd", -1);
            renderGui(command);
            clickHandler = new SettingsClickListener(this);
            accountService = new MailStore(this, fallbackName, dbName);
            settingsService = new MailSettingsService(this, fallbackName, dbName);
            loadAccountList();
            bindEvents();
            serviceConnection = new LoginServiceConnection(this);
        } catch (Exception e) {
            Log.e("Dubu Mail Settings", "", e);
            throw new AppException("onCreate", e);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.login_information, menu);
        return true;
    }

    /**
     * Logs out the account of the checked row: sets status 0, saves the account, runs LogoutTask
     * and cancels notification 12345. With more than one row and autoLogin on, the next account
     * takes over. Otherwise the messenger service is stopped, only sessionId is removed from
     * "myPref" so other login data stays, and LoginActivity opens with the autoLogin flag.
     */
    public void logout() {
        try {
            DubuApplication appState = (DubuApplication) getApplication();
            if (appState != null) {
                AccountUtils.setStatus(appState, 0);
                accountService.updateAccount(appState.getAccount());
                LogoutTask logOutTask = new LogoutTask(LoginInformationActivity.this, appState.getAccount());
                logOutTask.executeCompat((Object[]) new String[0]);

                NotificationManager notificationManager = (NotificationManager) getSystemService(BaseActivity.NOTIFICATION_SERVICE);
                notificationManager.cancel(12345);
            }
            SharedPreferences prefs = getApplicationContext().getSharedPreferences("myPref", Context.MODE_PRIVATE);
            boolean autoLogin = prefs.getBoolean("autoLogin", true);
            // The count includes the row being logged out, so more than one row means
            // switchToFirstAccount still has a row after removing it.
            if (accountList.getChildCount() > 1 && autoLogin) {
                switchToFirstAccount();
            } else {
                stopService(new Intent(this, DubuMessengerService.class));
                SharedPreferences.Editor localEditor = prefs.edit();
                localEditor.remove("sessionId");
                localEditor.commit();
                Intent intent = new Intent(this, LoginActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("autoLogin", autoLogin);
                startActivity(intent);
                appState.stopServices();
                DubuApplication.sessionState = 0;
                finish();
            }
        } catch (Exception e) {
            Log.e("Dubu Mail Settings", "", e);
            throw new AppException("doLogout", e);
        }
    }

    /**
     * Button handler: in version mode (command 2) it opens the store page. Otherwise it logs out
     * like logout(), without the explicit stopService call or notification cancel. When it falls
     * back to LoginActivity it clears all of "myPref", not only the session id.
     */
    public void handleLogoutButton() {
        try {
            if (command == 2) {
                openAppStore();
            } else {
                DubuApplication appState = (DubuApplication) getApplication();
                if (appState != null) {
                    AccountUtils.setStatus(appState, 0);
                    accountService.updateAccount(appState.getAccount());
                    LogoutTask logoutTask = new LogoutTask(LoginInformationActivity.this, appState.getAccount());
                    logoutTask.executeCompat((Object[]) new String[0]);
                }
                SharedPreferences prefs = getApplicationContext().getSharedPreferences("myPref", Context.MODE_PRIVATE);
                boolean autoLogin = prefs.getBoolean("autoLogin", true);
                if (accountList.getChildCount() > 1 && autoLogin) {
                    switchToFirstAccount();
                } else {
                    SharedPreferences.Editor localEditor = prefs.edit();
                    localEditor.clear();
                    localEditor.commit();
                    Intent intent = new Intent(this, LoginActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("autoLogin", autoLogin);
                    startActivity(intent);
                    appState.stopServices();
                    DubuApplication.sessionState = 0;
                    finish();
                }
            }
        } catch (Exception e) {
            Log.e("Dubu Mail Settings", "", e);
            throw new AppException("doLogout", e);
        }
    }

    public void bindEvents() {

        try {
            Button btnLogout = (Button) findViewById(R.id.button_logout);
            btnLogout.setOnClickListener(clickHandler);

            LinearLayout btnPrev = (LinearLayout) findViewById(R.id.login_information_prev_btn);
            btnPrev.setOnClickListener(clickHandler);

            Button btnAddAccounts = (Button) findViewById(R.id.mail_setting_add_accounts_btn);
            btnAddAccounts.setOnClickListener(clickHandler);
        } catch (Exception e) {
            Log.e("Dubu Mail Settings", "", e);
            throw new AppException("bindEvent", e);
        }
    }

    /**
     * cmd 2 turns the screen into version information: the account list and add button are hidden,
     * the button is relabelled for update, and the title and both version labels are set. Any
     * other value hides the version block and shows the accounts title.
     */
    private void renderGui(int cmd) {
        try {
            Button logoutButton = (Button) findViewById(R.id.button_logout);
            TextView titleBar = (TextView) findViewById(R.id.login_information_title);

            if (cmd == 2) {
                View accountListLayout = findViewById(R.id.account_list);
                accountListLayout.setVisibility(View.GONE);

                Button addAccountButton = (Button) findViewById(R.id.mail_setting_add_accounts_btn);
                addAccountButton.setVisibility(View.GONE);

                logoutButton.setText(R.string.setting_version_information_button_update);
                titleBar.setText(R.string.setting_version_information_title);

                showVersion(R.id.current_verion_name);
                showVersion(R.id.latest_verion_name);
            } else {

                LinearLayout versionInfoContent = (LinearLayout) findViewById(R.id.version_information_content);
                versionInfoContent.setVisibility(View.GONE);

                // This is the same view as logoutButton, so in accounts mode the button is hidden
                // while its text is still set.
                Button btnLogout = (Button) findViewById(R.id.button_logout);
                btnLogout.setVisibility(View.GONE);

                logoutButton.setText(R.string.setting_login_information_button_logout);
                titleBar.setText(R.string.setting_accounts_title);
            }
        } catch (Exception e) {
            Log.e("Dubu Mail Settings", "", e);
            throw new AppException("renderGUI", e);
        }
    }

    /**
     * Removes the first row whose mail text equals the given row's, then drops that user from the
     * stored list; rows are matched by user name text only.
     */
    private void removeAccountView(LinearLayout accountInfo) {
        for (int i = 0; i < accountList.getChildCount(); i++) {
            LinearLayout parentLayout = (LinearLayout) accountList.getChildAt(i);
            TextView mailInfo = (TextView) parentLayout.findViewById(R.id.login_info_mail);
            TextView selectedAccount = (TextView) accountInfo.findViewById(R.id.login_info_mail);
            if (mailInfo.getText().toString().equals(selectedAccount.getText().toString())) {
                accountList.removeViewAt(i);
                removeStoredAccount(((TextView) parentLayout.findViewById(R.id.login_info_mail)).getText().toString());
                break;
            }
        }
    }

    /**
     * Decodes the list as saveLoginSettings does, removes the first entry for userName and rejoins
     * the rest; removing the last entry stores an empty string. On error nothing is written.
     */
    private void removeStoredAccount(String userName) {
        try {
            SharedPreferences prefs = getSharedPreferences("myPref", Context.MODE_PRIVATE);

            SharedPreferences.Editor localEditor = prefs.edit();

            String addedAccount = prefs.getString("addedAccount", "");
            if (!StringUtils.isBlank(addedAccount)) {
                String[] entries = addedAccount.split(";");
                if (entries != null && entries.length > 0) {
                    for (int i = 0; i < entries.length; i++) {
                        byte[] data = Base64.decode(entries[i], Base64.DEFAULT);
                        String[] fields = (new String(data, "UTF-8")).split(";");
                        if (fields.length == 2) {
                            if (fields[0].equals(userName)) {
                                entries = (String[]) ArrayUtils.remove(entries, i);
                                break;
                            }
                        }
                    }
                    addedAccount = StringUtils.join(entries, ';');
                }
                localEditor.putString("addedAccount", addedAccount);
                localEditor.commit();
            }
        } catch (Exception e) {
            Log.e("Dubu Mail Settings", e.getMessage(), e);
        }
    }

    /**
     * Builds the rows: the signed-in account first and checked, then each decodable stored entry.
     * list mirrors the child order of accountList and is the sorted list searched to place each
     * new row.
     */
    private void loadAccountList() {
        try {
            DubuApplication appState = (DubuApplication) getApplication();
            if (appState != null) {
                accountList = (LinearLayout) findViewById(R.id.account_list);
                List list = new ArrayList();
                LinearLayout currentAccount = (LinearLayout) getLayoutInflater().inflate(R.layout.account_information, null);
                ((TextView) currentAccount.findViewById(R.id.login_info_mail)).setText(appState.getAccount().getUserName());
                ((TextView) currentAccount.findViewById(R.id.login_info_name)).setText(appState.getAccount().getFullName());
                selectedCheckBox = (CheckBox) currentAccount.findViewById(R.id.checkbox);
                selectedCheckBox.setChecked(true);
                currentAccount.setOnClickListener(clickHandler);
                currentAccount.findViewById(R.id.login_info_logout).setOnClickListener(clickHandler);
                accountList.addView(currentAccount);
                list.add(currentAccount);
                SharedPreferences prefs = getSharedPreferences("myPref", Context.MODE_PRIVATE);
                String addedAccount = prefs.getString("addedAccount", "");
                if (!StringUtils.isBlank(addedAccount)) {
                    LoginInfoComparator comparator = new LoginInfoComparator(this);
                    String[] addedAccountReal = addedAccount.split(";");
                    if (addedAccountReal != null && addedAccountReal.length > 0) {
                        for (String account : addedAccountReal) {
                            byte[] data = Base64.decode(account, Base64.DEFAULT);
                            String[] fields = (new String(data, "UTF-8")).split(";");
                            if (fields.length == 2) {
                                LinearLayout newViewItem = (LinearLayout) getLayoutInflater().inflate(R.layout.account_information, null);
                                ((TextView) newViewItem.findViewById(R.id.login_info_mail)).setText(fields[0]);
                                ((TextView) newViewItem.findViewById(R.id.login_info_name)).setText(fields[1]);
                                newViewItem.setOnClickListener(clickHandler);
                                newViewItem.findViewById(R.id.login_info_logout).setOnClickListener(clickHandler);
                                // binarySearch returns -(insertion point) - 1 when no equal row
                                // exists, so -3 becomes index 2; an equal row returns its own
                                // index and the new row goes before it.
                                int currentIndex = Collections.binarySearch(list, newViewItem, comparator);
                                if (currentIndex < 0) {
                                    currentIndex = (currentIndex * -1) - 1;
                                }
                                // Inserting at the same index in list and accountList keeps the
                                // two in step for the next search.
                                list.add(currentIndex, newViewItem);
                                accountList.addView(newViewItem, currentIndex);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // A failure part way leaves the rows added so far on screen.
            Log.e("Dubu Mail Settings", e.getMessage(), e);
        }
    }

    /**
     * Drops the checked, logged-out row and switches to whichever row is now first. Callers only
     * reach this with more than one row, so getChildAt(0) exists after the removal.
     * switchAccount(..., true) then removes the new account's stored entry without adding the old
     * one.
     */
    private void switchToFirstAccount() {
        for (int i = 0; i < accountList.getChildCount(); i++) {
            LinearLayout parentLayout = (LinearLayout) accountList.getChildAt(i);
            CheckBox checkbox = (CheckBox) parentLayout.findViewById(R.id.checkbox);
            if (checkbox.isChecked()) {
                accountList.removeViewAt(i);
                break;
            }
        }
        View firstLayout = accountList.getChildAt(0);
        selectedCheckBox = (CheckBox) firstLayout.findViewById(R.id.checkbox);
        selectedCheckBox.setChecked(true);
        switchAccount(((TextView) firstLayout.findViewById(R.id.login_info_mail)).getText().toString(), true);
    }

    /**
     * Tries the market: URI first; when no activity handles it, opens the store's web page for the
     * same package id.
     */
    private void openAppStore() {
        final String appPackageName = getPackageName(); // getPackageName() from Context or Activity object
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
        } catch (ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
        }
    }

    /**
     * Switches only when the row's user differs from the signed-in one, moving the check mark
     * first. Either way it opens MailManagerActivity on a cleared task and closes this screen.
     * Errors are logged, not rethrown.
     */
    public void onAccountClicked(LinearLayout accountInfo) {
        try {
            DubuApplication appState = (DubuApplication) getApplication();
            String userName = ((TextView) accountInfo.findViewById(R.id.login_info_mail)).getText().toString();
            if (appState != null) {
                if (!appState.getAccount().getUserName().equals(userName)) {
                    selectedCheckBox.setChecked(false);
                    selectedCheckBox = (CheckBox) accountInfo.findViewById(R.id.checkbox);
                    selectedCheckBox.setChecked(true);
                    switchAccount(userName, false);
                }
                Intent mailIntent = new Intent(this, MailManagerActivity.class);
                mailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mailIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(mailIntent);
                finish();
            }
        } catch (Exception e) {
            Log.e("Dubu Mail Settings", e.getMessage(), e);
        }
    }

    /**
     * The checked row is the account in use, so its logout icon logs out fully; any other row's
     * icon only removes that row and its stored entry.
     */
    public void onAccountLogoutClicked(LinearLayout accountInfo) {
        if (accountInfo != null) {
            try {
                CheckBox checkbox = (CheckBox) accountInfo.findViewById(R.id.checkbox);
                if (checkbox.isChecked()) {
                    logout();
                } else {
                    removeAccountView(accountInfo);
                }
            } catch (Exception e) {
                Log.e("Dubu Mail Settings", e.getMessage(), e);
            }
        }
    }

}
