/*
 * Presence modes with their stock Android status icons. The declaration order is part of the
 * stored data, since updatePresence stores ordinal(): inserting or reordering constants changes
 * what every stored status_mode means.
 */
package com.zalvitec.android.messenger.model;

/**
 * Presence of a contact as stored in the roster's status_mode columns (the ordinal is stored).
 * Ordered from least to most available, so "status_mode DESC" lists available contacts first.
 */
public enum PresenceMode {
	offline(android.R.drawable.presence_offline),
	dnd(android.R.drawable.presence_busy),
	xa(android.R.drawable.presence_away),
	away(android.R.drawable.presence_away),
	available(android.R.drawable.presence_online),
	chat(android.R.drawable.presence_online);

	private final int icon;

	private PresenceMode(int icon) {
		this.icon = icon;
	}

	public int getIcon() {
		return icon;
	}
}
