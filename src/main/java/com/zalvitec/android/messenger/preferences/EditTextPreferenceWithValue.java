/*
 * Keeps a preference's summary equal to its current text, and falls back to the summary it had
 * before any value was shown when the text is empty.
 */
package com.zalvitec.android.messenger.preferences;

import android.content.Context;
import android.preference.EditTextPreference;
import android.util.AttributeSet;
import android.view.View;

/**
 * A dialog preference where the summary is dynamic (updates to show current
 * value).
 */
public class EditTextPreferenceWithValue extends EditTextPreference {

  public EditTextPreferenceWithValue(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public EditTextPreferenceWithValue(Context context) {
    super(context);
  }
    /**
     * Captured lazily on the first updateSummary call, before any value has replaced the summary.
     */
    CharSequence defaultSummary = null;

    private void updateSummary(String newValue) {
        if (this.defaultSummary == null) {
            this.defaultSummary = this.getSummary();
        }
        // Example: "" or null restores the captured summary; "abc" shows "abc".
        if (newValue == null || newValue.length() == 0) {
            this.setSummary(this.defaultSummary);
        } else {
            this.setSummary(newValue);
        }
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        // Rebinding refreshes the summary from the stored text, so it is correct when the screen
        // is first shown.
        this.updateSummary(this.getText());
    }

    @Override
    public void setText(String text) {
        super.setText(text);
        this.updateSummary(text);
    }
}
