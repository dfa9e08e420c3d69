/*
 * Applies transfer completion broadcasts to the matching chat message. A status of -1 means
 * failure and any other value means success, and the handling splits on the type extra.
 */
package com.zalvitec.android.messenger;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zalvitec.android.bizbean.messenger.MessageInfo;
import com.zalvitec.android.utils.FileUtils;

class StatusReceiver extends BroadcastReceiver {

	private final MessengerManagerActivity activity;

	StatusReceiver(MessengerManagerActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
			int status = intent.getIntExtra("status", 1);
			String path = intent.getStringExtra("path");
			int type = intent.getIntExtra("type", 0);
			long id = intent.getLongExtra("id",0);
			// For type 0, a failure removes the message in chat mode 1 and flags an error
			// otherwise. A success hides the group layout and resets progress to -1.
			if (type==0){
				if (id!=0){
					MessageInfo msg = activity.chatAdapter.findMessageById(id);
					if (msg!=null){
						if (status==-1){
							if (activity.chatMode == 1)
								activity.chatAdapter.items.remove(msg);
							else
								msg.setShowError(true);
							activity.chatAdapter.notifyDataSetChanged();
						} else {
							msg.setShowGroupLayout(false);
							msg.setProgress(-1);
							activity.chatAdapter.notifyDataSetChanged();
						}
					}
				}
			} else {
				MessageInfo msg = activity.chatAdapter.findMessageById(id);
				if (msg!=null) {
					if (status==-1) {
						activity.chatAdapter.items.remove(msg);
						activity.chatAdapter.notifyDataSetChanged();
					} else {
						msg.setProgress(-1);
						// For other types, a success also sets the message image, but only when
						// the path passes FileUtils.isFilePath.
						if (FileUtils.isFilePath(path))
							msg.setImage(path);
						activity.chatAdapter.notifyDataSetChanged();
					}
				}
			}
		}
	
}
