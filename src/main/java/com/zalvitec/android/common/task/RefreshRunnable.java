package com.zalvitec.android.common.task;

/**
 * Posted by MailBoxListener.onLoadMore, and holds a reference to that listener.
 */
class RefreshRunnable implements Runnable
{
    final MailBoxListener listener;

    RefreshRunnable(MailBoxListener listener)
    {
      this.listener = listener;
    }
    @Override
    public void run()
    {
    }
}
