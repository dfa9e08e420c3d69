/*
 * Pairs a contact name with an integer value for the notification service.
 */
package com.zalvitec.android.messenger.service;

class ContactEntry {
	final NotificationService service;
	private String name = "";
	private int value = 0;

	public ContactEntry(NotificationService ns, String name) {
		this.service = ns;
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setValue(int v) {
		this.value = v;
	}

	public int getValue() {
		return value;
	}

	/**
	 * Matches on name alone, so entries with different values are equal; a plain String also
	 * matches when it equals the name.
	 */
	public boolean equals(Object o) {
		if (o instanceof ContactEntry) {
			ContactEntry entry = (ContactEntry) o;
			if (entry.getName().equals(name)) {
				return true;
			}
		} else if (o instanceof String) {
			String text = (String) o;

			if (text.equals(name)) {
				return true;
			}
		}

		return false;
	}
}
