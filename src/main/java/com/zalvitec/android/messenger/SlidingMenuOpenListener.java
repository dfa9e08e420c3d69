/*
 * Sets the mailbox button to the blue chatting icon when the sliding menu opens; the close
 * listener restores the contact icon.
 */
package com.zalvitec.android.messenger;

import android.widget.ImageButton;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

class SlidingMenuOpenListener implements SlidingMenu.OnOpenListener {
	final SlidingMenuSetupRunnable owner;
	SlidingMenuOpenListener(SlidingMenuSetupRunnable owner) {
		this.owner = owner;
	}
	@Override
	public void onOpen() {
		((ImageButton) owner.activity.findViewById(R.id.mail_list_mailbox_btn)).setImageResource(R.drawable.icon_chatting_blue);
	}
}
