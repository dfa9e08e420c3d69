/*
 * Main settings screen that applies the app theme before super.onCreate and inflates the main
 * preferences resource.
 */
package com.zalvitec.android.messenger.preferences;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.zalvitec.android.messenger.DubuMessengerApplication;
import com.zalvitec.android.messenger.R;

public class MainPrefs extends PreferenceActivity {

  @Override
  public void onCreate(Bundle savedInstanceState) {
    setTheme(DubuMessengerApplication.getDataManager(this).getThemeResId());
    super.onCreate(savedInstanceState);
    addPreferencesFromResource(R.layout.mainprefs);
  }
}
