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


   	/**
   	 * Started when the network is back: the periodic mail sync, whose thread ends while the
   	 * network is gone, is started again.
   	 */
   	@Override
    protected void onHandleIntent(Intent intent) {
    	getApplication().startService(new Intent(this, TimelySyncMailService.class));
    }

}
