/*
 * Decides whether a whole text is a plain mail address using one precompiled regular expression.
 * isValid is static and shares the Pattern, which is immutable; each call gets its own Matcher.
 */
package com.zalvitec.android.common.task;

import java.util.regex.Pattern;

/**
 * Checks that a text is a plain mail address such as "kim@example.com".
 */
public class EmailValidator {

	private static final Pattern EMAIL = Pattern.compile(
			"[a-zA-Z0-9+._%\\-]{1,256}@[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}(\\.[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25})+");

	public static boolean isValid(CharSequence text) {
		// null gives false instead of throwing.
		return text != null && EMAIL.matcher(text).matches();
	}
}
