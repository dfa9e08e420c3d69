/*
 * Handles clicks on the message detail screen. Most buttons forward to MailViewDetailActivity
 * methods such as navigation, delete, star, the reply popup and composeMessage, each behind an
 * instanceof check. Back and move-to work on any BaseActivity. It also shows or hides the
 * attachment section and swaps the toggle button's icon to match. The two RecipientListener
 * callbacks are empty.
 */
package com.zalvitec.android.common.task;

import android.content.Intent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.zalvitec.android.activity.BaseActivity;
import com.zalvitec.android.activity.mail.MailBoxMoveToActivity;
import com.zalvitec.android.activity.mail.MailViewDetailActivity;
import com.zalvitec.android.control.DubuRecipientTextView;
import com.zalvitec.android.control.DubuWebView;
import com.zalvitec.android.control.RecipientLayout;
import com.zalvitec.android.control.RecipientListener;
import com.zalvitec.android.messenger.R;

public class MailViewDetailListener implements View.OnClickListener, RecipientListener {
	
	/**
	 * Typed as BaseActivity, so the listener accepts any screen; most actions do something only
	 * when it is a MailViewDetailActivity.
	 */
	private BaseActivity activity;
	
	public MailViewDetailListener(BaseActivity recipientActivity){
		activity = recipientActivity;
		
	}
	
	/**
	 * Delegates to startLoading; the activity must be a MailViewDetailActivity, or the cast
	 * throws.
	 */
	private void saveAllAttachments() {
	    //Download all attachment
	    ((MailViewDetailActivity)activity).startLoading();
	}

	/**
     * Shows or hides the attachment section
     */
    private void toggleAttachments(View buttonPressed) {
        LinearLayout attContent = (LinearLayout)
                activity.findViewById(R.id.mail_view_detail_attachments_content);
        
        // Flips between VISIBLE and GONE only, so a section that is INVISIBLE becomes VISIBLE.
        int visibility = attContent.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE;
        setAttachmentsVisibility(visibility);
    }

    /**
     * The toggle button shows the hide icon while the section is visible and the show icon for
     * GONE or INVISIBLE. The web view holding the body is invalidated so it redraws after the
     * layout change.
     */
    public void setAttachmentsVisibility(int visibility) {
        LinearLayout attContent = (LinearLayout)
                activity.findViewById(R.id.mail_view_detail_attachments_content);
        
        attContent.setVisibility(visibility);
        
      if (visibility == View.VISIBLE) {
          ImageButton buttonPressed = (ImageButton)
                  activity.findViewById(R.id.mail_compose_show_hide_att);
          buttonPressed.setBackgroundResource(R.drawable.icon_attachment_hide);
      } else {
          ImageButton buttonPressed = (ImageButton)
                  activity.findViewById(R.id.mail_compose_show_hide_att);
          buttonPressed.setBackgroundResource(R.drawable.icon_attachment_show);
      }
      
      ((DubuWebView)activity.findViewById(
    		  R.id.mail_view_detail_content_txt)).invalidate();
    }

	@Override
	public void onAddressBookRequested(RecipientLayout listener) {
		
	}

	@Override
	public void onBccToggleClicked(RecipientLayout listener, View result) {
		
	}

    @Override
    public void onClick(View view) {
		switch (view.getId()) {
		// Both the address expand button and the sender container toggle the recipient list.
		case R.id.mail_view_detail_addr_exp_btn:
		case R.id.detail_from_ctn:
			if (activity instanceof MailViewDetailActivity) {
				((MailViewDetailActivity)activity).updateRecipientVisibility();
			}
			break;
		case R.id.mail_view_detail_back_list_btn:
			activity.onBackPressed();
			break;
		case R.id.mail_view_detail_move_to_btn:
			Intent moveToIntent = new Intent(activity,
					MailBoxMoveToActivity.class);
			// Request code 1, the same as the list screen's move-to button, so the result returns
			// to this activity's onActivityResult.
			activity.startActivityForResult(
					moveToIntent, 1);
			break;
		case R.id.mail_view_detail_delete_btn:
			if (activity instanceof MailViewDetailActivity) {
				((MailViewDetailActivity)activity).deleteCurrentMessage();
			}
			break;
		case R.id.mail_view_detail_star_icon:
			if (activity instanceof MailViewDetailActivity) {
				((MailViewDetailActivity)activity).toggleStar();
			}
			break;
		case R.id.mail_view_detail_reply_btn:
			if (activity instanceof MailViewDetailActivity) {
				((MailViewDetailActivity)activity).toggleReplyPopup();
			}
			break;
		// composeMessage codes: 1 new, 5 draft, 2 reply, 3 forward, 6 send again, 7 reply all.
		case R.id.mail_view_detail_forward_btn:
			if (activity instanceof MailViewDetailActivity) {
				((MailViewDetailActivity)activity).composeMessage(3);
			}
			break;
		case R.id.mail_view_detail_compose_btn:
			if (activity instanceof MailViewDetailActivity) {
				((MailViewDetailActivity)activity).composeMessage(1);
			}
			break;
		// A draft opens in compose with its recipients, subject and body (code 5).
		case R.id.mail_view_detail_compose_draft_btn:
			if (activity instanceof MailViewDetailActivity) {
				((MailViewDetailActivity)activity).composeMessage(5);
			}
			break;
		case R.id.mail_view_detail_send_again_btn:
			if (activity instanceof MailViewDetailActivity) {
				((MailViewDetailActivity)activity).composeMessage(6);
			}
			break;
		case R.id.mail_view_detail_previous_btn:
			if (activity instanceof MailViewDetailActivity) {
				((MailViewDetailActivity)activity).loadPreviousMessage();
			}
			break;
		case R.id.mail_view_detail_next_btn:
			if (activity instanceof MailViewDetailActivity) {
				((MailViewDetailActivity)activity).loadNextMessage();
			}
			break;
		case R.id.mail_view_save_all_att_btn:
			saveAllAttachments();
			break;
		// Both popup choices toggle the reply popup first and then compose: code 7 here and code 2
		// below.
		case R.id.reply_all_popup:
			if (activity instanceof MailViewDetailActivity) {
				((MailViewDetailActivity)activity).toggleReplyPopup();
				((MailViewDetailActivity)activity).composeMessage(7);
			}
			break;
		case R.id.reply_one_popup:
			if (activity instanceof MailViewDetailActivity) {
				((MailViewDetailActivity)activity).toggleReplyPopup();
				((MailViewDetailActivity)activity).composeMessage(2);
			}
			break;
		// Both the show/hide button and the attachments header toggle the same section.
		case R.id.mail_compose_show_hide_att:
		case R.id.mail_view_detail_attachments_header:
			toggleAttachments(view);
			break;
		case R.id.mail_view_detail_addr_from:
			// composeToSender addresses the mail to the message's sender address, not to this
			// displayed text; this case casts without an instanceof check.
			String recipientName = ((DubuRecipientTextView)view).getText().toString();
			((MailViewDetailActivity)activity).composeToSender(recipientName);
			break;
		default:
			break;
		}
	}

}
