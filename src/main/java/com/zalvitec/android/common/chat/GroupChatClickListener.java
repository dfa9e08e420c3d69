/*
 * Routes button taps, compose-field focus changes and recipient-field requests from the group
 * message screen to methods of one GroupMessageSendActivity, which holds all the state; the
 * listener keeps nothing but that reference.
 */
package com.zalvitec.android.common.chat;

import android.view.View;

import com.zalvitec.android.control.RecipientLayout;
import com.zalvitec.android.control.RecipientListener;
import com.zalvitec.android.messenger.GroupMessageSendActivity;
import com.zalvitec.android.messenger.R;

public class GroupChatClickListener implements View.OnClickListener, View.OnFocusChangeListener, RecipientListener {
	private GroupMessageSendActivity activity;
	
	public GroupChatClickListener(GroupMessageSendActivity activity){
		this.activity = activity;
	}
	
	public void onClick(View v) {
		switch(v.getId()) {		    
		case R.id.cancel_btn:
			activity.onBackPressed();			
			break;
		// Sending also closes the screen, because finish runs straight after sendMessage returns.
		case R.id.send_btn:
			activity.sendMessage();
			activity.finish();
			break;
		case R.id.add_btn:
			activity.addRecipient();
			break;
		case R.id.emoticon_btn:
			activity.toggleEmoticons();			
			break;
		default:
			break;	
		}
	}	
	/**
	 * Only focus changes of the compose field are passed on; any other view this listener is
	 * attached to is ignored.
	 */
	public void onFocusChange(View v, boolean hasFocus) {
		switch(v.getId()) {
		case R.id.mess_manager_chat_edit_text:
			activity.onEditFocusChanged(hasFocus);			
		}				
	}

	/**
	 * A request from the recipient field opens the same add-recipient flow as the add button.
	 */
	public void onAddressBookRequested(RecipientLayout selectedRecipient) {
		activity.addRecipient();		
	}
	public void onBccToggleClicked(RecipientLayout toggledRecipient, View toggleButton) {
		
	}

}
