/*
 * Account settings screen that applies the app theme, inflates the account preferences and
 * attaches three helpers that share its fields. JabberIdWatcher and PriorityTextWatcher recolor
 * the text being typed, using the textColor read here as the valid color. PriorityChangeListener
 * range-checks the priority before it is stored.
 */
package com.zalvitec.android.messenger.preferences;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import com.zalvitec.android.messenger.DubuMessengerApplication;
import com.zalvitec.android.messenger.R;
import com.zalvitec.android.messenger.util.AccountValidator;

public class AccountPrefs extends PreferenceActivity {

  SharedPreferences prefs;
  int textColor;
  /**
   * Static, so PriorityTextWatcher's latest parsed value is shared across every AccountPrefs
   * instance.
   */
  static int priority = 0;
  EditTextPreference priorityPref;
  EditTextPreference jabberIdPref;

  public void onCreate(Bundle savedInstanceState) {
    // The theme must be set before super.onCreate so the inflated views use it.
    setTheme(DubuMessengerApplication.getDataManager(this).getThemeResId());
    super.onCreate(savedInstanceState);
    addPreferencesFromResource(R.layout.accountprefs);

    this.prefs = PreferenceManager.getDefaultSharedPreferences(this);
    textColor = AccountValidator.getTextColor(this);

    jabberIdPref = (EditTextPreference) findPreference("account_jabberID");
    jabberIdPref.getEditText().addTextChangedListener(new JabberIdWatcher(this));

    priorityPref = (EditTextPreference) findPreference("account_prio");
    priorityPref.setOnPreferenceChangeListener(new PriorityChangeListener(this));

    priorityPref.getEditText().addTextChangedListener(new PriorityTextWatcher(this));
  }
}
