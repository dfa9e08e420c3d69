/*
 * Resets the header when the sliding menu closes: it hides the top menu container, shows the
 * message-list button and hides the mailbox button. This is the reverse of the view changes
 * SlidingMenuOpenListener makes.
 */
package com.zalvitec.android.activity.mail;

import android.view.View;
import android.widget.ImageButton;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.zalvitec.android.messenger.R;

class SlidingMenuCloseListener implements SlidingMenu.OnCloseListener {
    final MailManagerActivity activity;

    SlidingMenuCloseListener(MailManagerActivity mailActivity) {
        activity = mailActivity;
    }

    @Override
    public void onClose() {
        // All three views are looked up on every close, so they must exist in the activity's
        // current layout.
        activity.findViewById(R.id.top_menu_ctn).setVisibility(View.GONE);
        ImageButton messages = (ImageButton)activity.findViewById(R.id.mail_listmsg_btn);
        messages.setVisibility(View.VISIBLE);
        ImageButton mailboxes = (ImageButton)activity.findViewById(R.id.mail_list_mailbox_btn);
        mailboxes.setVisibility(View.GONE);
    }
}
