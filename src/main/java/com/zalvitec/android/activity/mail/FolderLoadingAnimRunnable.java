package com.zalvitec.android.activity.mail;

import android.graphics.drawable.AnimationDrawable;

/**
 * Runs from a posted call so showLoading can stop the animation, change views and then restart it.
 */
class FolderLoadingAnimRunnable implements Runnable {

	final MailBoxFolderController controller;
	private final AnimationDrawable animation;

	FolderLoadingAnimRunnable(final MailBoxFolderController controller,
			final AnimationDrawable animation) {
		this.controller = controller;
		this.animation = animation;

	}

	@Override
	public void run() {
		animation.start();
	}
}
