/*
 * Handler bound to a given looper that passes each message to the owning service's
 * dispatchMessage, so messages run one at a time on that looper's thread.
 */
package com.zalvitec.android.service.impl;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public class MessageHandler extends Handler{
	@SuppressWarnings("rawtypes")
	final DubuAbstractService service;

	@SuppressWarnings("rawtypes")
	public MessageHandler(DubuAbstractService service, Looper looper) {
		super(looper);
		this.service = service;
	}
	
	@Override
    public void handleMessage(Message msg) {
      service.dispatchMessage(msg);
    }
}
