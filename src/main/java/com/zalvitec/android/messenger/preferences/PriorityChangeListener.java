/*
 * Range-checks a new priority before it is saved, storing the number itself when it fits or "0"
 * otherwise.
 */
package com.zalvitec.android.messenger.preferences;

import android.preference.EditTextPreference;
import android.preference.Preference;

class PriorityChangeListener implements Preference.OnPreferenceChangeListener {

  final AccountPrefs prefs;

  PriorityChangeListener(AccountPrefs accountPrefs) {
    prefs = accountPrefs;
  }

  @Override
  public boolean onPreferenceChange (Preference preference, Object newValue) {
    int newVal;
    try {
      // Examples: "07" stores "7", "-5" stores "-5", "200" stores "0" and "abc" throws
      // NumberFormatException and stores "0".
      newVal = Integer.parseInt(newValue.toString());
      // The accepted range is -128 to 127 inclusive.
      if (newVal <= 127 && newVal >= -128) {
        ((EditTextPreference) preference).setText(String.valueOf(newVal));
      } else {
        ((EditTextPreference) preference).setText("0");
      }
    }
    catch (NumberFormatException nex) {
      ((EditTextPreference) preference).setText("0");
    }

    // The checked value is stored above, so the entered text is not stored over it.
    return false;
  }

}
