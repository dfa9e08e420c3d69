/*
 * Switches the header when the sliding menu opens: the folder controller hides its menu bar, the
 * top menu container appears, and the mailbox button replaces the message-list button.
 * SlidingMenuCloseListener undoes these view changes but does not show the folder menu bar again.
 */
package com.zalvitec.android.activity.mail;

import android.view.View;
import android.widget.ImageButton;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.zalvitec.android.messenger.R;

class SlidingMenuOpenListener implements SlidingMenu.OnOpenListener {
    final MailManagerActivity activity;

    SlidingMenuOpenListener(MailManagerActivity mailActivity) {
        activity = mailActivity;
    }

    @Override
    public void onOpen() {
        activity.folderController.hideMenuBar();
        activity.findViewById(R.id.top_menu_ctn).setVisibility(View.VISIBLE);
        ImageButton messages = (ImageButton)activity.findViewById(R.id.mail_listmsg_btn);
        messages.setVisibility(View.GONE);
        ImageButton mailboxes = (ImageButton)activity.findViewById(R.id.mail_list_mailbox_btn);
        mailboxes.setVisibility(View.VISIBLE);
    }
}
