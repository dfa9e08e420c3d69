/*
 * Sets up the manager activity's mail side. It registers the activity as the application's current
 * activity, builds the popup menu, attaches a left sliding menu with open and close listeners, and
 * creates the mail folder controller and helper. An exception while creating or initializing those
 * sends the user to LoginActivity with the room and jid and finishes this activity. Otherwise it
 * fills in the account name and address and may start a background conversation load.
 */
package com.zalvitec.android.messenger;

import android.content.Intent;
import android.widget.TextView;

import com.zalvitec.android.DubuApplication;
import com.zalvitec.android.activity.LoginActivity;
import com.zalvitec.android.activity.mail.MailBoxFolderController;
import com.zalvitec.android.activity.mail.MailListController;
import com.zalvitec.android.bizbean.mail.AccountInfo;
import com.zalvitec.android.service.impl.mail.MailFolderHelper;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

class SlidingMenuSetupRunnable implements Runnable {
	final MessengerManagerActivity activity;
	SlidingMenuSetupRunnable(MessengerManagerActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		DubuApplication application = ((DubuApplication) activity.getApplication());
		application.setCurrentActivity(activity);
		activity.setupPopupMenu();
		// Setup sliding menu
		activity.slidingMenu = new SlidingMenu(activity);
		activity.slidingMenu.setMode(SlidingMenu.LEFT);
		activity.slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
		activity.slidingMenu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
		activity.slidingMenu.setFadeDegree(0.35f);
		activity.slidingMenu.attachToActivity(activity, SlidingMenu.SLIDING_CONTENT);
		activity.slidingMenu.setMenu(R.layout.mail_manager_menu_slide);
		// Both listeners reach the activity through this runnable's activity field.
		activity.slidingMenu.setOnCloseListener(new SlidingMenuCloseListener(this));
		activity.slidingMenu.setOnOpenListener(new SlidingMenuOpenListener(this));
		// mailHelper is assigned before the helper and onCreate run, so a later failure still
		// leaves it set on the finishing activity.
		try {
			activity.mailHelper = new MailBoxFolderController(activity);
			activity.mailService = new MailFolderHelper(activity, activity.fallbackName, activity.dbName);
			activity.mailHelper.onCreate();
			activity.mailHelper.updateTabVisibility();
			activity.mailHelper.loadGroups(true);
		} catch (Exception e) {
			Intent intent = new Intent(activity, LoginActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("room", activity.roomId);
			intent.putExtra("jid", activity.jid);
			intent.setAction("Notification");
			activity.startActivity(intent);
			activity.finish();
			// Returning here skips the account views and the conversation load.
			return;
		}
		
		TextView accountName = (TextView) activity.findViewById(R.id.mail_box_menu_info_name);
		TextView accountMail = (TextView) activity.findViewById(R.id.mail_box_menu_info_mail);
		AccountInfo info = application.getAccount();
		// With no account, the views keep their layout text.
		if (info != null) {
			accountName.setText(info.getFullName());
			accountMail.setText(info.getUserName());
		}
		// Conversations load on a plain thread only while allMessages is null, and only for an
		// account: loadConversations reads it.
		if ((info != null) && (MailListController.allMessages == null)) {
			Thread conversationLoadThread = new Thread(new ConversationLoadRunnable(this, info));
			conversationLoadThread.start();
		}
	}
}
