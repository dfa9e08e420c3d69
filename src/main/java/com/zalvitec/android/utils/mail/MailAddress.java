/*
 * Parses a header address once, in the constructor, into an immutable address and optional display
 * name; the getters only read the result.
 */
package com.zalvitec.android.utils.mail;

/**
 * One mail address as written in a header: "addr@host", "&lt;addr@host&gt;" or
 * "Display Name &lt;addr@host&gt;" (the name may be quoted).
 */
public class MailAddress {

	private final String address;
	private final String displayName;

	/**
	 * Parses the text. Throws MailAddressException when it holds no address: blank text, an
	 * unclosed '&lt;', or an address without '@' or with spaces.
	 */
	public MailAddress(String text) throws MailAddressException {
		if (text == null || text.trim().length() == 0) {
			throw new MailAddressException("Empty address");
		}
		String value = text.trim();
		// The last '<' is used, so a '<' inside the display name does not split it; any text after
		// the closing '>' is ignored.
		int open = value.lastIndexOf('<');
		String name = null;
		String addr;
		if (open >= 0) {
			int close = value.indexOf('>', open);
			if (close < 0) {
				throw new MailAddressException("Unclosed '<' in " + text);
			}
			addr = value.substring(open + 1, close).trim();
			name = value.substring(0, open).trim();
			// A quoted name loses its surrounding quotes and the spaces inside them; a lone quote
			// character is kept.
			if (name.length() >= 2 && name.startsWith("\"") && name.endsWith("\"")) {
				name = name.substring(1, name.length() - 1).trim();
			}
		} else {
			addr = value;
		}
		int at = addr.indexOf('@');
		// The first '@' must have text on both sides, so "@host" and "addr@" fail, as does any
		// address holding a space.
		if (at <= 0 || at == addr.length() - 1 || addr.indexOf(' ') >= 0) {
			throw new MailAddressException("Not a mail address: " + text);
		}
		this.address = addr;
		// An empty or missing name is stored as null, so getDisplayName never returns "".
		this.displayName = (name == null || name.length() == 0) ? null : name;
	}

	/** The address alone, e.g. "kim@example.com". */
	public String getAddress() {
		return address;
	}

	/** The name written before the address, or null when there is none. */
	public String getDisplayName() {
		return displayName;
	}
}
