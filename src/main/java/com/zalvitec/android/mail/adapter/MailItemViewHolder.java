/*
 * Row holder for the editable mail list. Its click handler passes the message at position to the
 * host's confirmDelete, so position must be set when the row is bound; -1 marks an unbound holder.
 */
package com.zalvitec.android.mail.adapter;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalvitec.android.control.messenger.AvatarView;

class MailItemViewHolder implements View.OnClickListener
{
    final MailListEditAdapter owner;
    public Button deleteButton;
    public TextView nameText;
    public TextView statusText;
    public ImageView webStatusIcon;
    public ImageView winStatusIcon;
    public ImageView mobileStatusIcon;
    public int position;
    public AvatarView avatarView;

    MailItemViewHolder(MailListEditAdapter owner)
    {
        super();
        this.owner = owner;
        position = -1;
    }

    @Override
    public void onClick(View v)
    {
        owner.host.confirmDelete(owner.getMessageAt(position));
    }
}
