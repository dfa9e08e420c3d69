package com.zalvitec.android.messenger.preferences;

import android.preference.Preference;

/**
 * Accepts priorities from -128 to 127. Values outside that range and non-numeric text map to 0.
 */
class PriorityChangeListener implements Preference.OnPreferenceChangeListener {

  final AccountPrefs prefs;

  PriorityChangeListener(AccountPrefs accountPrefs) {
    prefs = accountPrefs;
  }

  @Override
  public boolean onPreferenceChange (Preference preference, Object newValue) {
    int newVal;
    try {
      newVal = Integer.parseInt(newValue.toString());
      if (newVal <= 127 && newVal >= -128) {
        prefs.prefs.edit().putInt("account_prio", newVal);
      } else {
        prefs.prefs.edit().putInt("account_prio", 0);
      }
    }
    catch (NumberFormatException nex) {
      prefs.prefs.edit().putInt("account_prio", 0);      
    }

    // Always returns true, so the entered text is kept whatever the check found.
    return true;
  }

}
