package com.zalvitec.android.control;

import android.view.View;

/**
 * Told about the buttons in the header of a RecipientLayout.
 */
public interface RecipientListener {
	/**
	 * The header's add button was pressed: the caller picks recipients (from the address book)
	 * for this layout.
	 */
	void onAddressBookRequested(RecipientLayout layout);

	/**
	 * The header's toggle button (shown on the Cc row) was pressed; button is that button.
	 */
	void onBccToggleClicked(RecipientLayout layout, View button);
}
