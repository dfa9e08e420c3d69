package com.zalvitec.android.service.impl;

import android.app.Service;
import android.content.ContentResolver;
import android.content.Intent;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.Process;

/**
 * Subclasses get their messages through dispatchMessage on one background thread, one at a time,
 * in arrival order.
 */
abstract public class DubuAbstractService extends Service
{
  // looper to process messages - thread local to each service type
  protected volatile Looper looper;

  // handler to process messages
  @SuppressWarnings("rawtypes")
  protected volatile MessageHandler handler;

  // used by sub class to contribute messages to this service
  protected Messenger messenger = null;

  protected ContentResolver resolver = null;

  abstract public void dispatchMessage(Message msg);

  @Override
  public IBinder onBind(Intent i) {
    // Valid only after onCreate has built the messenger.
    return messenger.getBinder();
  }

  @Override
  public void onCreate() {
    super.onCreate();
    resolver = getContentResolver();
    HandlerThread thread = new HandlerThread("DubuSyncMailService",
        Process.THREAD_PRIORITY_BACKGROUND);

    thread.start();
    looper = thread.getLooper();
    handler = new MessageHandler(this, looper);
    messenger = new Messenger(handler);
  }
  
  @Override
  public void onDestroy() {
    // Ends the background thread; messages still queued are discarded.
    looper.quit();
  }
}
