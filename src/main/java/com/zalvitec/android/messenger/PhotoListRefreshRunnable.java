/*
 * Runnable that asks the photo list activity to refresh its list when run.
 */
package com.zalvitec.android.messenger;

class PhotoListRefreshRunnable implements Runnable {
	final PhotoListActivity activity;
	PhotoListRefreshRunnable(PhotoListActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		activity.refreshPhotoList();
	}
}
