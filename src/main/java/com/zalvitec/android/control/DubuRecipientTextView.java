/*
 * A plain TextView made clickable in its constructor; the click action itself is set from outside.
 */
package com.zalvitec.android.control;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * The sender line of the mail detail screen. Its text is the sender as shown; a click on it starts
 * a new mail to that sender.
 */
public class DubuRecipientTextView extends TextView {

	public DubuRecipientTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setClickable(true);
	}
}
