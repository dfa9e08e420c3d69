/*
 * Hides the mail helper's menu bar when the sliding menu closes and sets the mailbox button back
 * to the contact icon. It relies on mailHelper having been set by SlidingMenuSetupRunnable.
 */
package com.zalvitec.android.messenger;

import android.widget.ImageButton;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

class SlidingMenuCloseListener implements SlidingMenu.OnCloseListener {
	final SlidingMenuSetupRunnable owner;
	SlidingMenuCloseListener(SlidingMenuSetupRunnable owner) {
		this.owner = owner;
	}

	@Override
	public void onClose() {
		owner.activity.mailHelper.hideMenuBar();
		((ImageButton) owner.activity.findViewById(R.id.mail_list_mailbox_btn)).setImageResource(R.drawable.icon_contact);

	}
}
