/*
 * Does the refresh work that ChatObserver queues on the activity's handler. It reads
 * MessengerState.mode, the activity's listLoaded flag and the observer's shared runnable. The
 * first run in mode 1 loads the messages, and later runs only request a refresh.
 */
package com.zalvitec.android.messenger;

import android.os.Handler;
import android.util.Log;

class ChatRefreshTask implements Runnable {

	private final ChatObserver observer;

	ChatRefreshTask(ChatObserver chatObserver) {
		this.observer = chatObserver;
	}

	@Override
	public void run() {
		// Recreates a missing handler so the removal and reposting below have one to use.
		if (observer.activity.handler==null){
			Log.e("MessengerManager", "mianHandler == null");
			observer.activity.handler = new Handler();
		}
		// Any other queued copy is dropped, so at most the single repost below stays in the queue.
		observer.activity.handler.removeCallbacks(observer.runnable);
		// Outside mode 1 this reposts itself every 500 ms; in mode 1 it loads once, then only
		// refreshes.
		if (MessengerState.mode==1) {
			if (observer.activity.listLoaded){
				observer.activity.requestRefresh();
			} else{
				observer.activity.loadMessages();
			}
		} else
			observer.activity.handler.postDelayed(observer.runnable, 500);		
	}

}
