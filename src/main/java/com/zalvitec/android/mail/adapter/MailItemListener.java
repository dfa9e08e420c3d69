/*
 * Handles taps on a row of the mail list: a click opens the messenger screen for the row's
 * message, and a long press fills ActionPopup's static fields and asks the adapter to show its
 * popup menu. The view fields and position are set from outside. Both handlers look the message up
 * through adapter.self at position, so position must hold the row's index before either event
 * fires.
 */
package com.zalvitec.android.mail.adapter;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalvitec.android.bizbean.mail.MessageInfo;
import com.zalvitec.android.control.ActionPopup;
import com.zalvitec.android.control.messenger.AvatarView;
import com.zalvitec.android.messenger.MessengerManagerActivity;

class MailItemListener implements View.OnClickListener, View.OnLongClickListener
{
    final MailListAdapter adapter;
    public TextView nameText;
    public TextView statusText;
    public int position;
    public AvatarView avatarView;
    public LinearLayout unreadLayout;
    public ImageView soundIcon;
    public TextView unreadCountText;
    public LinearLayout groupImageLayout;
    public TextView dateText;
    public TextView idText;
    public TextView uidText;
    public TextView groupCountText;
    public ImageView winStatusIcon;
    public ImageView mobileStatusIcon;
    public ImageView webStatusIcon;

    MailItemListener(MailListAdapter adapter)
    {
        this.adapter = adapter;
        // -1 marks a listener not yet bound to a row.
        position = -1;
    }

    @Override
    public void onClick(View v)
    {
        MessageInfo message = adapter.self.getMessageAt(position);
        if (message != null) {
            Intent intent = new Intent();
            // "room" carries the chat key for group chats and null otherwise, so the receiving
            // activity can tell the two kinds apart; a null message starts nothing.
            intent.putExtra("jid", message.getMesId());
            if (message.isGroupChat())
                intent.putExtra("room", message.getChatKey());
            else
                intent.putExtra("room", (String)null);
            intent.setClass(adapter.context, MessengerManagerActivity.class);
            adapter.host.getActivity().startActivity(intent);
        }
    }

    @Override
    public boolean onLongClick(View v)
    {
        // ActionPopup reads these static fields, so all of them are set before showPopupMenu runs;
        // the menu's flag is true when the message id is in soundSettings.
        ActionPopup.message = adapter.self.getMessageAt(position);
        ActionPopup.anchorView = v;
        ActionPopup.context = adapter.context;
        ActionPopup.activity = adapter.host.getActivity();
        ActionPopup.adapter = adapter.self;
        ActionPopup.position = position;

        String s = adapter.self.getMessageAt(position).getMesId();
        boolean isSelected = adapter.soundSettings.contains(s);
        adapter.showPopupMenu(isSelected, adapter.self.getMessageAt(position).getSubject());
        // Returning false passes the long press on to the list's item long-click listener
        // (MailListListener), which consumes it, so releasing it reports no click.
        return false;
    }

}
