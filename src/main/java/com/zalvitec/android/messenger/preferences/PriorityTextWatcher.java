/*
 * Recolors the priority field after each edit and records the parsed number in the static
 * AccountPrefs.priority.
 */
package com.zalvitec.android.messenger.preferences;

import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;

class PriorityTextWatcher implements TextWatcher {

  final AccountPrefs prefs;

  PriorityTextWatcher(AccountPrefs accountPrefs) {
    prefs = accountPrefs;
  }

  public void afterTextChanged (Editable s) {
    try
    {
      // Out-of-range numbers are still recorded, for example "300" stores 300 and turns the text
      // red, while unparsable text records 0.
      prefs.priority = Integer.parseInt(s.toString());
      if (prefs.priority <= 127 && prefs.priority >= -128) {
        prefs.priorityPref.getEditText().setTextColor(prefs.textColor);
        // The OK button label is reapplied only for in-range values.
        prefs.priorityPref.setPositiveButtonText(android.R.string.ok);
      } else {
        // out of range: show the text in red
        prefs.priorityPref.getEditText().setTextColor(Color.RED);
      }
    }
    catch (NumberFormatException ex)
    {
      prefs.priority = 0;
      prefs.priorityPref.getEditText().setTextColor(Color.RED);
    }
  }

  public void beforeTextChanged(CharSequence s, int start, int count, int after) {
  }

  public void onTextChanged (CharSequence s, int start, int before, int count) {
  }
}
