/*
 * Runs a roster refresh for RosterObserver, either enqueuing a list refresh or rescheduling itself
 * every 500 ms until MessengerState.mode is 1.
 */
package com.zalvitec.android.activity.mail;

import com.zalvitec.android.messenger.MessengerState;

class RosterRefresher implements Runnable
{
	final RosterObserver observer;

	RosterRefresher(RosterObserver rosterobserver)
	{
		observer = rosterobserver;
	}

	@Override
	public void run()
	{
		if (MessengerState.mode == 1)
		{
			// A refresh is only enqueued while refreshCount is 0 or 1. Later runs skip it but
			// still show loading and raise the count. The count goes 0 to 1 to 2, and the third
			// run enqueues nothing.
			if (observer.refreshCount <= 1)
				try
				{
					observer.activity.listController.enqueueRefresh();
				}
				catch (Exception e)
				{
					// If enqueuing fails, loading is not shown and the count is not raised, so the
					// next run tries again.
					return;
				}
			observer.activity.listController.setLoadingVisible(true);
			observer.refreshCount++;
		}
		else
		{
			// Not ready yet: retry later
			observer.activity.handler.removeCallbacks(observer.refreshTask);
			observer.activity.handler.postDelayed(observer.refreshTask, 500L);
		}
	}
}
