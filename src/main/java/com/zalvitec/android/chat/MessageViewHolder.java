/*
 * Base row holder that is also the click, long-click and touch listener for its row's views. Each
 * handler fetches the message through the adapter using position, which bindMessage sets. It then
 * passes the action to the hosting MessengerManagerActivity by view id: dialogs for the beside
 * area, a message click for the image, a contact popup for the avatar, and selection on a long
 * press of the text.
 */
package com.zalvitec.android.chat;

import android.text.Layout;
import android.text.Spannable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.zalvitec.android.bizbean.messenger.MessageInfo;
import com.zalvitec.android.messenger.DubuMessengerApplication;
import com.zalvitec.android.messenger.MessengerManagerActivity;
import com.zalvitec.android.messenger.R;
import com.zalvitec.android.utils.messenger.MessengerUtils;

public class MessageViewHolder implements View.OnClickListener,
		View.OnLongClickListener, View.OnTouchListener {

	/**
	 * Own messages use LEFT_LAYOUT and others' messages RIGHT_LAYOUT, as
	 * MessageListAdapter.getView assigns them.
	 */
	public final static int LEFT_LAYOUT = 0;
	public final static int RIGHT_LAYOUT = 1;
	public final static int SEPARATOR_LAYOUT = 2;
	public final static int NOTICE_LAYOUT = 3;

	final MessageListAdapter adapter;
	public int layoutKind;

	public MessageViewHolder(MessageListAdapter adapter) {
		this.adapter = adapter;
		// -1 marks a holder that is not yet bound to a row.
		this.position = -1;
	}

	public int position;

	public void onClick(View view) {
		MessageInfo message = adapter.getMessage(position);
		int id = view.getId();
		if (id == R.id.chat_item_beside_layout) {
			// A request container appears in rows for own images flagged with an error and for
			// others' images with receive buttons; a cancel button appears in progress rows. The
			// container found picks the dialog.
			if (message.isMine()
					&& view.findViewById(R.id.request_ctn) != null) {
				((MessengerManagerActivity) adapter.activity)
						.showResendDialog(R.id.dialog_request_or_delete,
								message);
			} else if (!message.isMine()
					&& view.findViewById(R.id.request_ctn) != null) {
				((MessengerManagerActivity) adapter.activity)
						.showAcceptRejectDialog(R.id.dialog_accept_or_reject,
								message);
			} else if (view.findViewById(R.id.cancel_btn) != null) {
				((MessengerManagerActivity) adapter.activity)
						.showSendReceiveDialog(R.id.cancel_btn,
								adapter.getMessage(position));
			}
		} else if (id == R.id.chat_item_image) {
			if (adapter.activity instanceof MessengerManagerActivity) {
				((MessengerManagerActivity) adapter.activity)
						.onMessageClick(message);
			}
		} else if (id == R.id.chat_item_avatar_img) {
			String email = null;
			if (message.isMine()) {
				email = DubuMessengerApplication.getInstance().getAccount().getUserName();
			} else {
				email = message.getContactInfo().getEmail();
			}
			((MessengerManagerActivity) adapter.activity)
					.showContactPopup(email);
		}
	}

	public boolean onLongClick(View view) {
		if (view.getId() == R.id.chat_item_message) {
			((MessengerManagerActivity) adapter.activity)
					.selectMessage(adapter.getMessage(position));
		}
		// Returning false leaves the long click unconsumed.
		return false;
	}

	public boolean onTouch(View view, MotionEvent motionEvent) {
		boolean result = false;
		if (view.getId() == R.id.chat_item_message) {
			CharSequence text = ((TextView) view).getText();
			Spannable spannable = Spannable.Factory.getInstance().newSpannable(
					text);
			TextView textView = (TextView) view;
			int action = motionEvent.getAction();

			// DOWN is answered with true when it hits a span, so the rest of the gesture reaches
			// this listener; the span's onClick runs only on UP.
			if (action == MotionEvent.ACTION_UP
					|| action == MotionEvent.ACTION_DOWN) {
				int x = (int) motionEvent.getX();
				int y = (int) motionEvent.getY();

				// Padding is removed and scroll added to turn view coordinates into layout
				// coordinates: a touch at x 40 with left padding 10 lands 30 pixels into the line.
				x -= textView.getTotalPaddingLeft();
				y -= textView.getTotalPaddingTop();

				x += textView.getScrollX();
				y += textView.getScrollY();

				Layout layout = textView.getLayout();
				int line = layout.getLineForVertical(y);
				int off = layout.getOffsetForHorizontal(line, x);

				MessengerUtils.CustomSpan[] link = spannable.getSpans(off, off,
						MessengerUtils.CustomSpan.class);

				if (link.length != 0) {
					if (action == MotionEvent.ACTION_UP)
						link[0].onClick(textView);
					return true;
				}
			}
		}
		return result;
	}
}
