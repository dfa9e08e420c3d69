package com.zalvitec.android.service.impl;

import android.app.IntentService;
import android.content.Intent;

/**
 * Runs on a worker thread named DubuMail; each start intent is handled in turn.
 */
public class DubuMailService extends IntentService {

    public DubuMailService() {
		super("DubuMail");
	}


   	@Override
    protected void onHandleIntent(Intent intent) {
    }

}
