/*
 * Offers static checks for account input: whether a text is a Jabber ID, and which colour an input
 * shows while it is valid.
 */
package com.zalvitec.android.messenger.util;

import android.content.Context;
import android.content.res.TypedArray;

import com.zalvitec.android.messenger.exception.MessengerException;

import java.util.regex.Pattern;

/**
 * Checks for the account settings screen.
 */
public class AccountValidator {

	/**
	 * node@domain with an optional /resource. The node may not hold white space or any of
	 * " &amp; ' / : &lt; &gt; @; the domain is dot-separated labels of letters, digits and
	 * hyphens.
	 */
	private static final Pattern JABBER_ID = Pattern
			.compile("[^\\s\"&'/:<>@]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*(/.*)?");

	/**
	 * Only static helpers; no instances.
	 */
	private AccountValidator() {
	}

	/**
	 * @throws MessengerException when the text is not a Jabber ID, with the reason as message
	 */
	public static void validateJabberId(String jid) throws MessengerException {
		// Null and empty input get their own message before the pattern is tried.
		if (jid == null || jid.length() == 0)
			throw new MessengerException("Jabber ID is empty");
		if (!JABBER_ID.matcher(jid).matches())
			throw new MessengerException("Invalid Jabber ID: " + jid);
	}

	/**
	 * The theme's primary text colour, which an input shows while it is valid.
	 */
	public static int getTextColor(Context context) {
		TypedArray a = context.getTheme().obtainStyledAttributes(
				new int[] { android.R.attr.textColorPrimary });
		try {
			// Falls back to opaque black when the theme does not resolve the attribute.
			return a.getColor(0, 0xFF000000);
		} finally {
			// Recycled in finally so the TypedArray is given back even if getColor throws.
			a.recycle();
		}
	}
}
