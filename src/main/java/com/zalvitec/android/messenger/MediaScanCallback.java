/*
 * Once a media scan of the given file completes, sends the scanned path through the manager
 * activity with argument 0. A null path sends nothing.
 */
package com.zalvitec.android.messenger;

import android.net.Uri;

import com.zalvitec.android.messenger.media.MediaScanClient;

class MediaScanCallback extends MediaScanClient {

	final MessengerManagerActivity activity;
	MediaScanCallback(MessengerManagerActivity activity, String file) {
		super(file);
		this.activity = activity;
	}

	@Override
	public void onScanCompleted(String p, Uri u) {
		super.onScanCompleted(p, u);
		if (p != null) {
			activity.sendFileTo(p, 0);
		}
	}
}
