/*
 * Converts between HTML strings and the styled text of an EditText using the platform Html class,
 * and keeps cursor moves inside the text.
 */
package com.zalvitec.android.control;

import android.content.Context;
import android.text.Html;
import android.text.Spanned;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * An edit field whose text is read and written as HTML: the body of a mail being composed, and
 * the chat input.
 */
public class DubuEditText extends EditText {

	public DubuEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Replaces the text with the given HTML, styled; null clears the field.
	 */
	public void setHtml(String html) {
		if (html == null) {
			setText("");
		} else {
			setText(Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY));
		}
	}

	/**
	 * The current text, styles kept, as HTML.
	 */
	public String getHtml() {
		return Html.toHtml(getText(), Html.TO_HTML_PARAGRAPH_LINES_CONSECUTIVE);
	}

	/**
	 * Puts the cursor at index, kept inside the text.
	 */
	public void setCursorPosition(int index) {
		int length = length();
		// Clamped to 0..length, e.g. index 50 in a 10-character text gives 10 and -3 gives 0, so
		// setSelection never gets an index outside the text.
		setSelection(Math.max(0, Math.min(index, length)));
	}
}
