/*
 * Checks the Jabber ID on every keystroke and colors the field with the theme text color when
 * AccountValidator accepts it, or red when validation throws MessengerException.
 */
package com.zalvitec.android.messenger.preferences;

import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;

import com.zalvitec.android.messenger.util.AccountValidator;
import com.zalvitec.android.messenger.exception.MessengerException;

class JabberIdWatcher implements TextWatcher {
  final AccountPrefs prefs;

  JabberIdWatcher(AccountPrefs accountPrefs) {
    prefs = accountPrefs;
  }

  /**
   * Only onTextChanged acts; the other two callbacks are required by TextWatcher.
   */
  public void   afterTextChanged(Editable s) {}

  public void   beforeTextChanged (CharSequence s, int start, int count, int after) {}

  public void   onTextChanged (CharSequence s, int start, int before, int count) {
    try {
      AccountValidator.validateJabberId(s.toString());

      prefs.jabberIdPref.getEditText().setTextColor(prefs.textColor);
    } catch (MessengerException ex) {
      // invalid ID: show the text in red
      prefs.jabberIdPref.getEditText().setTextColor(Color.RED);
    }
  }
}
