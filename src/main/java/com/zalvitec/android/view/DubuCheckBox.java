/*
 * A plain CheckBox subclass with only the constructor layout inflation calls, so it comes from XML
 * layouts, not code.
 */
package com.zalvitec.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;

/**
 * The check box of the mail screens (as "include the original message" on the compose screen).
 */
public class DubuCheckBox extends CheckBox {

	public DubuCheckBox(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
