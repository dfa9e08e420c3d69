package com.zalvitec.android.common.task;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

import com.zalvitec.android.activity.mail.MailManagerActivity;

public class MailManagerHandler extends Handler {
	private Activity activity;
    public MailManagerHandler(Activity activity){
    	this.activity = activity;
    }
    @Override
    public void handleMessage(Message msg) {
        // what 1 finishes the activity; what 2 clears backPressedOnce and requires a MailManagerActivity,
        // or the cast throws.
        switch (msg.what) {
        case 1:
            this.activity.finish();
            break;
    	case 2:
    		((MailManagerActivity)activity).backPressedOnce = false;
    		break;
        default:
            break;
    	}
    }
};
