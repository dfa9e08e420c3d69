/*
 * Builds mail list rows from the edit-item layout, reusing the inflater, host and self fields it
 * shares with MailListAdapter. Each row view carries one MailItemViewHolder, created once and
 * reused when the view is recycled. The holder keeps the row's child views and the bound position,
 * and it receives the row's delete clicks. On every bind, bindRow sets text sizes from the user's
 * font-size setting and sets the subject and avatar. In folder type 3 it also shows a delivery
 * status text, and outside group chats it shows presence icons.
 */
package com.zalvitec.android.mail.adapter;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalvitec.android.activity.mail.MailListController;
import com.zalvitec.android.bizbean.mail.MessageInfo;
import com.zalvitec.android.common.ShiftUtils;
import com.zalvitec.android.control.messenger.AvatarView;
import com.zalvitec.android.messenger.DubuMessengerApplication;
import com.zalvitec.android.messenger.R;
import com.zalvitec.android.messenger.model.PresenceMode;
import com.zalvitec.android.utils.messenger.MessengerUtils;

/**
 * Mail list adapter whose rows use the edit-item layout with a delete button.
 */
public class MailListEditAdapter extends MailListAdapter
{
    /**
     * Static, so it is shared by every instance.
     */
    public static boolean editMode = false;

    /**
     * No super constructor is called explicitly, so MailListAdapter's no-argument constructor runs
     * first. Only then are the inherited fields set that getView and bindRow depend on.
     */
    public MailListEditAdapter(MailListController controller)
    {
        self = this;
        host = controller;
        inflater = (LayoutInflater)controller.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // Looked up before the view is prepared, so a row view is returned even when this gives
        // null.
        MessageInfo message = getMessageAt(position);
        // The layout id doubles as the view id to mark rows built here. Recycled views from any
        // other layout are re-inflated.
        if (convertView == null || convertView.getId() != R.layout.mail_list_edit_item)
        {
            // attachToRoot is false because the list itself adds the returned view to parent.
            convertView = inflater.inflate(R.layout.mail_list_edit_item, parent, false);
            convertView.setId(R.layout.mail_list_edit_item);
        }
        MailItemViewHolder holder = (MailItemViewHolder)convertView.getTag();
        if (holder == null)
        {
            // The holder is given this adapter when it is created.
            holder = new MailItemViewHolder(this);
            // The divider is hidden only once, when the holder is created, because the holder then
            // stays on the view.
            if (convertView.findViewById(R.id.divider) != null)
                convertView.findViewById(R.id.divider).setVisibility(View.GONE);
            holder.avatarView = (AvatarView)convertView.findViewById(R.id.chat_avatar_layout);
            holder.nameText = (TextView)convertView.findViewById(R.id.item_name_text);
            holder.statusText = (TextView)convertView.findViewById(R.id.item_status_text);
            // The three presence icons are kept in the holder so that bindRow can reset all of
            // them on each bind.
            holder.winStatusIcon = (ImageView)convertView.findViewById(R.id.item_win_status);
            holder.mobileStatusIcon = (ImageView)convertView.findViewById(R.id.item_mobile_status);
            holder.webStatusIcon = (ImageView)convertView.findViewById(R.id.item_web_status);
            holder.deleteButton = (Button)convertView.findViewById(R.id.item_delete_btn);
            convertView.setTag(holder);
            // The holder handles its own delete clicks, using the position it stores.
            holder.deleteButton.setOnClickListener(holder);
        }
        // A null message leaves the row unbound.
        if (message != null)
            bindRow(position, convertView, holder, message);
        return convertView;
    }

    private void bindRow(int position, View convertView, MailItemViewHolder holder, MessageInfo message)
    {
        // Text sizes start from 17sp and 15sp and are shifted by the user's font-size setting.
        int fontSize = DubuMessengerApplication.getInstance().getMailSettings().getFontSize();
        holder.nameText.setTextSize(TypedValue.COMPLEX_UNIT_SP, ShiftUtils.shiftForward(17, fontSize));
        holder.statusText.setTextSize(TypedValue.COMPLEX_UNIT_SP, ShiftUtils.shiftForward(15, fontSize));
        // The position is cleared first and set only after a complete bind, so a half-bound row
        // never carries a valid position.
        holder.position = -1;
        String mailStatusText = "";
        // Delivery status is only shown for the sent folder
        if (host.getCurrentFolder() != null && host.getCurrentFolder().getType() == 3)
        {
            holder.statusText.setVisibility(View.VISIBLE);
            // Default text. Status codes outside the cases below keep it.
            mailStatusText = host.getActivity().getResources().getString(R.string.mailbox_sent_sent);
            // Status codes map to texts: 5 pending, 1 delivered, 4 read, 3 failed and 2 multiple.
            // Status 0, for example, keeps the default sent text.
            switch (message.getStatus())
            {
                case 5:
                    mailStatusText = host.getActivity().getResources().getString(R.string.mailbox_sent_pending);
                    break;
                case 1:
                    mailStatusText = host.getActivity().getResources().getString(R.string.mailbox_sent_delivered);
                    break;
                case 4:
                    mailStatusText = host.getActivity().getResources().getString(R.string.mailbox_sent_read);
                    break;
                case 3:
                    mailStatusText = host.getActivity().getResources().getString(R.string.mailbox_sent_failed);
                    break;
                case 2:
                    mailStatusText = host.getActivity().getResources().getString(R.string.mailbox_sent_multiple);
                    break;
            }
            holder.statusText.setText(mailStatusText);
        }
        else
        {
            // The status text is hidden outside that folder so a recycled row does not keep an
            // earlier status.
            holder.statusText.setVisibility(View.GONE);
        }
        // Null and empty subjects both show the placeholder.
        if (message.getSubject() != null && !message.getSubject().equals(""))
            holder.nameText.setText(message.subject);
        else
            holder.nameText.setText(R.string.general_no_subject);
        // The avatar is keyed by the message's mes id.
        holder.avatarView.setJid(message.getMesId());

        // All three icons are hidden first because recycled rows may still show them. Group chats
        // keep them hidden.
        holder.winStatusIcon.setVisibility(View.GONE);
        holder.mobileStatusIcon.setVisibility(View.GONE);
        holder.webStatusIcon.setVisibility(View.GONE);
        if (!message.isGroupChat()){
            // The same getStatus value picks both the delivery text above and this icon, through
            // MessengerUtils.getStatusIcon.
            holder.winStatusIcon.setImageResource(MessengerUtils.getStatusIcon(message.getStatus()));
            holder.winStatusIcon.setVisibility(View.VISIBLE);

            // Mobile and web icons show for any presence other than offline.
            if (message.getStatusMobile() != PresenceMode.offline.ordinal())
                holder.mobileStatusIcon.setVisibility(View.VISIBLE);
            if (message.getStatusWeb() != PresenceMode.offline.ordinal())
                holder.webStatusIcon.setVisibility(View.VISIBLE);
        }
        holder.position = position;
    }
}
